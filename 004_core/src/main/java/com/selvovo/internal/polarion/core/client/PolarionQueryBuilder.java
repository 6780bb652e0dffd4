/*
 * Turns a saved repository query into a Lucene query string. The factory method copies the query's
 * attributes into fields. generateLuceneQuery then builds one group for the search text and one
 * for each option filter, skips the empty groups, and joins the rest with AND. An option value may
 * hold several choices separated by "||", and these become terms joined with OR.
 */
package com.selvovo.internal.polarion.core.client;

import com.selvovo.internal.polarion.core.PolarionCoreConstants;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mylyn.tasks.core.IRepositoryQuery;

public class PolarionQueryBuilder {

	/**
	 * A missing attribute leaves its string field null, and that filter is then skipped; a missing
	 * flag reads as false.
	 */
	public static PolarionQueryBuilder from(IRepositoryQuery query) {
		PolarionQueryBuilder qb = new PolarionQueryBuilder();

		qb.searchString = query.getAttribute("com.selvovo.polarion.search.string");
		qb.searchTitle = getBoolean(query.getAttribute("com.selvovo.polarion.search.title"));
		qb.searchDescription = getBoolean(query.getAttribute("com.selvovo.polarion.search.description"));
		qb.searchComments = getBoolean(query.getAttribute("com.selvovo.polarion.search.comments"));
		qb.project = query.getAttribute("com.selvovo.polarion.query.project");
		qb.type = query.getAttribute("com.selvovo.polarion.query.type");
		qb.status = query.getAttribute("com.selvovo.polarion.query.status");
		qb.severity = query.getAttribute("com.selvovo.polarion.query.severity");
		qb.category = query.getAttribute("com.selvovo.polarion.query.category");
		qb.timePoint = query.getAttribute("com.selvovo.polarion.query.timepoint");
		qb.resolution = query.getAttribute("com.selvovo.polarion.query.resolution");

		return qb;
	}

	private String searchString;
	private boolean searchTitle;
	private boolean searchDescription;
	private boolean searchComments;
	private String project;
	private String type;
	private String status;
	private String severity;
	private String category;
	private String timePoint;
	private String resolution;
	/**
	 * Filled by generateLuceneQuery and never cleared, so the groups hold only what has been
	 * generated so far.
	 */
	private final List<String> queryGroups = new ArrayList<String>();

	private PolarionQueryBuilder() {
	}

	/**
	 * For example, project "p1||p2", status "open" and no search text give "(project.id:p1 OR
	 * project.id:p2) AND (status:open)". With nothing set, the result is the empty string.
	 */
	public String generateLuceneQuery() {
		addGroup(generateTextGroup());
		addGroup(generateOptionsGroup("project.id", project));
		addGroup(generateOptionsGroup("type", type));
		addGroup(generateOptionsGroup("status", status));
		addGroup(generateOptionsGroup("severity", severity));
		addGroup(generateOptionsGroup("categories.id", category));
		addGroup(generateOptionsGroup("timePoint.id", timePoint));
		addGroup(generateOptionsGroup("resolution", resolution));
		return concatenateGroups();
	}

	private String concatenateGroups() {
		StringBuilder lucene = new StringBuilder();
		for (int i = 0; i < queryGroups.size(); i++) {
			String group = queryGroups.get(i);
			lucene.append("(");
			lucene.append(group);
			lucene.append(")");
			// The separator goes between groups only, never after the last one.
			if (i != queryGroups.size() - 1) {
				lucene.append(" AND ");
			}
		}
		return lucene.toString();
	}

	private String generateOptionsGroup(String queryKey, String values) {
		if (isEmpty(values)) {
			return null;
		}
		StringBuilder query = new StringBuilder();
		// The regex escape makes the split use the literal two-character "||". Since values is
		// non-empty here, the split yields at least one element.
		String[] options = values.split("\\|\\|");
		if (options.length > 0) {
			for (int i = 0; i < options.length; i++) {
				String option = options[i];
				// ANY_ID and "##NONE##" map to the same token below. ANY_ID additionally gets NOT,
				// so "x||" + ANY_ID becomes "type:x OR NOT type:######NULL".
				if (option.equals(PolarionCoreConstants.ANY_ID)) {
					query.append("NOT ");
				}
				query.append(queryKey);
				query.append(":");
				query.append(getOptionString(option));
				if (i != options.length - 1) {
					query.append(" OR ");
				}
			}
		}
		return query.toString();
	}

	private String getOptionString(String option) {
		if (option.equals(PolarionCoreConstants.ANY_ID) || option.equals("##NONE##")) {
			return "######NULL";
		}
		return option; // TODO escape the string
	}

	private void addGroup(String groupQuery) {
		// Null and empty groups are dropped, so a filter that is absent adds neither parentheses
		// nor AND.
		if (!isEmpty(groupQuery)) {
			queryGroups.add(groupQuery);
		}
	}

	private String generateTextGroup() {
		StringBuilder query = new StringBuilder();
		if (!isEmpty(searchString)) {
			// With no field selected, the text is searched unqualified. Otherwise each selected
			// field gets a term and the terms are joined with OR, so any selected field may
			// contain the text.
			if (!searchTitle && !searchDescription && !searchComments) {
				query.append(searchString);
			} else {
				if (searchTitle) {
					query.append("title:");
					query.append(searchString);
				}
				if (searchDescription) {
					// For example, with title and comments selected and text "foo", the result is
					// "title:foo OR comments.text:foo". Each OR depends only on whether an earlier
					// field was selected.
					query.append(searchTitle ? " OR " : "");
					query.append("description:");
					query.append(searchString);
				}
				if (searchComments) {
					query.append(((searchTitle || searchDescription) ? " OR " : ""));
					query.append("comments.text:");
					query.append(searchString);
				}
			}
		}
		return query.toString();
	}

	private boolean isEmpty(String string) {
		return (string == null || string.length() == 0);
	}

	/**
	 * Only the exact lowercase "true" counts; null, "TRUE" or "yes" all give false.
	 */
	private static boolean getBoolean(String attribute) {
		return (attribute != null && attribute.equals("true"));
	}
}
