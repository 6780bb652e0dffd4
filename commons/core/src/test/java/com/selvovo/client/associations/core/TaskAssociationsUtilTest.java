/*
 * Checks how relation strings round-trip and parse, and how relations merge into the
 * task_relations attribute. The tests expect toString output to parse back to an equal relation,
 * also after a prefix is stripped. They expect null for null, empty or malformed text, and expect
 * repeated lookups and mappers to keep earlier values without duplicates.
 */
package com.selvovo.client.associations.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.junit.jupiter.api.Test;

public class TaskAssociationsUtilTest {

	@Test
	public void relationStringRoundTrip() {
		// The URL has colons of its own, so the test requires parsing to split only up to the
		// repository kind and keep the rest as the URL.
		TaskRelation relation = new TaskRelation(TaskRelationKind.PROXY, "com.selvovo.microsoft.tfs",
				"http://tfs:8080/tfs/_workitems?id=12:3");
		String relationString = relation.toString();

		TaskRelation read = TaskAssociationsUtil.getRelationFromRelationString(relationString);
		assertEquals(relation, read);
		assertEquals(relationString, read.toString());
		// TFS strips this prefix from hyperlink comments before it reads them
		assertEquals(relation, TaskAssociationsUtil.getRelationFromRelationString(relationString.replaceFirst(
				"com.selvovo.association-", "")));
	}

	@Test
	public void foreignTextIsNoRelation() {
		// Covers an unknown kind, a missing URL part and an empty repository kind, and each must
		// give null.
		for (String text : Arrays.asList(null, "", "Fixes the login page", "http://example.com/a:b:c",
				"taskrelation:BLOCKS:web:http://example.com", "taskrelation:LINK:web", "taskrelation:LINK::http://x")) {
			assertNull(TaskAssociationsUtil.getRelationFromRelationString(text), String.valueOf(text));
		}
	}

	@Test
	public void relationAttributeKeepsEarlierRelations() {
		TaskRepository repository = new TaskRepository("kind", "http://localhost/repo");
		TaskData data = new TaskData(new TaskAttributeMapper(repository), "kind", repository.getRepositoryUrl(), "1");
		TaskRelation first = new TaskRelation(TaskRelationKind.LINK, "web", "http://example.com/a");
		TaskRelation second = new TaskRelation(TaskRelationKind.DEPENDENCY, "kind", "http://localhost/repo/2");

		// as a connector reads relations: one attribute lookup and one mapper per relation
		for (TaskRelation relation : Arrays.asList(first, second, first)) {
			// Each pass looks the attribute up again; applyTo skips the third relation because its
			// string is already among the values.
			TaskAttribute attribute = TaskAssociationsUtil.createRelationAttribute(data.getRoot());
			TaskRelationsMapper mapper = new TaskRelationsMapper();
			mapper.addRelation(relation);
			mapper.applyTo(attribute);
		}

		TaskAttribute relations = data.getRoot().getAttribute("task_relations");
		assertSame(relations, TaskAssociationsUtil.createRelationAttribute(data.getRoot()));
		assertEquals(Arrays.asList(first.toString(), second.toString()), relations.getValues());
	}
}
