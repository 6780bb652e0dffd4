/*
 * Stand-in for the Polarion web service TrackerWebService (com.polarion.alm.ws.client, not served): the operations the
 * connector calls, answered by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.tracker;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;

import com.polarion.alm.ws.client.types.Revision;
import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.User;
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
 * Work items, their parts, the tracker configuration and the revisions of the repository.
 */
public interface TrackerWebService extends Remote {

	WorkItem[] queryWorkItems(String query, String sort, String[] fields) throws RemoteException;

	String createWorkItem(WorkItem workItem) throws RemoteException;

	WorkItem getWorkItemByUriWithFields(String uri, String[] fields) throws RemoteException;

	void updateWorkItem(WorkItem workItem) throws RemoteException;

	String[] getCustomFieldKeys(String uri) throws RemoteException;

	void setCustomField(CustomField customField) throws RemoteException;

	CustomFieldType[] getDefinedCustomFieldTypes(String projectId, String typeId) throws RemoteException;

	TimePoint[] getTimepoints(String projectId) throws RemoteException;

	Category[] getCategories(String projectId) throws RemoteException;

	EnumOption[] getAllEnumOptionsForId(String projectId, String enumId) throws RemoteException;

	EnumOption[] getEnumOptionsForIdWithControl(String projectId, String enumId, String typeId)
			throws RemoteException;

	void addLinkedItem(String uri, String linkedUri, EnumOptionId role) throws RemoteException;

	void removeLinkedItem(String uri, String linkedUri, EnumOptionId role) throws RemoteException;

	LinkedWorkItem[] getBackLinkedWorkitems(String uri) throws RemoteException;

	void addHyperlink(String uri, String url, EnumOptionId role) throws RemoteException;

	void removeHyperlink(String uri, String url) throws RemoteException;

	String createComment(String parentUri, Text text) throws RemoteException;

	String createCommentNew(String parentUri, String title, Text text, String[] visibleTo) throws RemoteException;

	void addAssignee(String uri, String userId) throws RemoteException;

	void removeAssignee(String uri, String userId) throws RemoteException;

	User[] getAllowedAssignees(String uri) throws RemoteException;

	void addPlaningContraint(String uri, Calendar date, EnumOptionId constraint) throws RemoteException;

	String createAttachment(String uri, String fileName, String title, byte[] data) throws RemoteException;

	void deleteAttachment(String uri, String attachmentId) throws RemoteException;

	WorkflowAction[] getAvailableActions(String uri) throws RemoteException;

	void performWorkflowAction(String uri, int actionId) throws RemoteException;

	void addLinkedRevision(String uri, String revisionName) throws RemoteException;

	Revision[] queryRevisions(String query, String sort, String[] fields) throws RemoteException;

	String createWorkRecordWithTypeAndComment(String uri, User user, Date date, EnumOptionId type, String timeSpent,
			String comment) throws RemoteException;

	void deleteWorkRecord(String uri, String recordUri) throws RemoteException;

	void addApprovee(String uri, String userId) throws RemoteException;

	void removeApprovee(String uri, String userId) throws RemoteException;

	void editApproval(String uri, String userId, EnumOptionId status) throws RemoteException;

}
