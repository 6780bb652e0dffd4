/*
 * Stand-in for the Polarion web-service bean Approval (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

import com.polarion.alm.ws.client.types.projects.User;

/**
 * Stand-in bean {@code Approval}.
 */
public class Approval implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private User user;

	private EnumOptionId status;

	public Approval() {
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public EnumOptionId getStatus() {
		return status;
	}

	public void setStatus(EnumOptionId status) {
		this.status = status;
	}

}
