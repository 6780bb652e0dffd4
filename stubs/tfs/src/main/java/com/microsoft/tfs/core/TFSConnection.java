/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core;

import com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity;
import com.microsoft.tfs.core.httpclient.Credentials;

/** A connection to a TFS server. */
public abstract class TFSConnection {

	public abstract Credentials getCredentials();

	public abstract TeamFoundationIdentity getAuthenticatedIdentity();

	public abstract Object getWebService(Class<?> webServiceType);
}
