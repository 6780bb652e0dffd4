/*
 * Stand-in for the Polarion web-service bean Attachment (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

import com.polarion.alm.ws.client.types.projects.User;

/**
 * Stand-in bean {@code Attachment}.
 */
public class Attachment implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String fileName;

	private String title;

	private Long length;

	private java.util.Calendar updated;

	private String url;

	private User author;

	public Attachment() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Long getLength() {
		return length;
	}

	public void setLength(Long length) {
		this.length = length;
	}

	public java.util.Calendar getUpdated() {
		return updated;
	}

	public void setUpdated(java.util.Calendar updated) {
		this.updated = updated;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public User getAuthor() {
		return author;
	}

	public void setAuthor(User author) {
		this.author = author;
	}

}
