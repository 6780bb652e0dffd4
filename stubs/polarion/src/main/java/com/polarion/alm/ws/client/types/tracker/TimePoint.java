/*
 * Stand-in for the Polarion web-service bean TimePoint (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

/**
 * Stand-in bean {@code TimePoint}.
 */
public class TimePoint implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private boolean closed;

	private String uri;

	private String projectId;

	private String id;

	private String name;

	private String description;

	private java.util.Date time;

	private boolean unresolvable;

	public TimePoint() {
	}

	public TimePoint(boolean closed, String uri, String projectId, String id, String name, String description, java.util.Date time, boolean unresolvable) {
		this.closed = closed;
		this.uri = uri;
		this.projectId = projectId;
		this.id = id;
		this.name = name;
		this.description = description;
		this.time = time;
		this.unresolvable = unresolvable;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public java.util.Date getTime() {
		return time;
	}

	public void setTime(java.util.Date time) {
		this.time = time;
	}

	public boolean isUnresolvable() {
		return unresolvable;
	}

	public void setUnresolvable(boolean unresolvable) {
		this.unresolvable = unresolvable;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TimePoint && java.util.Objects.equals(id, ((TimePoint) other).id);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(id);
	}

}
