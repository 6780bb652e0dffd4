/*
 * Stand-in for the Polarion web-service bean PriorityOptionId (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

/**
 * Stand-in bean {@code PriorityOptionId}.
 */
public class PriorityOptionId extends EnumOptionId implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public PriorityOptionId(String id) {
		super(id);
	}

}
