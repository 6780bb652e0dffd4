/*
 * Static helpers for work item URIs, mapped task values, text encoding and time parsing. A work
 * item URI is a fixed prefix, then the project id, the literal marker "${WorkItem}" and the item
 * id. generateWorkitemUri builds such a URI, getWorkitemUriFromUrl produces one from a web URL,
 * and the extract methods split one apart again at the marker.
 */
package com.selvovo.internal.polarion.core;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.axis.types.Time;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.eclipse.mylyn.commons.core.CoreUtil;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class PolarionUtil {

	public static String getStringValue(TaskData taskData, String key) {
		// The key goes through the task data's attribute mapper, so renames such as "assignee" to
		// the assigned-user key apply. A missing attribute yields null.
		TaskAttribute taskAttribute = taskData.getRoot().getMappedAttribute(key);
		if (taskAttribute != null) {
			return taskAttribute.getValue();
		}
		return null;
	}

	public static String extractWorkItemIdFromUri(String workItemUri) {
		String marker = "${WorkItem}";
		// Only the first marker counts, and everything after it is the id:
		// "/default/demo${WorkItem}WI-7" gives "WI-7".
		int markerStart = workItemUri.indexOf(marker);
		if (markerStart >= 0) {
			return workItemUri.substring(markerStart + marker.length());
		}
		return null;
	}

	public static String extractProjectIdFromUri(String workItemUri) {
		String marker = "${WorkItem}";
		int markerStart = workItemUri.indexOf(marker);
		// The project id lies between the last '/' before the marker and the marker itself, so
		// "/default/demo${WorkItem}WI-7" gives "demo". With no marker, lastIndexOf from -1 also
		// returns -1, and the method returns null.
		int projectIdStart = workItemUri.lastIndexOf("/", markerStart);

		if (markerStart == -1 || projectIdStart == -1) {
			return null;
		}

		return workItemUri.substring(projectIdStart + 1, markerStart);
	}

	public static String getWorkitemUriFromUrl(String url) {
		if (url == null) {
			return null;
		}

		// Handle new format:
		// http://localhost/polarion/#/project/Test%20Navigator/workitem?id=TestExecution_f18428db-69b6-4bfd-ab65-61fef0b298a3
		// Handle "old" format:
		// http://localhost/polarion/#/project/Test/workitem?id=Test%2F201517180934c4

		if (url.startsWith("subterra")) {
			// Input that starts with "subterra" is taken as an existing work item URI and returned
			// as it is.
			return url;
		}

		String projectMarker = "/#/project/";
		String workItemIdMarker = "/workitem?id=";

		int workItemIdMarkerStart = url.indexOf(workItemIdMarker);
		int projectMarkerStart = url.indexOf(projectMarker);

		if (workItemIdMarkerStart == -1 && projectMarkerStart == -1) {
			return null;
		}

		String workItemId = url.substring(workItemIdMarkerStart + workItemIdMarker.length());
		String projectId = "";

		if (projectMarkerStart == -1) {
			// project Id is part of workItemId, separated by '/'
			if (workItemId.contains("/")) {
				// Only the first two parts are kept, so "proj/WI-1" gives project "proj" and id
				// "WI-1".
				String[] idParts = workItemId.split("/");
				projectId = idParts[0];
				workItemId = idParts[1];
			}
		} else {
			// projectMarker exists
			int beginIndex = projectMarkerStart + projectMarker.length(); // end of projectMarker
			// The project id must end where the id marker starts; a URL whose id marker comes
			// before the end of the project marker yields null.
			if (!(beginIndex >= 0 && beginIndex <= workItemIdMarkerStart && workItemIdMarkerStart <= url.length())) {
				return null;
			}
			projectId = url.substring(beginIndex, workItemIdMarkerStart);
		}

		// When neither URL form supplies a project, projectId stays empty and the URI reads
		// "/default/" followed directly by the marker.
		return generateWorkitemUri(projectId, workItemId);
	}

	public static String generateWorkitemUri(String projectId, String workItemId) {
		// Work item URI looks like
		// subterra:data-service:objects:/default/elibrary${WorkItem}bugduplicate
		// elibrary is project Id
		// bugduplicate is work item Id

		return new StringBuilder().append("subterra:data-service:objects:/default/").append(projectId).append(
				"${WorkItem}").append(workItemId).toString();
	}

	public static String decode(String text) {
		// Text without '%' skips CoreUtil.decode. Null text throws NullPointerException.
		if (!text.contains("%")) {
			return text;
		}
		return CoreUtil.decode(text);
	}

	public static String encode(String text) {
		return CoreUtil.encode(text);
	}

	/**
	 * Turns null into the empty string so callers can concatenate or compare without a null check.
	 */
	public static String asString(String input) {
		if (input == null) {
			return "";
		} else {
			return input;
		}

	}

	private PolarionUtil() {
	}

	public static Time getTimeFromString(String value) {
		if (StringUtils.isNotBlank(value)) {
			try {
				// Accepts hour, minute and second fields of one or two digits, with or without
				// seconds; DateUtils tries the patterns in this order.
				String patterns[] = new String[] { "HH:mm:ss", "H:mm:ss", "HH:m:ss", "H:m:ss", "HH:mm:s", "HH:m:s",
						"H:m:s", "H:mm:s", "HH:mm", "HH:m", "H:m", "H:mm" };
				Date date = DateUtils.parseDate(value, patterns);
				Calendar cal = new GregorianCalendar();
				cal.setTime(date);
				// Setting GMT after setTime keeps the parsed instant and changes only how its
				// fields are read. With a UTC+2 default zone, "10:00" therefore reads as 08:00 in
				// GMT.
				cal.setTimeZone(TimeZone.getTimeZone("GMT"));
				return new Time(cal);
			} catch (ParseException e) {

			}
		}
		// Reached for blank input and, through the empty catch, for text that matches no pattern;
		// both give null.
		return null;
	}
}
