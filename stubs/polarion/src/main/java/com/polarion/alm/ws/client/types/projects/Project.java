/*
 * Stand-in for the Polarion web-service bean Project (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.projects;

/**
 * Stand-in bean {@code Project}.
 */
public class Project implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private boolean unresolvable;

	private String uri;

	private String groupUri;

	private String id;

	private String description;

	private String lead;

	private String location;

	private String name;

	private String trackerPrefix;

	private java.util.Date start;

	private java.util.Date finish;

	private java.util.Date lockWorkRecordsDate;

	private boolean active;

	public Project(boolean unresolvable, String uri, String groupUri, String id, String description, String lead, String location, String name, String trackerPrefix, java.util.Date start, java.util.Date finish, java.util.Date lockWorkRecordsDate, boolean active) {
		this.unresolvable = unresolvable;
		this.uri = uri;
		this.groupUri = groupUri;
		this.id = id;
		this.description = description;
		this.lead = lead;
		this.location = location;
		this.name = name;
		this.trackerPrefix = trackerPrefix;
		this.start = start;
		this.finish = finish;
		this.lockWorkRecordsDate = lockWorkRecordsDate;
		this.active = active;
	}

	public boolean isUnresolvable() {
		return unresolvable;
	}

	public String getGroupUri() {
		return groupUri;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTrackerPrefix() {
		return trackerPrefix;
	}

	public java.util.Date getLockWorkRecordsDate() {
		return lockWorkRecordsDate;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Project && java.util.Objects.equals(id, ((Project) other).id);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(id);
	}

}
