package com.selvovo.commons.tasks.core;

/**
 * How a connector supports one attribute of attachments.
 */
public enum AttachmentSupportAttribute {

	/** The attribute is not supported. */
	DISABLED,

	/** The attribute is read and written. */
	ENABLED,

	/** The attribute is read and written, and together with the other identifiers it identifies an attachment. */
	ENABLED_IDENTIFIER;

}
