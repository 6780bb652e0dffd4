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

	public Category(String uri, String id, String name, String description, boolean unresolvable) {
		this.uri = uri;
		this.id = id;
		this.name = name;
		this.description = description;
		this.unresolvable = unresolvable;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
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
