/*
 * Stand-in for the Polarion web-service bean EnumOption (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

/**
 * Stand-in bean {@code EnumOption}.
 */
public class EnumOption implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	public EnumOption() {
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

	@Override
	public boolean equals(Object other) {
		return other instanceof EnumOption && java.util.Objects.equals(id, ((EnumOption) other).id);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(id);
	}

}
