/*
 * Stand-in for the Polarion web-service bean WorkRecord (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

import com.polarion.alm.ws.client.types.projects.User;

/**
 * Stand-in bean {@code WorkRecord}.
 */
public class WorkRecord implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String uri;

	private String id;

	private User user;

	private EnumOptionId type;

	private java.util.Date date;

	private String timeSpent;

	private String comment;

	public WorkRecord() {
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public EnumOptionId getType() {
		return type;
	}

	public void setType(EnumOptionId type) {
		this.type = type;
	}

	public void setDate(java.util.Date date) {
		this.date = date;
	}

	public String getTimeSpent() {
		return timeSpent;
	}

	public void setTimeSpent(String timeSpent) {
		this.timeSpent = timeSpent;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

}
