/*
 * Stand-in part of the Polarion web-service client (com.polarion.alm.ws.client, not served): the services of
 * one session, answered by the in-memory server of the repository URL.
 */
package com.polarion.alm.ws.client.internal;

import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;

import org.apache.axis.AxisFault;

import com.polarion.alm.ws.client.projects.ProjectWebService;
import com.polarion.alm.ws.client.security.SecurityWebService;
import com.polarion.alm.ws.client.session.SessionWebService;
import com.polarion.alm.ws.client.tracker.TrackerWebService;
import com.polarion.alm.ws.client.types.Revision;
import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.Project;
import com.polarion.alm.ws.client.types.projects.ProjectGroup;
import com.polarion.alm.ws.client.types.projects.User;
import com.polarion.alm.ws.client.types.security.ProductLicense;
import com.polarion.alm.ws.client.types.tracker.Category;
import com.polarion.alm.ws.client.types.tracker.CustomField;
import com.polarion.alm.ws.client.types.tracker.CustomFieldType;
import com.polarion.alm.ws.client.types.tracker.EnumOption;
import com.polarion.alm.ws.client.types.tracker.EnumOptionId;
import com.polarion.alm.ws.client.types.tracker.LinkedWorkItem;
import com.polarion.alm.ws.client.types.tracker.TimePoint;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.polarion.alm.ws.client.types.tracker.WorkflowAction;

/**
 * The four services of one factory share this session. Servers answer on the hosts {@code localhost} and
 * {@code 127.0.0.1}; any other host is unknown. Every call but the licence needs a logged-in session.
 */
public final class Services implements SessionWebService, ProjectWebService, TrackerWebService, SecurityWebService {

	private final String host;

	private final String url;

	private volatile String user;

	public Services(String host, String url) {
		this.host = host;
		this.url = url;
	}

	private Server server() throws AxisFault {
		if (!host.equals("localhost") && !host.equals("127.0.0.1")) {
			throw new AxisFault("java.net.UnknownHostException: " + host, new UnknownHostException(host));
		}
		return Server.forUrl(url);
	}

	private Server session() throws AxisFault {
		Server server = server();
		if (user == null) {
			throw Server.fault(Server.AUTHENTICATION_FAILED, "Not logged in");
		}
		return server;
	}

	@Override
	public void logIn(String userName, String password) throws AxisFault {
		user = null;
		user = server().logIn(userName, password);
	}

	@Override
	public boolean hasSubject() throws AxisFault {
		server();
		return user != null;
	}

	@Override
	public void endSession() throws AxisFault {
		session();
		user = null;
	}

	@Override
	public ProductLicense getProductLicense() throws AxisFault {
		return server().getProductLicense();
	}

	@Override
	public Project getProject(String projectId) throws AxisFault {
		return session().getProject(projectId);
	}

	@Override
	public User getUser(String userId) throws AxisFault {
		return session().getUser(userId);
	}

	@Override
	public ProjectGroup getRootProjectGroup() throws AxisFault {
		return session().getRootProjectGroup();
	}

	@Override
	public Project[] getDeepContainedProjects(String groupUri) throws AxisFault {
		return session().getDeepContainedProjects(groupUri);
	}

	@Override
	public WorkItem[] queryWorkItems(String query, String sort, String[] fields) throws AxisFault {
		return session().queryWorkItems(query, sort, fields);
	}

	@Override
	public String createWorkItem(WorkItem workItem) throws AxisFault {
		return session().createWorkItem(user, workItem);
	}

	@Override
	public WorkItem getWorkItemByUriWithFields(String uri, String[] fields) throws AxisFault {
		return session().getWorkItem(uri, fields);
	}

	@Override
	public void updateWorkItem(WorkItem workItem) throws AxisFault {
		session().updateWorkItem(user, workItem);
	}

	@Override
	public String[] getCustomFieldKeys(String uri) throws AxisFault {
		return session().getCustomFieldKeys(uri);
	}

	@Override
	public void setCustomField(CustomField customField) throws AxisFault {
		session().setCustomField(user, customField);
	}

	@Override
	public CustomFieldType[] getDefinedCustomFieldTypes(String projectId, String typeId) throws AxisFault {
		return session().getDefinedCustomFieldTypes(projectId, typeId);
	}

	@Override
	public TimePoint[] getTimepoints(String projectId) throws AxisFault {
		return session().getTimepoints(projectId);
	}

	@Override
	public Category[] getCategories(String projectId) throws AxisFault {
		return session().getCategories(projectId);
	}

	@Override
	public EnumOption[] getAllEnumOptionsForId(String projectId, String enumId) throws AxisFault {
		return session().getEnumOptions(projectId, enumId, null);
	}

	@Override
	public EnumOption[] getEnumOptionsForIdWithControl(String projectId, String enumId, String typeId)
			throws AxisFault {
		return session().getEnumOptions(projectId, enumId, typeId);
	}

	@Override
	public void addLinkedItem(String uri, String linkedUri, EnumOptionId role) throws AxisFault {
		session().addLinkedItem(user, uri, linkedUri, role);
	}

	@Override
	public void removeLinkedItem(String uri, String linkedUri, EnumOptionId role) throws AxisFault {
		session().removeLinkedItem(user, uri, linkedUri, role);
	}

	@Override
	public LinkedWorkItem[] getBackLinkedWorkitems(String uri) throws AxisFault {
		return session().getBackLinkedWorkitems(uri);
	}

	@Override
	public void addHyperlink(String uri, String url, EnumOptionId role) throws AxisFault {
		session().addHyperlink(user, uri, url, role);
	}

	@Override
	public void removeHyperlink(String uri, String url) throws AxisFault {
		session().removeHyperlink(user, uri, url);
	}

	@Override
	public String createComment(String parentUri, Text text) throws AxisFault {
		return session().createComment(user, parentUri, null, text, null);
	}

	@Override
	public String createCommentNew(String parentUri, String title, Text text, String[] visibleTo) throws AxisFault {
		return session().createComment(user, parentUri, title, text, visibleTo);
	}

	@Override
	public void addAssignee(String uri, String userId) throws AxisFault {
		session().addAssignee(user, uri, userId);
	}

	@Override
	public void removeAssignee(String uri, String userId) throws AxisFault {
		session().removeAssignee(user, uri, userId);
	}

	@Override
	public User[] getAllowedAssignees(String uri) throws AxisFault {
		return session().getAllowedAssignees(uri);
	}

	@Override
	public void addPlaningContraint(String uri, Calendar date, EnumOptionId constraint) throws AxisFault {
		session().addPlanningConstraint(user, uri, date, constraint);
	}

	@Override
	public String createAttachment(String uri, String fileName, String title, byte[] data) throws AxisFault {
		return session().createAttachment(user, uri, fileName, title, data);
	}

	@Override
	public void deleteAttachment(String uri, String attachmentId) throws AxisFault {
		session().deleteAttachment(user, uri, attachmentId);
	}

	@Override
	public WorkflowAction[] getAvailableActions(String uri) throws AxisFault {
		return session().getAvailableActions(uri);
	}

	@Override
	public void performWorkflowAction(String uri, int actionId) throws AxisFault {
		session().performWorkflowAction(user, uri, actionId);
	}

	@Override
	public void addLinkedRevision(String uri, String revisionName) throws AxisFault {
		session().addLinkedRevision(user, uri, revisionName);
	}

	@Override
	public Revision[] queryRevisions(String query, String sort, String[] fields) throws AxisFault {
		return session().queryRevisions(query, sort, fields);
	}

	@Override
	public String createWorkRecordWithTypeAndComment(String uri, User recordUser, Date date, EnumOptionId type,
			String timeSpent, String comment) throws AxisFault {
		return session().createWorkRecord(user, uri, recordUser, date, type, timeSpent, comment);
	}

	@Override
	public void deleteWorkRecord(String uri, String recordUri) throws AxisFault {
		session().deleteWorkRecord(user, uri, recordUri);
	}

	@Override
	public void addApprovee(String uri, String userId) throws AxisFault {
		session().addApprovee(user, uri, userId);
	}

	@Override
	public void removeApprovee(String uri, String userId) throws AxisFault {
		session().removeApprovee(user, uri, userId);
	}

	@Override
	public void editApproval(String uri, String userId, EnumOptionId status) throws AxisFault {
		session().editApproval(user, uri, userId, status);
	}

}
