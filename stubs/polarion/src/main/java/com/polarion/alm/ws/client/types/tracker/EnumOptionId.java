/*
 * Stand-in for the Polarion web-service bean EnumOptionId (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

/**
 * Stand-in bean {@code EnumOptionId}.
 */
public class EnumOptionId implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	public EnumOptionId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof EnumOptionId && java.util.Objects.equals(id, ((EnumOptionId) other).id);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(id);
	}

}
