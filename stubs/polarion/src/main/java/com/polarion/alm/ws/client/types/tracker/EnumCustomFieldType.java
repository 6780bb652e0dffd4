/*
 * Stand-in for the Polarion web-service bean EnumCustomFieldType (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

/**
 * Stand-in bean {@code EnumCustomFieldType}.
 */
public class EnumCustomFieldType extends CustomFieldType implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String enumId;

	public EnumCustomFieldType() {
	}

	public String getEnumId() {
		return enumId;
	}

	public void setEnumId(String enumId) {
		this.enumId = enumId;
	}

}
