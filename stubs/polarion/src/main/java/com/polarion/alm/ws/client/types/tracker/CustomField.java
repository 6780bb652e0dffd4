/*
 * Stand-in for the Polarion web-service bean CustomField (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

/**
 * Stand-in bean {@code CustomField}.
 */
public class CustomField implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String key;

	private String parentItemURI;

	private Object value;

	public CustomField(String key, String parentItemURI, Object value) {
		this.key = key;
		this.parentItemURI = parentItemURI;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getParentItemURI() {
		return parentItemURI;
	}

	public Object getValue() {
		return value;
	}

}
