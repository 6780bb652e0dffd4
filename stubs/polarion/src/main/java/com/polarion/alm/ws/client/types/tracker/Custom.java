/*
 * Stand-in for the Polarion web-service bean Custom (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

/**
 * Stand-in bean {@code Custom}.
 */
public class Custom implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String key;

	private Object value;

	public Custom() {
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

}
