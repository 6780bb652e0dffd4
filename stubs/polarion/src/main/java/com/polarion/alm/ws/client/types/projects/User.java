/*
 * Stand-in for the Polarion web-service bean User (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.projects;

/**
 * Stand-in bean {@code User}.
 */
public class User implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String uri;

	private String id;

	private String name;

	private boolean unresolvable;

	public User() {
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isUnresolvable() {
		return unresolvable;
	}

	public void setUnresolvable(boolean unresolvable) {
		this.unresolvable = unresolvable;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof User && java.util.Objects.equals(id, ((User) other).id);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(id);
	}

}
