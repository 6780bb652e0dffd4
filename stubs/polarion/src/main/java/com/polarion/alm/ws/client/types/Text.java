/*
 * Stand-in for the Polarion web-service bean Text (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types;

/**
 * Stand-in bean {@code Text}.
 */
public class Text implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String type;

	private String content;

	private boolean contentLossy;

	public Text(String type, String content, boolean contentLossy) {
		this.type = type;
		this.content = content;
		this.contentLossy = contentLossy;
	}

	public String getContent() {
		return content;
	}

}
