/*
 * Defines a registry of task attribute descriptors: each descriptor holds a key, a label, a Mylyn
 * attribute type and a set of flags, and can create a matching attribute under a parent
 * TaskAttribute. The constants at the bottom are built through createField, which both constructs
 * a descriptor and records it in a shared map under its key, so getField can find any of them once
 * the class is initialised. Static initialisers run top to bottom, so the map and the empty flag
 * set exist before the first constant is created. Flags decide the read-only state and the kind
 * written into each created attribute's metadata.
 */
package com.selvovo.internal.polarion.core.tasktop;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.mylyn.internal.tasks.core.data.Messages;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMetaData;

public class DefaultTaskSchema {
	
	/**
	 * ATTRIBUTE, PEOPLE and OPERATION choose the kind reported by getKind, while READ_ONLY only
	 * drives isReadOnly and combines with them, as USER_REPORTER does with PEOPLE.
	 */
	public static enum Flag {
		ATTRIBUTE,
		PEOPLE,
		READ_ONLY,
		OPERATION
	}
	
	/**
	 * Describes one attribute; key, label and type must be non-null, and a subclass can override
	 * getDefaultOptions to add selectable values to every attribute it creates.
	 */
	public static class Field {
		
		/**
		 * Fields built without flags share the NO_FLAGS set instead of a copy; the code here only
		 * reads it.
		 */
		private EnumSet<Flag> flags;
		
		private final String key;
		private final String label;
		private final String type;
		
		protected Field(String key, String label, String type) {
			// The cast makes null the whole varargs array rather than one null element, which the
			// other constructor turns into NO_FLAGS.
			this(key, label, type, (Flag[]) null);
		}
		
		protected Field(String key, String label, String type, Flag... flags) {
			Assert.isNotNull(key);
			Assert.isNotNull(label);
			Assert.isNotNull(type);
			
			this.key = key;
			this.label = label;
			this.type = type;
			if (flags == null) {
				this.flags = NO_FLAGS;
			} else {
				// EnumSet.copyOf on a list needs at least one element, so a non-null empty array
				// fails here, as does a null element; duplicate flags collapse to one.
				this.flags = EnumSet.copyOf(Arrays.asList(flags));
			}
		}
		
		public TaskAttribute createAttribute(TaskAttribute parent) {
			// createMappedAttribute passes the key through the parent's attribute mapper, so the
			// created attribute's id may differ from getKey().
			TaskAttribute attribute = parent.createMappedAttribute(getKey());
			
			TaskAttributeMetaData metaData = attribute.getMetaData();
			metaData.setLabel(getLabel());
			metaData.setType(getType());
			metaData.setReadOnly(isReadOnly());
			metaData.setKind(getKind());
			
			Map<String, String> options = getDefaultOptions();
			// The null check lets an override return null for no options; the default empty map
			// just skips the loop.
			if (options != null) {
				for (Map.Entry<String, String> option : options.entrySet()) {
					attribute.putOption(option.getKey(), option.getValue());
				}
			}
			
			return attribute;
		}
		
		/**
		 * Returns a mapping of value to label for the default options of
		 * this field.
		 */
		public Map<String, String> getDefaultOptions() {
			// Base fields offer no options; an override supplies value-to-label pairs that
			// createAttribute copies in the map's iteration order.
			return Collections.emptyMap();
		}
		
		
		public String getKey() {
			return key;
		}
		
		public String getKind() {
			// Checks run in this order, so a field flagged both ATTRIBUTE and PEOPLE reports
			// KIND_DEFAULT; COMPONENT gives KIND_DEFAULT and USER_ASSIGNED gives KIND_PEOPLE.
			if (flags.contains(Flag.ATTRIBUTE)) {
				return TaskAttribute.KIND_DEFAULT;
			} else if (flags.contains(Flag.PEOPLE)) {
				return TaskAttribute.KIND_PEOPLE;
			} else if (flags.contains(Flag.OPERATION)) {
				return TaskAttribute.KIND_OPERATION;
			} 
			
			// Reached when no kind flag is set, as for SUMMARY or the READ_ONLY-only STATUS.
			return null;
		}
		
		public String getLabel() {
			return this.label;
		}
		
		public String getType() {
			return this.type;
		}
		
		public boolean isReadOnly() {
			// USER_REPORTER, flagged PEOPLE and READ_ONLY, answers true here and KIND_PEOPLE from
			// getKind.
			return flags.contains(Flag.READ_ONLY);
		}
		
		@Override
		public String toString() {
			return getLabel();
		}
		
	}
	
	/**
	 * Filled as a side effect of createField; a later field with an existing key replaces the
	 * earlier entry.
	 */
	private static Map<String, Field> fieldByKey = new HashMap<String, DefaultTaskSchema.Field>();
	
	public static Field getField(String taskKey){
		// Returns null for a key never registered; lookups use schema keys such as
		// task.common.summary, not labels.
		return fieldByKey.get(taskKey);
	}
	
	/**
	 * Must stay above the field constants, because the Field constructor reads it for flagless
	 * fields and static initialisers run in textual order.
	 */
	public static final EnumSet<Flag> NO_FLAGS = EnumSet.noneOf(Flag.class);
	
	public static Field createField(String key, String label, String type) {
		return createField(key, label, type, null);
	}
	
	public static Field createField(String key, String label, String type, Flag... flags) {
		Field field = new Field(key, label, type, flags);
		// Only fields made through this method are registered; a Field built directly through its
		// constructor in a subclass is not.
		fieldByKey.put(key, field);
		return field;
	}
	
	/**
	 * Each constant below is registered under its key during class initialisation; for example
	 * getField("task.common.priority") returns PRIORITY, whose kind is KIND_DEFAULT and which is
	 * not read-only.
	 */
	public static final Field ADD_SELF_CC = createField("task.common.addselfcc", Messages.DefaultTaskSchema_Add_Self_to_CC_Label,
			TaskAttribute.TYPE_BOOLEAN);

	public static final Field ATTACHMENT_AUTHOR = createField("task.common.attachment.author", Messages.DefaultTaskSchema_Author_Label,
			TaskAttribute.TYPE_PERSON);

	public static final Field ATTACHMENT_CONTENT_TYPE = createField("task.common.attachment.ctype",
			Messages.DefaultTaskSchema_Content_Type_Label, TaskAttribute.TYPE_SHORT_TEXT);

	public static final Field ATTACHMENT_DATE = createField("task.common.attachment.date", Messages.DefaultTaskSchema_Created_Label,
			TaskAttribute.TYPE_DATETIME, Flag.READ_ONLY);

	public static final Field ATTACHMENT_DESCRIPTION = createField("task.common.attachment.description",
			Messages.DefaultTaskSchema_Description_Label, TaskAttribute.TYPE_SHORT_RICH_TEXT);

	/**
	 * This key has no task.common prefix, so a lookup must use the bare string filename.
	 */
	public static final Field ATTACHMENT_FILENAME = createField("filename", Messages.DefaultTaskSchema_Filename_Label,
			TaskAttribute.TYPE_SHORT_TEXT);

	public static final Field ATTACHMENT_ID = createField("task.common.attachment.id", Messages.DefaultTaskSchema_ID_Label,
			TaskAttribute.TYPE_SHORT_TEXT, Flag.READ_ONLY);

	public static final Field ATTACHMENT_IS_DEPRECATED = createField("task.common.attachment.deprecated",
			Messages.DefaultTaskSchema_Deprecated_Label, TaskAttribute.TYPE_BOOLEAN);

	public static final Field ATTACHMENT_IS_PATCH = createField("task.common.attachment.patch", Messages.DefaultTaskSchema_Patch_Label,
			TaskAttribute.TYPE_BOOLEAN);

	public static final Field ATTACHMENT_REPLACE_EXISTING = createField("task.common.attachment.replaceExisting",
			Messages.DefaultTaskSchema_Replace_existing_attachment, TaskAttribute.TYPE_BOOLEAN);

	public static final Field ATTACHMENT_SIZE = createField("task.common.attachment.size", Messages.DefaultTaskSchema_Size_Label,
			TaskAttribute.TYPE_LONG, Flag.READ_ONLY);

	public static final Field ATTACHMENT_URL = createField("task.common.attachment.url", Messages.DefaultTaskSchema_URL_Label,
			TaskAttribute.TYPE_URL);

	public static final Field COMMENT_ATTACHMENT_ID = createField("task.common.comment.attachment.id",
			Messages.DefaultTaskSchema_Attachment_ID_Label, TaskAttribute.TYPE_SHORT_TEXT, Flag.READ_ONLY);

	public static final Field COMMENT_AUTHOR = createField("task.common.comment.author", Messages.DefaultTaskSchema_Author_Label,
			TaskAttribute.TYPE_PERSON, Flag.READ_ONLY);

	public static final Field COMMENT_DATE = createField("task.common.comment.date", Messages.DefaultTaskSchema_Created_Label,
			TaskAttribute.TYPE_DATETIME, Flag.READ_ONLY);

	public static final Field COMMENT_HAS_ATTACHMENT = createField("task.common.comment.attachment",
			Messages.DefaultTaskSchema_Attachment_Label, TaskAttribute.TYPE_BOOLEAN, Flag.READ_ONLY);

	public static final Field COMMENT_NUMBER = createField("task.common.comment.number", Messages.DefaultTaskSchema_Number_Label,
			TaskAttribute.TYPE_INTEGER, Flag.READ_ONLY);

	public static final Field COMMENT_TEXT = createField("task.common.comment.text", Messages.DefaultTaskSchema_Description_Label,
			TaskAttribute.TYPE_LONG_RICH_TEXT, Flag.READ_ONLY);

	public static final Field COMMENT_URL = createField("task.common.comment.url", Messages.DefaultTaskSchema_URL_Label,
			TaskAttribute.TYPE_URL, Flag.READ_ONLY);

	public static final Field COMPONENT = createField("task.common.component", Messages.DefaultTaskSchema_Component_Label,
			TaskAttribute.TYPE_SINGLE_SELECT, Flag.ATTRIBUTE);

	public static final Field DATE_COMPLETION = createField("task.common.date.completed", Messages.DefaultTaskSchema_Completion_Label,
			TaskAttribute.TYPE_DATE, Flag.READ_ONLY);

	public static final Field DATE_CREATION = createField("task.common.date.created", Messages.DefaultTaskSchema_Created_Label,
			TaskAttribute.TYPE_DATE, Flag.READ_ONLY);

	public static final Field DATE_DUE = createField("task.common.date.due", Messages.DefaultTaskSchema_Due_Label, TaskAttribute.TYPE_DATE);

	public static final Field DATE_MODIFICATION = createField("task.common.date.modified", Messages.DefaultTaskSchema_Modified_Label,
			TaskAttribute.TYPE_DATE, Flag.READ_ONLY);

	public static final Field DESCRIPTION = createField("task.common.description", Messages.DefaultTaskSchema_Description_Label,
			TaskAttribute.TYPE_LONG_RICH_TEXT);

	public static final Field KEYWORDS = createField("task.common.keywords", Messages.DefaultTaskSchema_Keywords_Label,
			TaskAttribute.TYPE_MULTI_SELECT, Flag.ATTRIBUTE);

	public static final Field NEW_COMMENT = createField("task.common.comment.new", Messages.DefaultTaskSchema_Rank_Label,
			TaskAttribute.TYPE_LONG_RICH_TEXT);

	public static final Field PRIORITY = createField("task.common.priority", Messages.DefaultTaskSchema_Priority_Label,
			TaskAttribute.TYPE_SINGLE_SELECT, Flag.ATTRIBUTE);

	public static final Field PRODUCT = createField("task.common.product", Messages.DefaultTaskSchema_Product_Label,
			TaskAttribute.TYPE_SINGLE_SELECT, Flag.ATTRIBUTE);

	public static final Field RANK = createField("task.common.rank", Messages.DefaultTaskSchema_Rank_Label, TaskAttribute.TYPE_INTEGER,
			Flag.READ_ONLY);

	public static final Field RESOLUTION = createField("task.common.resolution", Messages.DefaultTaskSchema_Resolution_Label,
			TaskAttribute.TYPE_SINGLE_SELECT, Flag.READ_ONLY);

	public static final Field SEVERITY = createField("task.common.severity", Messages.DefaultTaskSchema_Severity_Label,
			TaskAttribute.TYPE_SINGLE_SELECT, Flag.ATTRIBUTE);

	public static final Field STATUS = createField("task.common.status", Messages.DefaultTaskSchema_Status_Label,
			TaskAttribute.TYPE_SHORT_TEXT, Flag.READ_ONLY);

	public static final Field SUMMARY = createField("task.common.summary", Messages.DefaultTaskSchema_Summary_Label,
			TaskAttribute.TYPE_SHORT_RICH_TEXT);

	public static final Field TASK_KEY = createField("task.common.key", Messages.DefaultTaskSchema_Key_Label,
			TaskAttribute.TYPE_SHORT_TEXT, Flag.READ_ONLY);

	public static final Field TASK_KIND = createField("task.common.kind", Messages.DefaultTaskSchema_Kind_Label,
			TaskAttribute.TYPE_SINGLE_SELECT, Flag.ATTRIBUTE);

	public static final Field USER_ASSIGNED = createField("task.common.user.assigned", Messages.DefaultTaskSchema_Owner_Label,
			TaskAttribute.TYPE_PERSON, Flag.PEOPLE);

	public static final Field USER_REPORTER = createField("task.common.user.reporter", Messages.DefaultTaskSchema_Reporter_Label,
			TaskAttribute.TYPE_PERSON, Flag.PEOPLE, Flag.READ_ONLY);

	public static final Field TASK_URL = createField("task.common.url", Messages.DefaultTaskSchema_URL_Label,
			TaskAttribute.TYPE_URL, Flag.READ_ONLY);

}
