/*
 * Describes how a connector handles attachments as a fixed snapshot. Callers set up a Builder with
 * chained setters, then build() copies the builder's five values into a new instance through the
 * private constructor. Because the values are copied, changing the builder after build() does not
 * alter an instance already made, and one builder can make several instances.
 */
package com.selvovo.commons.tasks.core;

/**
 * How a connector supports attachments: whether they are supported at all, and how each of their
 * attributes is. Immutable; made by a {@link Builder}.
 */
public class AttachmentSupport {

	/**
	 * Builds an {@link AttachmentSupport}. Attachments start disabled and every attribute
	 * {@link AttachmentSupportAttribute#DISABLED}.
	 */
	public static class Builder {

		/**
		 * Stays false unless setEnabled() is called, and no setter turns attachments off again.
		 */
		private boolean enabled;

		private AttachmentSupportAttribute fileName = AttachmentSupportAttribute.DISABLED;

		private AttachmentSupportAttribute description = AttachmentSupportAttribute.DISABLED;

		private AttachmentSupportAttribute fileSize = AttachmentSupportAttribute.DISABLED;

		private AttachmentSupportAttribute title = AttachmentSupportAttribute.DISABLED;

		public Builder setEnabled() {
			this.enabled = true;
			return this;
		}

		/**
		 * The setters accept any value, null included; null replaces the DISABLED default, and the
		 * matching getter then returns null.
		 */
		public Builder setFileName(AttachmentSupportAttribute fileName) {
			this.fileName = fileName;
			return this;
		}

		public Builder setDescription(AttachmentSupportAttribute description) {
			this.description = description;
			return this;
		}

		public Builder setFileSize(AttachmentSupportAttribute fileSize) {
			this.fileSize = fileSize;
			return this;
		}

		public Builder setTitle(AttachmentSupportAttribute title) {
			this.title = title;
			return this;
		}

		public AttachmentSupport build() {
			return new AttachmentSupport(this);
		}
	}

	private final boolean enabled;

	private final AttachmentSupportAttribute fileName;

	private final AttachmentSupportAttribute description;

	private final AttachmentSupportAttribute fileSize;

	private final AttachmentSupportAttribute title;

	/**
	 * Only build() calls this private constructor, so every instance comes from a builder's state
	 * at that moment.
	 */
	private AttachmentSupport(Builder builder) {
		this.enabled = builder.enabled;
		this.fileName = builder.fileName;
		this.description = builder.description;
		this.fileSize = builder.fileSize;
		this.title = builder.title;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public AttachmentSupportAttribute getFileName() {
		return fileName;
	}

	public AttachmentSupportAttribute getDescription() {
		return description;
	}

	public AttachmentSupportAttribute getFileSize() {
		return fileSize;
	}

	public AttachmentSupportAttribute getTitle() {
		return title;
	}
}
