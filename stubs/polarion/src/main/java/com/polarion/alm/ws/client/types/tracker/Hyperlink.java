/*
 * Stand-in for the Polarion web-service bean Hyperlink (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

/**
 * Stand-in bean {@code Hyperlink}.
 */
public class Hyperlink implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String uri;

	private EnumOptionId role;

	public Hyperlink() {
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public EnumOptionId getRole() {
		return role;
	}

	public void setRole(EnumOptionId role) {
		this.role = role;
	}

}
