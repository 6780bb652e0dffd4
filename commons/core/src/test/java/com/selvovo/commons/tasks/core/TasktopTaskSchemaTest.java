package com.selvovo.commons.tasks.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Date;

import org.eclipse.mylyn.tasks.core.IRepositoryPerson;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.junit.jupiter.api.Test;

public class TasktopTaskSchemaTest {

	private final TaskRepository repository = new TaskRepository("kind", "http://localhost/repo");

	private final TaskData data = new TaskData(new TaskAttributeMapper(repository), "kind",
			repository.getRepositoryUrl(), "1");

	private final TasktopTaskSchema schema = new TasktopTaskSchema();

	@Test
	public void commentAttribute() {
		IRepositoryPerson author = repository.createPerson("jdoe");
		Date created = new Date(1000000000000L);

		TaskAttribute attribute = schema.createCommentAttribute(3, null, created, author, "Looks good", null,
				data.getRoot());

		assertSame(attribute, data.getRoot().getAttribute(TaskAttribute.PREFIX_COMMENT + 3));
		assertEquals(TaskAttribute.TYPE_COMMENT, attribute.getMetaData().getType());
		TaskCommentMapper comment = TaskCommentMapper.createFrom(attribute);
		assertEquals("3", comment.getCommentId());
		assertEquals(Integer.valueOf(3), comment.getNumber());
		assertEquals("jdoe", comment.getAuthor().getPersonId());
		assertEquals(created, comment.getCreationDate());
		assertEquals("Looks good", comment.getText());
	}

	@Test
	public void attachmentAttribute() {
		Date created = new Date(1000000000000L);

		TaskAttribute attribute = schema.createAttachmentAttribute(0, "77", null, null, null, created, false,
				"mylyn/context/zip", "mylyn-context.zip", 2048L, false, false, "http://localhost/repo/a/77",
				data.getRoot());

		assertSame(attribute, data.getRoot().getAttribute(TaskAttribute.PREFIX_ATTACHMENT + 0));
		TaskAttachmentMapper attachment = TaskAttachmentMapper.createFrom(attribute);
		assertEquals("77", attachment.getAttachmentId());
		assertNull(attachment.getAuthor());
		assertEquals(created, attachment.getCreationDate());
		assertFalse(attachment.isDeprecated());
		assertEquals("mylyn/context/zip", attachment.getDescription());
		assertEquals("mylyn-context.zip", attachment.getFileName());
		assertEquals(Long.valueOf(2048L), attachment.getLength());
		assertEquals("http://localhost/repo/a/77", attachment.getUrl());
	}
}
