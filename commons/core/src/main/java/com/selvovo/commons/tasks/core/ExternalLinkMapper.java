package com.selvovo.commons.tasks.core;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

/**
 * Reads and writes the external links of a task in one attribute. The links are the attribute's
 * own values, one per link in order, so the attribute's value is blank exactly when there are no
 * links. A value is the URI, followed by a blank and the label if the link has one; a URI never
 * contains a blank, so the label may contain any text.
 */
public class ExternalLinkMapper {

	private final TaskAttribute attribute;

	public ExternalLinkMapper(TaskAttribute attribute) {
		this.attribute = attribute;
	}

	/**
	 * Returns the links stored in the attribute.
	 * 
	 * @return the links, in stored order
	 * @throws IllegalArgumentException
	 *             if a value does not start with a valid URI
	 */
	public List<ExternalLink> getExternalLinks() {
		List<ExternalLink> links = new ArrayList<ExternalLink>();
		for (String value : attribute.getValues()) {
			int blank = value.indexOf(' ');
			if (blank == -1) {
				links.add(ExternalLink.create(URI.create(value), null));
			} else {
				links.add(ExternalLink.create(URI.create(value.substring(0, blank)), value.substring(blank + 1)));
			}
		}
		return links;
	}

	/**
	 * Replaces the links stored in the attribute; an empty list clears them.
	 * 
	 * @param links
	 *            the links to store, in order
	 */
	public void setExternalLinks(List<ExternalLink> links) {
		List<String> values = new ArrayList<String>(links.size());
		for (ExternalLink link : links) {
			values.add(link.getLabel() == null ? link.getUri().toString() : link.getUri() + " " + link.getLabel()); //$NON-NLS-1$
		}
		attribute.setValues(values);
	}
}
