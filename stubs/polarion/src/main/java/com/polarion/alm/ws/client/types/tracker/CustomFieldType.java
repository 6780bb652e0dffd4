/*
 * Stand-in for the Polarion web-service bean CustomFieldType (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

/**
 * Stand-in bean {@code CustomFieldType}.
 */
public class CustomFieldType implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String description;

	private boolean required;

	private javax.xml.namespace.QName type;

	public CustomFieldType() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public javax.xml.namespace.QName getType() {
		return type;
	}

	public void setType(javax.xml.namespace.QName type) {
		this.type = type;
	}

}
