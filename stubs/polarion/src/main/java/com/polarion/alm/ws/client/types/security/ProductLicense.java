/*
 * Stand-in for the Polarion web-service bean ProductLicense (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.security;

/**
 * Stand-in bean {@code ProductLicense}.
 */
public class ProductLicense implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String licenseProfile;

	private String macAddress;

	private String ipAddress;

	private java.util.Date expirationDate;

	private LicenseData[] namedLicenseData;

	private LicenseData[] concurrentLicenseData;

	public ProductLicense() {
	}

	public String getLicenseProfile() {
		return licenseProfile;
	}

	public void setLicenseProfile(String licenseProfile) {
		this.licenseProfile = licenseProfile;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public java.util.Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(java.util.Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public LicenseData[] getNamedLicenseData() {
		return namedLicenseData;
	}

	public void setNamedLicenseData(LicenseData[] namedLicenseData) {
		this.namedLicenseData = namedLicenseData;
	}

	public LicenseData[] getConcurrentLicenseData() {
		return concurrentLicenseData;
	}

	public void setConcurrentLicenseData(LicenseData[] concurrentLicenseData) {
		this.concurrentLicenseData = concurrentLicenseData;
	}

}
