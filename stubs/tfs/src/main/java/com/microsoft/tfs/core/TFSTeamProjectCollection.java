/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core;

import java.net.URI;

import com.microsoft.tfs.core.clients.framework.configuration.entities.ProjectCollectionEntity;
import com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity;
import com.microsoft.tfs.core.clients.workitem.WorkItemClient;
import com.microsoft.tfs.core.exceptions.TECoreException;
import com.microsoft.tfs.core.exceptions.TFSUnauthorizedException;
import com.microsoft.tfs.core.httpclient.Credentials;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.selvovo.stubs.tfs.server.TfsServer;

import ms.tfs.services.groupsecurity._03._GroupSecurityServiceSoap;

/**
 * A connection to one project collection, reached by its URL (with or without the location service
 * path). Authentication happens at {@link #ensureAuthenticated()} or the first use.
 */
public class TFSTeamProjectCollection extends TFSConnection {

	private final URI uri;

	private final Credentials credentials;

	private WorkItemClient workItemClient;

	private boolean closed;

	public TFSTeamProjectCollection(URI uri, Credentials credentials) {
		this.uri = uri;
		this.credentials = credentials;
	}

	public synchronized void ensureAuthenticated() {
		if (closed) {
			throw new TECoreException("The connection is closed"); //$NON-NLS-1$
		}
		if (workItemClient == null) {
			TfsServer server = TfsServer.at(uri.toString());
			// Only user name and password credentials pass here; other kinds the SDK accepts, such
			// as default Windows credentials, fail as unauthorized in this stub.
			if (!(credentials instanceof UsernamePasswordCredentials)) {
				throw new TFSUnauthorizedException("TF30063: You are not authorized to access " + uri); //$NON-NLS-1$
			}
			UsernamePasswordCredentials c = (UsernamePasswordCredentials) credentials;
			workItemClient = new WorkItemClient(this, server, server.authenticate(c.getUsername(), c.getPassword()));
		}
	}

	public WorkItemClient getWorkItemClient() {
		ensureAuthenticated();
		return workItemClient;
	}

	public URI getLocationServiceURI() {
		return uri;
	}

	@Override
	public Credentials getCredentials() {
		return credentials;
	}

	@Override
	public TeamFoundationIdentity getAuthenticatedIdentity() {
		TfsServer.User user = getWorkItemClient().user();
		return new TeamFoundationIdentity(user.sid, user.uniqueName, user.displayName);
	}

	@Override
	public Object getWebService(Class<?> webServiceType) {
		ensureAuthenticated();
		return webServiceType == _GroupSecurityServiceSoap.class ? new _GroupSecurityServiceSoap() {
		} : null;
	}

	/**
	 * The refresh flag is ignored in this stub; the SDK reloads the catalog when it is true.
	 */
	public ProjectCollectionEntity getTeamProjectCollectionEntity(boolean refresh) {
		return new ProjectCollectionEntity(getWorkItemClient().server().collectionName);
	}

	public synchronized void close() {
		closed = true;
		workItemClient = null;
	}
}
