/*
 * Stand-in for the Polarion web-service bean LinkedWorkItem (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

/**
 * Stand-in bean {@code LinkedWorkItem}.
 */
public class LinkedWorkItem implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String workItemURI;

	private EnumOptionId role;

	public LinkedWorkItem() {
	}

	public String getWorkItemURI() {
		return workItemURI;
	}

	public void setWorkItemURI(String workItemURI) {
		this.workItemURI = workItemURI;
	}

	public EnumOptionId getRole() {
		return role;
	}

	public void setRole(EnumOptionId role) {
		this.role = role;
	}

}
