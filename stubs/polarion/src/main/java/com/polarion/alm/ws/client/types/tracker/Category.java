/*
 * Stand-in for the Polarion web-service bean Category (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

/**
 * Stand-in bean {@code Category}.
 */
public class Category implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String uri;

	private String id;

	private String name;

	private String description;

	private boolean unresolvable;

	public Category() {
	}

	public Category(String uri, String id, String name, String description, boolean unresolvable) {
		this.uri = uri;
		this.id = id;
		this.name = name;
		this.description = description;
		this.unresolvable = unresolvable;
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

	public boolean isUnresolvable() {
		return unresolvable;
	}

	public void setUnresolvable(boolean unresolvable) {
		this.unresolvable = unresolvable;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Category && java.util.Objects.equals(id, ((Category) other).id);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(id);
	}

}
