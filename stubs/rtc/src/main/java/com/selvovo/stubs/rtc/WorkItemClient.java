/*
 * Stand-in for the IBM RTC plain-Java client SDK: the client libraries of a team repository (work item client,
 * auditable common, query client, link manager, process item service), answered by the in-memory RTC server.
 */
package com.selvovo.stubs.rtc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.links.client.ILinkManager;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.IQueryClient;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.common.query.IResultSize;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

public class WorkItemClient extends WorkItemCommon implements IWorkItemClient, IQueryClient, ILinkManager,
		IProcessItemService {

	/** Results per page of a query. */
	private static final int PAGE_SIZE = 10;

	private final Session session;

	WorkItemClient(Session session) {
		this.session = session;
	}

	private RtcServer server() throws TeamRepositoryException {
		return session.checkedServer();
	}

	private Model.ProjectArea area(IProjectAreaHandle handle) throws TeamRepositoryException {
		return (Model.ProjectArea) server().fetch(handle.getItemId());
	}

	public IAuditableCommon getAuditableCommon() {
		return this;
	}

	public IAuditableHandle createAuditableHandle(IItemType type, UUID itemId, UUID stateId) {
		return (IAuditableHandle) type.createItemHandle(session, itemId, stateId);
	}

	/**
	 * The profile is ignored: each returned item is the full item from the server, whereas the SDK
	 * loads only the properties that the profile names.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> resolveAuditables(List<? extends IAuditableHandle> handles, ItemProfile<T> profile,
			IProgressMonitor monitor) throws TeamRepositoryException {
		List<T> items = new ArrayList<T>();
		for (IAuditableHandle handle : handles) {
			items.add((T) server().fetch(handle.getItemId()));
		}
		return items;
	}

	public IAuditableCommonProcess getProcess(IProjectAreaHandle projectArea, IProgressMonitor monitor)
			throws TeamRepositoryException {
		final Model.ProjectArea area = area(projectArea);
		// Only the presentations configuration id is answered, and the monitor is ignored; any
		// other configuration id gives null in this stub, unlike the SDK, which returns the
		// process configuration data for that id.
		return (id, m) -> "com.ibm.team.workitem.editor.configuration.presentations".equals(id) ? area.presentations
				: null;
	}

	public IWorkItemType findWorkItemType(IProjectAreaHandle projectArea, String typeId, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return area(projectArea).types.get(typeId);
	}

	public List<IWorkItemType> findWorkItemTypes(IProjectAreaHandle projectArea, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return new ArrayList<IWorkItemType>(area(projectArea).types.values());
	}

	public IWorkflowInfo findWorkflowInfo(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException {
		server();
		return ((WorkItem) workItem).getType().getWorkflow();
	}

	public IWorkItem findWorkItemById(int id, ItemProfile<IWorkItem> profile, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return server().findWorkItem(id);
	}

	/** The built-in attributes and the custom attributes of the area's types. */
	public List<IAttribute> findAttributes(IProjectAreaHandle projectArea, IProgressMonitor monitor)
			throws TeamRepositoryException {
		Model.ProjectArea area = area(projectArea);
		Set<IAttribute> attributes = new LinkedHashSet<IAttribute>(server().builtInAttributes());
		for (Model.Type type : area.types.values()) {
			for (IAttributeHandle handle : type.custom) {
				attributes.add((IAttribute) handle);
			}
		}
		return new ArrayList<IAttribute>(attributes);
	}

	public IEnumeration<? extends ILiteral> resolveEnumeration(IAttributeHandle attribute, IProgressMonitor monitor)
			throws TeamRepositoryException {
		RtcServer s = server();
		return s.enumeration(((Model.Attribute) s.fetch(attribute.getItemId())).type);
	}

	public IEnumeration<? extends ILiteral> internalResolveEnumeration(IProjectAreaHandle projectArea,
			String enumerationId, IProgressMonitor monitor) throws TeamRepositoryException {
		return server().enumeration(enumerationId);
	}

	public IAttachment createAttachment(IProjectAreaHandle projectArea, String name, String description,
			String contentType, String encoding, InputStream content, IProgressMonitor monitor)
			throws TeamRepositoryException {
		RtcServer s = server();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			content.transferTo(out);
		} catch (IOException e) {
			throw new TeamRepositoryException("Could not read the attachment content", e);
		}
		return s.addAttachment(new Model.Attachment(s, name, description, session.user(),
				new Model.Content(out.toByteArray(), contentType, encoding)));
	}

	public void deleteWorkItem(IWorkItemHandle workItem, IProgressMonitor monitor) throws TeamRepositoryException {
		server().delete(workItem.getItemId());
	}

	/**
	 * Both includeArchived and profile are ignored: every deliverable of the area is returned,
	 * whereas the SDK leaves out archived deliverables when includeArchived is false.
	 */
	public List<IDeliverable> findDeliverablesByProjectArea(IProjectAreaHandle projectArea, boolean includeArchived,
			ItemProfile<IDeliverable> profile, IProgressMonitor monitor) throws TeamRepositoryException {
		return new ArrayList<IDeliverable>(area(projectArea).deliverables);
	}

	public String resolveHierarchicalName(ICategoryHandle category, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return ((Model.Category) server().fetch(category.getItemId())).path;
	}

	/** The categories of a project area (for CategoriesHelper). */
	public List<ICategoryHandle> findCategories(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		return new ArrayList<ICategoryHandle>(area(projectArea).categories);
	}

	// IQueryClient

	public List<IQueryDescriptor> findSharedQueries(IProjectAreaHandle projectArea,
			List<IProjectAreaHandle> sharingTargets, String itemType, ItemProfile<IQueryDescriptor> profile,
			IProgressMonitor monitor) throws TeamRepositoryException {
		List<IQueryDescriptor> queries = new ArrayList<IQueryDescriptor>();
		for (Model.QueryDescriptor query : area(projectArea).queries) {
			if (query.owner == null && sharingTargets.contains(query.projectArea)) {
				queries.add(query);
			}
		}
		return queries;
	}

	public List<IQueryDescriptor> findPersonalQueries(IProjectAreaHandle projectArea, IContributorHandle owner,
			String itemType, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor)
			throws TeamRepositoryException {
		List<IQueryDescriptor> queries = new ArrayList<IQueryDescriptor>();
		for (Model.QueryDescriptor query : area(projectArea).queries) {
			if (query.owner != null && query.owner.equals(owner)) {
				queries.add(query);
			}
		}
		return queries;
	}

	/** Evaluates the query now; the result is read page by page. */
	public IQueryResult<IResolvedResult<IWorkItem>> getResolvedQueryResults(IQueryDescriptor query,
			ItemProfile<IWorkItem> profile) throws TeamRepositoryException {
		final List<WorkItem> matches = server().query((Model.QueryDescriptor) query);
		return new IQueryResult<IResolvedResult<IWorkItem>>() {
			private int limit = Integer.MAX_VALUE;

			private int position;

			public void setLimit(int newLimit) {
				limit = newLimit;
			}

			private int total() {
				return Math.min(limit, matches.size());
			}

			public IResultSize getResultSize(IProgressMonitor monitor) {
				return () -> total();
			}

			public boolean hasNext(IProgressMonitor monitor) {
				return position < total();
			}

			public List<IResolvedResult<IWorkItem>> nextPage(IProgressMonitor monitor) {
				List<IResolvedResult<IWorkItem>> page = new ArrayList<IResolvedResult<IWorkItem>>();
				int end = Math.min(total(), position + PAGE_SIZE);
				for (; position < end; position++) {
					final IWorkItem item = matches.get(position);
					page.add(() -> item);
				}
				return page;
			}
		};
	}

	// ILinkManager

	public ILinkQueryPage findLinksBySource(String linkTypeId, IReference source, IProgressMonitor monitor)
			throws TeamRepositoryException {
		final List<ILink> links = server().links(linkTypeId, ((IItemHandle) source.resolve()).getItemId());
		final ILinkCollection collection = () -> links.iterator();
		return () -> collection;
	}

	// IProcessItemService

	public List<?> findAllProjectAreas(Collection<String> properties, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return new ArrayList<Object>(server().areas());
	}

	public List<?> findProcessAreas(IContributorHandle contributor, IProjectAreaHandle projectArea,
			Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException {
		List<Object> areas = new ArrayList<Object>();
		for (Model.ProjectArea area : server().areas()) {
			if (projectArea != null && !area.equals(projectArea)) {
				continue;
			}
			if (area.members.contains(contributor)) {
				areas.add(area);
			}
			for (Model.TeamArea team : area.teams) {
				if (team.members.contains(contributor)) {
					areas.add(team);
				}
			}
		}
		return areas;
	}
}
