package com.selvovo.commons.tasks.core;

import java.util.Date;

import org.eclipse.mylyn.tasks.core.IRepositoryPerson;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskSchema;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMetaData;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;

/**
 * Base of the connectors' task schemas: the associations attribute and the creation of comment
 * and attachment attributes.
 */
public class TasktopTaskSchema extends AbstractTaskSchema {

	/**
	 * The task's associations (task relations): each value, or each child of a connector, is one
	 * relation.
	 */
	public final Field ASSOCIATIONS = createField("task_relations", Messages.TasktopTaskSchema_Associations, //$NON-NLS-1$
			TaskAttribute.TYPE_CONTAINER);

	public TasktopTaskSchema() {
	}

	/**
	 * Creates the comment attribute {@code PREFIX_COMMENT + number} under the parent, replacing one
	 * with that id.
	 * 
	 * @param number
	 *            the number of the comment, unique under the parent
	 * @param id
	 *            the id of the comment; null takes the number
	 * @param url
	 *            the URL of the comment, may be null
	 * @return the read-only comment attribute
	 */
	public TaskAttribute createCommentAttribute(int number, String id, Date creationDate, IRepositoryPerson author,
			String text, String url, TaskAttribute parent) {
		TaskAttribute attribute = parent.createMappedAttribute(TaskAttribute.PREFIX_COMMENT + number);
		attribute.setValue(String.valueOf(number));

		TaskAttributeMetaData metaData = attribute.getMetaData();
		metaData.setType(TaskAttribute.TYPE_COMMENT);
		metaData.setReadOnly(true);
		metaData.setKind(TaskAttribute.KIND_DEFAULT);

		TaskCommentMapper comment = TaskCommentMapper.createFrom(attribute);
		comment.setCommentId(id == null ? String.valueOf(number) : id);
		comment.setNumber(number);
		comment.setAuthor(author);
		comment.setCreationDate(creationDate);
		comment.setText(text);
		comment.setUrl(url);
		comment.applyTo(attribute);
		return attribute;
	}

	/**
	 * Creates the attachment attribute {@code PREFIX_ATTACHMENT + number} under the parent,
	 * replacing one with that id. Every argument but number and parent may be null.
	 * 
	 * @param number
	 *            the number of the attachment, unique under the parent
	 * @param id
	 *            the id of the attachment; null takes the number
	 * @return the attachment attribute
	 */
	public TaskAttribute createAttachmentAttribute(int number, String id, IRepositoryPerson author, String comment,
			String contentType, Date creationDate, Boolean deprecated, String description, String fileName,
			Long length, Boolean patch, Boolean replaceExisting, String url, TaskAttribute parent) {
		TaskAttribute attribute = parent.createMappedAttribute(TaskAttribute.PREFIX_ATTACHMENT + number);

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
		attachment.applyTo(attribute);
		return attribute;
	}
}
