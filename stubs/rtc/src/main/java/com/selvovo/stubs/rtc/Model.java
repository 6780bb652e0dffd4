/*
 * Stand-in for the IBM RTC plain-Java client SDK: the items of the in-memory RTC server (contributors, process
 * areas, iterations, categories, deliverables, attributes, enumerations, types, workflows, queries, attachments,
 * comments, links, process configuration).
 */
package com.selvovo.stubs.rtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IComments;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

/**
 * Holds the in-memory server's items as plain objects whose package-private fields the server
 * fills in directly. Most identities come from server.uuid with a kind prefix and a name or path,
 * for example "category:" plus Alpha/UI, so building the same name again gives an equal handle.
 * Handles carry their server and compare by UUID alone, so an item and any handle with its UUID
 * stand for each other in lists and maps. Getters answer from these fields, with no repository
 * round trip, and item profiles change nothing in what comes back.
 */
public final class Model {

	private Model() {
	}

	/** Any item, only for its location. */
	public static class Item extends Handle implements IItem {
		public Item(RtcServer server, UUID id, String typeName) {
			super(server, id, typeName);
		}
	}

	public static class AuditableH extends Handle implements IAuditableHandle {
		public AuditableH(RtcServer server, UUID id, String typeName) {
			super(server, id, typeName);
		}
	}

	public static class WorkItemH extends Handle implements IWorkItemHandle {
		public WorkItemH(RtcServer server, UUID id) {
			super(server, id, ItemTypes.WORK_ITEM.name);
		}
	}

	public static class ProjectAreaH extends Handle implements IProjectAreaHandle {
		public ProjectAreaH(RtcServer server, UUID id) {
			super(server, id, ItemTypes.PROJECT_AREA.name);
		}
	}

	public static class IterationH extends Handle implements IIterationHandle {
		public IterationH(RtcServer server, UUID id) {
			super(server, id, ItemTypes.ITERATION.name);
		}
	}

	public static class CategoryH extends Handle implements ICategoryHandle {
		public CategoryH(RtcServer server, UUID id) {
			super(server, id, ItemTypes.CATEGORY.name);
		}
	}

	public static class DeliverableH extends Handle implements IDeliverableHandle {
		public DeliverableH(RtcServer server, UUID id) {
			super(server, id, ItemTypes.DELIVERABLE.name);
		}
	}

	public static class Contributor extends Handle implements IContributor {
		final String userId, name, password;

		final boolean archived;

		Contributor(RtcServer server, String userId, String name, String password, boolean archived) {
			super(server, server.uuid("user:" + userId), "com.ibm.team.repository.Contributor");
			this.userId = userId;
			this.name = name;
			this.password = password;
			this.archived = archived;
		}

		public String getUserId() {
			return userId;
		}

		public String getName() {
			return name;
		}

		public boolean isArchived() {
			return archived;
		}
	}

	public static class ProjectArea extends ProjectAreaH implements IProjectArea, ITeamAreaHierarchy {
		final String name;
		final List<Contributor> members = new ArrayList<Contributor>();
		final List<TeamArea> teams = new ArrayList<TeamArea>();
		final List<DevLine> lines = new ArrayList<DevLine>();
		final Map<String, Type> types = new LinkedHashMap<String, Type>();
		final List<Category> categories = new ArrayList<Category>();
		final List<Deliverable> deliverables = new ArrayList<Deliverable>();
		final List<QueryDescriptor> queries = new ArrayList<QueryDescriptor>();
		/** The details section of the editor presentations, null when none. */
		Elem presentations;

		ProjectArea(RtcServer server, String name) {
			super(server, server.uuid("project:" + name));
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public IContributorHandle[] getMembers() {
			return members.toArray(new IContributorHandle[0]);
		}

		public ITeamAreaHierarchy getTeamAreaHierarchy() {
			return this;
		}

		public List<ITeamAreaHandle> getTeamAreas() {
			return new ArrayList<ITeamAreaHandle>(teams);
		}

		public IDevelopmentLineHandle[] getDevelopmentLines() {
			return lines.toArray(new IDevelopmentLineHandle[0]);
		}
	}

	public static class TeamArea extends Handle implements ITeamArea {
		final String name;
		final List<Contributor> members = new ArrayList<Contributor>();

		TeamArea(RtcServer server, String name) {
			super(server, server.uuid("team:" + name), "com.ibm.team.process.TeamArea");
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public IContributorHandle[] getMembers() {
			return members.toArray(new IContributorHandle[0]);
		}
	}

	public static class DevLine extends Handle implements IDevelopmentLine {
		final List<Iteration> iterations = new ArrayList<Iteration>();

		DevLine(RtcServer server, String name) {
			super(server, server.uuid("line:" + name), "com.ibm.team.process.DevelopmentLine");
		}

		public IIterationHandle[] getIterations() {
			return iterations.toArray(new IIterationHandle[0]);
		}
	}

	public static class Iteration extends IterationH implements IIteration {
		final String name;
		final List<Iteration> children = new ArrayList<Iteration>();

		Iteration(RtcServer server, String key, String name) {
			super(server, server.uuid("iteration:" + key));
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public IIterationHandle[] getChildren() {
			return children.toArray(new IIterationHandle[0]);
		}
	}

	public static class Category extends CategoryH implements ICategory {
		/** The hierarchical name, e.g. Alpha/UI. */
		final String path;

		Category(RtcServer server, String path) {
			super(server, server.uuid("category:" + path));
			this.path = path;
		}
	}

	public static class Deliverable extends DeliverableH implements IDeliverable {
		final String name;

		Deliverable(RtcServer server, String name) {
			super(server, server.uuid("deliverable:" + name));
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public static class Attribute extends Handle implements IAttribute {
		final String id, type, name;
		final boolean builtIn, internal, readOnly;

		Attribute(RtcServer server, String id, String type, String name, List<String> flags) {
			super(server, server.uuid("attribute:" + id), "com.ibm.team.workitem.Attribute");
			this.id = id;
			this.type = type;
			this.name = name;
			this.builtIn = flags.contains("builtin");
			this.internal = flags.contains("internal");
			this.readOnly = flags.contains("readonly");
		}

		public String getIdentifier() {
			return id;
		}

		public String getDisplayName() {
			return name;
		}

		public String getAttributeType() {
			return type;
		}

		public boolean isInternal() {
			return internal;
		}

		public boolean isReadOnly() {
			return readOnly;
		}

		/**
		 * The common service and the monitor are ignored: the value is read from the work item's
		 * own fields, so the work item must be this bundle's WorkItem, or the cast throws
		 * ClassCastException.
		 */
		public Object getValue(IAuditableCommon common, IWorkItem workItem, IProgressMonitor monitor) {
			return ((WorkItem) workItem).getValue(this);
		}

		/**
		 * Both arguments are ignored; the null value comes from RtcServer.nullValue for this
		 * attribute.
		 */
		public Object getNullValue(IAuditableCommon common, IProgressMonitor monitor) {
			return server.nullValue(this);
		}
	}

	public static class Literal implements ILiteral {
		final Identifier<ILiteral> id;
		final String name;

		Literal(String id, String name) {
			this.id = Identifier.create(ILiteral.class, id);
			this.name = name;
		}

		public Identifier<? extends ILiteral> getIdentifier2() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	/** An enumeration; its first literal is the null literal. */
	public static class Enumeration implements IEnumeration<ILiteral> {
		final List<ILiteral> literals = new ArrayList<ILiteral>();

		public List<ILiteral> getEnumerationLiterals() {
			return literals;
		}
	}

	public static class Type implements IWorkItemType {
		final String id, name;
		final Workflow workflow;
		final ProjectArea projectArea;
		final List<IAttributeHandle> custom = new ArrayList<IAttributeHandle>();

		Type(String id, String name, Workflow workflow, ProjectArea projectArea) {
			this.id = id;
			this.name = name;
			this.workflow = workflow;
			this.projectArea = projectArea;
		}

		public String getIdentifier() {
			return id;
		}

		public String getDisplayName() {
			return name;
		}

		public List<IAttributeHandle> getCustomAttributes() {
			return new ArrayList<IAttributeHandle>(custom);
		}

		public Workflow getWorkflow() {
			return workflow;
		}

		public ProjectArea getProjectArea() {
			return projectArea;
		}

		public boolean has(IAttributeHandle attribute) {
			return ((Attribute) attribute).builtIn || custom.contains(attribute);
		}
	}

	public static class State {
		final String id, name, group;
		final List<String> resolutions;

		State(String id, String name, String group, List<String> resolutions) {
			this.id = id;
			this.name = name;
			this.group = group;
			this.resolutions = resolutions;
		}
	}

	@SuppressWarnings("unchecked")
	public static class Workflow implements IWorkflowInfo {
		final String initial;
		final Map<String, State> states = new LinkedHashMap<String, State>();
		final Map<String, String> resolutions = new LinkedHashMap<String, String>();

		Workflow(String initial) {
			this.initial = initial;
		}

		public Identifier<IState>[] getAllStateIds() {
			List<Identifier<IState>> ids = new ArrayList<Identifier<IState>>();
			for (String id : states.keySet()) {
				ids.add(Identifier.create(IState.class, id));
			}
			return ids.toArray(new Identifier[0]);
		}

		public String getStateName(Identifier<IState> state) {
			State s = states.get(state.getStringIdentifier());
			return s == null ? null : s.name;
		}

		public Identifier<IResolution>[] getStateResolutionIds(Identifier<IState> state) {
			State s = states.get(state.getStringIdentifier());
			if (s == null || s.resolutions.isEmpty()) {
				return null;
			}
			List<Identifier<IResolution>> ids = new ArrayList<Identifier<IResolution>>();
			for (String id : s.resolutions) {
				ids.add(Identifier.create(IResolution.class, id));
			}
			return ids.toArray(new Identifier[0]);
		}

		public String getResolutionName(Identifier<IResolution> resolution) {
			return resolutions.get(resolution.getStringIdentifier());
		}

		public boolean isClosed(String state) {
			State s = states.get(state);
			return s != null && "closed".equals(s.group);
		}
	}

	public static class QueryDescriptor extends AuditableH implements IQueryDescriptor {
		final String name;
		final ProjectArea projectArea;
		/** Null for a shared query. */
		final Contributor owner;
		/** attribute id = value, all must hold. */
		final Map<String, String> conditions = new LinkedHashMap<String, String>();

		QueryDescriptor(RtcServer server, ProjectArea area, String name, Contributor owner) {
			super(server, server.uuid("query:" + area.name + "/" + name), ItemTypes.QUERY.name);
			this.projectArea = area;
			this.name = name;
			this.owner = owner;
		}

		public String getName() {
			return name;
		}
	}

	public static class Attachment extends AuditableH implements IAttachment {
		final String name, description;
		final Contributor creator;
		final Date created = new Date();
		final Content content;

		Attachment(RtcServer server, String name, String description, Contributor creator, Content content) {
			super(server, server.uuid(null), ItemTypes.ATTACHMENT.name);
			this.name = name;
			this.description = description;
			this.creator = creator;
			this.content = content;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public IContributorHandle getCreator() {
			return creator;
		}

		public Date getCreationDate() {
			return created;
		}

		public IContent getContent() {
			return content;
		}
	}

	public static class Content implements IContent {
		final byte[] data;
		final String contentType, encoding;

		Content(byte[] data, String contentType, String encoding) {
			this.data = data;
			this.contentType = contentType;
			this.encoding = encoding;
		}

		public long getRawLength() {
			return data.length;
		}

		public String getContentType() {
			return contentType;
		}
	}

	public static class Comment implements IComment {
		final IContributorHandle creator;
		final Date created;
		final XMLString text;

		Comment(IContributorHandle creator, Date created, XMLString text) {
			this.creator = creator;
			this.created = created;
			this.text = text;
		}

		public Date getCreationDate() {
			return created;
		}

		public XMLString getHTMLContent() {
			return text;
		}

		public IContributorHandle getCreator() {
			return creator;
		}
	}

	/** Saved comments plus the ones appended to a working copy. */
	public static class Comments implements IComments {
		final List<IComment> saved = new ArrayList<IComment>();
		final List<IComment> appended = new ArrayList<IComment>();

		public IComment[] getContents() {
			List<IComment> all = new ArrayList<IComment>(saved);
			all.addAll(appended);
			return all.toArray(new IComment[0]);
		}

		public IComment createComment(IContributorHandle creator, XMLString content) {
			return new Comment(creator, new Date(), content);
		}

		public void append(IComment comment) {
			appended.add(comment);
		}

		public Comments copy() {
			Comments copy = new Comments();
			copy.saved.addAll(saved);
			copy.appended.addAll(appended);
			return copy;
		}
	}

	public static class Link implements ILink {
		final String type;
		final IReference source, target;

		Link(String type, IReference source, IReference target) {
			this.type = type;
			this.source = source;
			this.target = target;
		}

		public IReference getTargetRef() {
			return target;
		}
	}

	/** A process configuration element; as configuration data, its children are the elements. */
	public static class Elem implements IProcessConfigurationElement, IProcessConfigurationData {
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final List<Elem> children = new ArrayList<Elem>();

		Elem(String... keyValues) {
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				attributes.put(keyValues[i], keyValues[i + 1]);
			}
		}

		Elem add(Elem... elems) {
			children.addAll(Arrays.asList(elems));
			return this;
		}

		public String getAttribute(String name) {
			return attributes.get(name);
		}

		public IProcessConfigurationElement[] getChildren() {
			return children.toArray(new IProcessConfigurationElement[0]);
		}

		/**
		 * Element and configuration data share one class here, so getElements is just this
		 * element's children.
		 */
		public IProcessConfigurationElement[] getElements() {
			return getChildren();
		}
	}
}
