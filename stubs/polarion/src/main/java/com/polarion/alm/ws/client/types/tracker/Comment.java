/*
 * Stand-in for the Polarion web-service bean Comment (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.User;

/**
 * Stand-in bean {@code Comment}.
 */
public class Comment implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String uri;

	private String id;

	private String title;

	private Text text;

	private java.util.Calendar created;

	private User author;

	private String[] visibleTo;

	public Comment() {
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Text getText() {
		return text;
	}

	public void setText(Text text) {
		this.text = text;
	}

	public java.util.Calendar getCreated() {
		return created;
	}

	public void setCreated(java.util.Calendar created) {
		this.created = created;
	}

	public User getAuthor() {
		return author;
	}

	public void setAuthor(User author) {
		this.author = author;
	}

	public String[] getVisibleTo() {
		return visibleTo;
	}

	public void setVisibleTo(String[] visibleTo) {
		this.visibleTo = visibleTo;
	}

}
