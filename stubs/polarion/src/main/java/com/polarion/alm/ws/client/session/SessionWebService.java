/*
 * Stand-in for the Polarion web service SessionWebService (com.polarion.alm.ws.client, not served): the operations the
 * connector calls, answered by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.session;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Opens and checks the session the other services of the same factory use.
 */
public interface SessionWebService extends Remote {

	void logIn(String userName, String password) throws RemoteException;

	boolean hasSubject() throws RemoteException;

	void endSession() throws RemoteException;

}
