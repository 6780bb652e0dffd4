/*
 * Stand-in for the Polarion web-service bean ProjectGroup (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.projects;

/**
 * Stand-in bean {@code ProjectGroup}.
 */
public class ProjectGroup implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String uri;

	private String name;

	public ProjectGroup() {
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setName(String name) {
		this.name = name;
	}

}
