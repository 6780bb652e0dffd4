/*
 * Defines the built-in work item attributes as public static RtcAttribute constants, each pairing
 * a display label, an optional Mylyn common key, a repository property name, an attribute type and
 * two boolean flags. A static initializer reflects over the class's own declared fields and
 * collects every RtcAttribute-typed value into a set, which values() hands out read-only so
 * callers can create each core attribute on a TaskData. getOrCreateExternalLinksAttribute adds the
 * related-artifact attribute to a TaskData root on demand and gives it default metadata only when
 * it is first created.
 */
package com.selvovo.internal.ibm.rtc.sdk.core;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMetaData;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class RtcCoreAttributes {
	/**
	 * A null second argument means the attribute has no Mylyn common key. PROXIES and ARCHIVED
	 * name their repository property with a literal string instead of a repository constant.
	 */
	public static final RtcAttribute PROXIES = new RtcAttribute(Messages.RtcSdkRtcAttribute_Proxies, //
			/*default*/ null, "proxies", RtcAttributeType.DEPENDENCY, true, true);

	public static final RtcAttribute ID = new RtcAttribute(Messages.RtcSdkRtcAttribute_ID,//
			"task.common.key", IWorkItem.ID_PROPERTY, RtcAttributeType.INTEGER, true, true);

	public static final RtcAttribute ITEM_UUID = new RtcAttribute(Messages.RtcSdkRtcAttribute_Item_ID,//
			/* default */null, IItem.ITEM_ID_PROPERTY, RtcAttributeType.OBJECT_UUID, true, true);

	public static final RtcAttribute CONTEXT_ID = new RtcAttribute(Messages.RtcSdkRtcAttribute_Context_ID,//
	/* default */null, IItem.CONTEXT_ID_PROPERTY, RtcAttributeType.OBJECT_UUID, true, true);

	public static final RtcAttribute PROJECT_AREA = new RtcAttribute(Messages.RtcSdkRtcAttribute_Project_Area,//
			"task.common.product", IWorkItem.PROJECT_AREA_PROPERTY, RtcAttributeType.PROJECT_AREA, false, true);

	public static final RtcAttribute CATEGORY = new RtcAttribute(Messages.RtcSdkRtcAttribute_Filed_against,//
	/* default */null, IWorkItem.CATEGORY_PROPERTY, RtcAttributeType.CATEGORY, false, false);

	public static final RtcAttribute ARCHIVED = new RtcAttribute(Messages.RtcSdkRtcAttribute_Archived,//
	/* default */null, "archived", RtcAttributeType.BOOLEAN, true, true);

	public static final RtcAttribute STATE = new RtcAttribute(Messages.RtcSdkRtcAttribute_Internal_State,//
			"task.common.status", IWorkItem.STATE_PROPERTY, RtcAttributeType.STATE, false, false);

	public static final RtcAttribute TYPE = new RtcAttribute(Messages.RtcSdkRtcAttribute_Type,//
			"task.common.kind", IWorkItem.TYPE_PROPERTY, RtcAttributeType.TYPE, true, true);

	public static final RtcAttribute SEQUENCE = new RtcAttribute(Messages.RtcSdkRtcAttribute_Sequence_Value,//
	/* default */null, WorkItem.SEQUENCE_VALUE_PROPERTY, RtcAttributeType.STRING_SM, true, false);

	public static final RtcAttribute PRIORITY = new RtcAttribute(Messages.RtcSdkRtcAttribute_Priority,//
	/* default */null, IWorkItem.PRIORITY_PROPERTY, RtcAttributeType.PRIORITY, false, false);

	public static final RtcAttribute SEVERITY = new RtcAttribute(Messages.RtcSdkRtcAttribute_Severity,//
			"task.common.severity", IWorkItem.SEVERITY_PROPERTY, RtcAttributeType.SEVERITY, false, false);

	/**
	 * URL is the reverse case: it has a Mylyn key but a null repository property name.
	 */
	public static final RtcAttribute URL = new RtcAttribute(Messages.RtcSdkRtcAttribute_URL,//
			"task.common.url", null, RtcAttributeType.STRING_SM, true, true);

	public static final RtcAttribute SUMMARY = new RtcAttribute(Messages.RtcSdkRtcAttribute_Summary,//
			"task.common.summary", IWorkItem.SUMMARY_PROPERTY, RtcAttributeType.PLAIN_STRING, false, false);

	public static final RtcAttribute RESOLUTION = new RtcAttribute(Messages.RtcSdkRtcAttribute_Resolution,//
			"task.common.resolution", IWorkItem.RESOLUTION_PROPERTY, RtcAttributeType.STRING_SM, false, false);

	public static final RtcAttribute DESCRIPTION = new RtcAttribute(Messages.RtcSdkRtcAttribute_Description,//
			"task.common.description", IWorkItem.DESCRIPTION_PROPERTY, RtcAttributeType.HTML, false, false);

	public static final RtcAttribute DURATION = new RtcAttribute(Messages.RtcSdkRtcAttribute_Duration,//
	/* default */null, IWorkItem.DURATION_PROPERTY, RtcAttributeType.DURATION, false, false);

	public static final RtcAttribute CORRECTED_ESTIMATE = new RtcAttribute(Messages.RtcSdkRtcAttribute_Corrected_Estimate,//
	/* default */null, WorkItem.CORRECTED_ESTIMATE_PROPERTY, RtcAttributeType.DURATION, true, false);

	public static final RtcAttribute TIME_SPENT = new RtcAttribute(Messages.RtcSdkRtcAttribute_Time_Spent,//
	/* default */null, WorkItem.TIME_SPENT_PROPERTY, RtcAttributeType.DURATION, true, false);

	public static final RtcAttribute DATE_MODIFIED = new RtcAttribute(Messages.RtcSdkRtcAttribute_Modified,//
			"task.common.date.modified", IItem.MODIFIED_PROPERTY, RtcAttributeType.TIMESTAMP, false, true);

	public static final RtcAttribute DATE_CREATED = new RtcAttribute(Messages.RtcSdkRtcAttribute_Created,//
			"task.common.date.created", IWorkItem.CREATION_DATE_PROPERTY, RtcAttributeType.TIMESTAMP, false, true);

	public static final RtcAttribute DATE_STARTED = new RtcAttribute(Messages.RtcSdkRtcAttribute_Started,//
	/* default */null, WorkItem.START_DATE_PROPERTY, RtcAttributeType.TIMESTAMP, false, true);

	public static final RtcAttribute DATE_RESOLVED = new RtcAttribute(Messages.RtcSdkRtcAttribute_Resolved,//
			"task.common.date.completed", IWorkItem.RESOLUTION_DATE_PROPERTY, RtcAttributeType.TIMESTAMP, false, true);

	public static final RtcAttribute DATE_DUE = new RtcAttribute(Messages.RtcSdkRtcAttribute_Due_Date,//
			"task.common.date.due", IWorkItem.DUE_DATE_PROPERTY, RtcAttributeType.TIMESTAMP, false, false);

	public static final RtcAttribute USER_CREATED = new RtcAttribute(Messages.RtcSdkRtcAttribute_Reporter,//
			"task.common.user.reporter", IWorkItem.CREATOR_PROPERTY, RtcAttributeType.CONTRIBUTOR, false, true);

	public static final RtcAttribute USER_MODIFIED = new RtcAttribute(Messages.RtcSdkRtcAttribute_Modified_By,//
	/* default */null, IWorkItem.MODIFIED_BY_PROPERTY, RtcAttributeType.CONTRIBUTOR, false, true);

	public static final RtcAttribute USER_RESOLVED = new RtcAttribute(Messages.RtcSdkRtcAttribute_Resolved_By,//
	/* default */null, IWorkItem.RESOLVER_PROPERTY, RtcAttributeType.CONTRIBUTOR, false, true);

	public static final RtcAttribute USER_OWNER = new RtcAttribute(Messages.RtcSdkRtcAttribute_Owner,//
			"task.common.user.assigned", IWorkItem.OWNER_PROPERTY, RtcAttributeType.CONTRIBUTOR, false, false);

	public static final RtcAttribute PLANNED_FOR = new RtcAttribute(Messages.RtcSdkRtcAttribute_Planned_For,//
	/* default */null, IWorkItem.TARGET_PROPERTY, RtcAttributeType.ITERATION, false, false);

	public static final RtcAttribute FOUND_IN = new RtcAttribute(Messages.RtcSdkRtcAttribute_Found_In,//
	/* default */null, IWorkItem.FOUND_IN_PROPERTY, RtcAttributeType.DELIVERABLE, false, false);

	public static final RtcAttribute TAG = new RtcAttribute(Messages.RtcSdkRtcAttribute_Tags,//
	/* default */null, IWorkItem.TAGS_PROPERTY, RtcAttributeType.TAG, false, false);

	/**
	 * Because this is a String and not an RtcAttribute, the static initializer skips it and it
	 * never appears in values(). It serves only as the id of the external links attribute.
	 */
	public static final String RELATED_ARTIFACT = "com.ibm.team.workitem.linktype.relatedartifact";

	/**
	 * Must stay declared before the static block, which fills it. HashSet gives no iteration
	 * order, so callers of values() cannot rely on the order in which attributes are created.
	 */
	private final static Set<RtcAttribute> coreAttributes = new HashSet<RtcAttribute>();
	static {
		// Field.get on a static field ignores its instance argument, so this instance only
		// supplies getClass() and the argument to f.get.
		RtcCoreAttributes inst = new RtcCoreAttributes();
		// Static initializers run in textual order, so every constant above is already assigned
		// when read here. A constant declared below this block would be read while still null and
		// would add null to the set.
		for (Field f : inst.getClass().getDeclaredFields()) {
			// The check compares the declared field type exactly. This skips coreAttributes and
			// RELATED_ARTIFACT, and it would also skip a field declared as a subtype of
			// RtcAttribute.
			if (!f.getType().equals(RtcAttribute.class)) {
				continue;
			}

			// Any reflection failure is rethrown unchecked. An unchecked exception thrown from a
			// static initializer fails class initialization, so every later use of the class fails
			// too.
			try {
				coreAttributes.add((RtcAttribute) f.get(inst));
			} catch (IllegalArgumentException e) {
				// ...shouldn't be happening
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				// ...shouldn't be happening
				throw new RuntimeException(e);
			}
		}
	}

	private RtcCoreAttributes() {
		// private ctor since this is just a dumb container class.
	}

	/**
	 * Returns a read-only view of the shared set, so an add or remove attempted through it throws
	 * UnsupportedOperationException.
	 */
	public static Set<RtcAttribute> values() {
		return Collections.unmodifiableSet(coreAttributes);
	}

	/**
	 * MylynTask Attributes are open-ended. This static method uses knowledge of RTC built-ins knowlege of Mylyn
	 * attributes as they pertain to RTC task data. External/Related Links are hosted by Mylyn as an open-ended
	 * collection of attributes, so the code needs to deal with that.
	 */
	public static TaskAttribute getOrCreateExternalLinksAttribute(TaskData taskData) {
		// Looks the attribute up by id on the root. If one already exists it is returned as is,
		// and its metadata is not reset.
		TaskAttribute external = taskData.getRoot().getAttribute(RtcCoreAttributes.RELATED_ARTIFACT);
		if (external == null) {
			// Only a newly created attribute gets the default metadata below. Calling this again
			// on the same TaskData just returns the existing attribute.
			external = taskData.getRoot().createAttribute(RtcCoreAttributes.RELATED_ARTIFACT);
			
			//initialize some default meta data.
			TaskAttributeMetaData metaData = external.getMetaData();
			metaData.setLabel(Messages.RtcCoreAttributes_related_artifacts);
			metaData.setType("externalLink"); //$NON-NLS-1$ this is defined by Mylyn
			// Editable and optional, so the external links field can be changed freely and may
			// stay empty when the task is submitted.
			metaData.setReadOnly(false);
			metaData.setKind("task.common.kind.default"); //$NON-NLS-1$ this is defined by Mylyn 
			metaData.setRequired(false);
		}

		// Returns either the existing or the newly created attribute, so callers can always add
		// related artifact values to the result without a null check.
		return external;
	}

}
