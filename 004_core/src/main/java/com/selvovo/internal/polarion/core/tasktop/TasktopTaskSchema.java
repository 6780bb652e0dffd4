/*
 * Builds comment and attachment attributes under a parent TaskAttribute. Each method creates one
 * child whose id is a Mylyn prefix plus the given number, fills a Mylyn mapper with the supplied
 * values and applies the mapper back onto that child. When no id is given, the number doubles as
 * the comment or attachment id. Unlike createField, these methods add nothing to the inherited key
 * registry.
 */
package com.selvovo.internal.polarion.core.tasktop;

import java.util.Date;

import org.eclipse.mylyn.tasks.core.IRepositoryPerson;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMetaData;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;

public class TasktopTaskSchema extends DefaultTaskSchema {
	

	public static TaskAttribute createCommentAttribute(int number, String id, Date creationDate, IRepositoryPerson author, String text,
			String url, TaskAttribute parent) {
		// For number 3 the child id is PREFIX_COMMENT followed by "3", and its own value is the
		// same "3", so numbers must be unique per parent to get distinct attributes.
		TaskAttribute attribute = parent.createMappedAttribute(TaskAttribute.PREFIX_COMMENT + number);
		attribute.setValue(String.valueOf(number));

		TaskAttributeMetaData metaData = attribute.getMetaData();
		metaData.setType(TaskAttribute.TYPE_COMMENT);
		metaData.setReadOnly(true);
		metaData.setKind(TaskAttribute.KIND_DEFAULT);

		TaskCommentMapper comment = TaskCommentMapper.createFrom(attribute);
		// With a null id the comment id falls back to the number, so number 3 and id null yield
		// comment id "3".
		comment.setCommentId(id == null ? String.valueOf(number) : id);
		comment.setNumber(number);
		comment.setAuthor(author);
		comment.setCreationDate(creationDate);
		comment.setText(text);
		comment.setUrl(url);
		comment.applyTo(attribute);

		return attribute;
	}

	public static TaskAttribute createAttachmentAttribute(int number, String id, IRepositoryPerson author, String comment,
			String contentType, Date creationDate, Boolean deprecated, String description, String fileName, Long length, Boolean patch,
			Boolean replaceExisting, String url, TaskAttribute parent) {
		// The attachment child is keyed by PREFIX_ATTACHMENT plus the number, and a null id again
		// falls back to that number.
		TaskAttribute attribute = parent.createMappedAttribute(TaskAttribute.PREFIX_ATTACHMENT + String.valueOf(number));

		TaskAttachmentMapper attachment = TaskAttachmentMapper.createFrom(attribute);
		attachment.setAttachmentId(id == null ? String.valueOf(number) : id);
		attachment.setAuthor(author);
		attachment.setComment(comment);
		attachment.setContentType(contentType);
		attachment.setCreationDate(creationDate);
		attachment.setDeprecated(deprecated);
		attachment.setDescription(description);
		attachment.setFileName(fileName);
		attachment.setLength(length);
		attachment.setPatch(patch);
		attachment.setReplaceExisting(replaceExisting);
		attachment.setUrl(url);
		// Type, kind and read-only metadata are not set explicitly here, unlike for comments; the
		// mapper writes the attachment values into the attribute.
		attachment.applyTo(attribute);

		return attribute;
	}
}
