/*
 * Stand-in for the Polarion WebServiceFactory (com.polarion.alm.ws.client, not served): hands out the four
 * services of one session, answered by the in-memory server kept for the repository URL.
 */
package com.polarion.alm.ws.client;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.eclipse.mylyn.commons.net.AbstractWebLocation;

import com.polarion.alm.ws.client.internal.Services;
import com.polarion.alm.ws.client.projects.ProjectWebService;
import com.polarion.alm.ws.client.security.SecurityWebService;
import com.polarion.alm.ws.client.session.SessionWebService;
import com.polarion.alm.ws.client.tracker.TrackerWebService;

/**
 * Creates the services of one session for the server at {@code <repository url>/ws/services/}.
 */
public class WebServiceFactory {

	private final Services services;

	/**
	 * @param servicesUrl
	 *            the repository URL followed by {@code /ws/services/}
	 * @param configResource
	 *            the Axis client configuration on the class path; the in-memory services need no transport
	 * @param location
	 *            the web location of the repository
	 */
	public WebServiceFactory(String servicesUrl, String configResource, AbstractWebLocation location)
			throws ServiceException, MalformedURLException {
		URL url = new URL(servicesUrl);
		String path = url.toString();
		int end = path.indexOf("/ws/services");
		if (end < 0) {
			throw new ServiceException("No web services at " + servicesUrl);
		}
		services = new Services(url.getHost(), path.substring(0, end));
	}

	public SessionWebService getSessionService() {
		return services;
	}

	public TrackerWebService getTrackerService() {
		return services;
	}

	public ProjectWebService getProjectService() {
		return services;
	}

	public SecurityWebService getSecurityService() {
		return services;
	}

}
