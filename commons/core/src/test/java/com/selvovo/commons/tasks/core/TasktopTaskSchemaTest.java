/*
 * Checks the attribute that TasktopTaskSchema.createCommentAttribute builds for comment number 3
 * under the task root. Its metadata type must be the comment type, and with null passed right
 * after the number, TaskCommentMapper must read the comment id back as "3". JUnit makes a new
 * instance for each test method, so the repository, task data and schema are fresh for every test.
 */
package com.selvovo.commons.tasks.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.eclipse.mylyn.tasks.core.TaskRepository;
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
	public void commentAttributeIsACommentNumberedByDefault() {
		TaskAttribute attribute = schema.createCommentAttribute(3, null, new Date(), repository.createPerson("jdoe"),
				"Looks good", null, data.getRoot());

		assertEquals(TaskAttribute.TYPE_COMMENT, attribute.getMetaData().getType());
		assertEquals("3", TaskCommentMapper.createFrom(attribute).getCommentId());
	}
}
