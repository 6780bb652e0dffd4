/*
 * Checks that ExternalLinkMapper stores a list of links in one task attribute and reads the same
 * list back, then empties it. The three links cover a URI with a query, a fragment and a title
 * containing a comma, a mailto URI with a null title, and an empty title, so the stored form must
 * keep each of these apart. Every step uses a new mapper on the same attribute, so everything read
 * back comes from the attribute value and not from state held in a mapper.
 */
package com.selvovo.commons.tasks.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.junit.jupiter.api.Test;

public class ExternalLinkMapperTest {

	@Test
	public void linksWrittenReadBackAndCleared() {
		TaskRepository repository = new TaskRepository("kind", "http://localhost/repo");
		TaskData data = new TaskData(new TaskAttributeMapper(repository), "kind", repository.getRepositoryUrl(), "1");
		TaskAttribute attribute = data.getRoot().createAttribute("related");
		List<ExternalLink> links = Arrays.asList(
				ExternalLink.create(URI.create("http://example.com/spec?a=1#b"), "The spec, part 2"),
				ExternalLink.create(URI.create("mailto:dev@example.com"), null),
				ExternalLink.create(URI.create("http://example.com/empty"), ""));

		new ExternalLinkMapper(attribute).setExternalLinks(links);
		// connectors read "no links" from a blank value
		assertTrue(attribute.getValue().length() > 0);
		assertEquals(links, new ExternalLinkMapper(attribute).getExternalLinks());

		new ExternalLinkMapper(attribute).setExternalLinks(Collections.<ExternalLink> emptyList());
		assertEquals("", attribute.getValue());
		assertTrue(new ExternalLinkMapper(attribute).getExternalLinks().isEmpty());
	}
}
