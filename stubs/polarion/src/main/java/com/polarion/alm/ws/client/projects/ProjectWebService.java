/*
 * Stand-in for the Polarion web service ProjectWebService (com.polarion.alm.ws.client, not served): the operations the
 * connector calls, answered by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.projects;

import java.rmi.Remote;
import java.rmi.RemoteException;

import com.polarion.alm.ws.client.types.projects.Project;
import com.polarion.alm.ws.client.types.projects.ProjectGroup;
import com.polarion.alm.ws.client.types.projects.User;

/**
 * Projects, project groups and users.
 */
public interface ProjectWebService extends Remote {

	Project getProject(String projectId) throws RemoteException;

	User getUser(String userId) throws RemoteException;

	ProjectGroup getRootProjectGroup() throws RemoteException;

	Project[] getDeepContainedProjects(String groupUri) throws RemoteException;

}
