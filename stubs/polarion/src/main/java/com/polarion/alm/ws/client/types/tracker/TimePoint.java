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

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public java.util.Date getTime() {
		return time;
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
