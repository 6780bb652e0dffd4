/*
 * Stand-in for the Polarion web-service bean Revision (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types;

/**
 * Stand-in bean {@code Revision}.
 */
public class Revision implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String message;

	private String author;

	private Boolean internalCommit;

	public Revision() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Boolean getInternalCommit() {
		return internalCommit;
	}

	public void setInternalCommit(Boolean internalCommit) {
		this.internalCommit = internalCommit;
	}

}
