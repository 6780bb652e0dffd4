/*
 * Stand-in for the Polarion web service SecurityWebService (com.polarion.alm.ws.client, not served): the operations the
 * connector calls, answered by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.security;

import java.rmi.Remote;
import java.rmi.RemoteException;

import com.polarion.alm.ws.client.types.security.ProductLicense;

/**
 * The product licence of the server; answers without a session.
 */
public interface SecurityWebService extends Remote {

	ProductLicense getProductLicense() throws RemoteException;

}
