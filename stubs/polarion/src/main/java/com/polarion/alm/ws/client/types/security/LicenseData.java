/*
 * Stand-in for the Polarion web-service bean LicenseData (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.security;

/**
 * Stand-in bean {@code LicenseData}.
 */
public class LicenseData implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String license;

	private int slots;

	public LicenseData(String license, int slots) {
		this.license = license;
		this.slots = slots;
	}

	public String getLicense() {
		return license;
	}

	public int getSlots() {
		return slots;
	}

}
