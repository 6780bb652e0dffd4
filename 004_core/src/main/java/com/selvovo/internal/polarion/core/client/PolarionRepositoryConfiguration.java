/*
 * Holds the Polarion metadata a client has loaded. This is the project list, plus per-project
 * tables of work item types, time points, categories and relation roles. It also keeps per-project
 * tables, keyed by work item type, of severities, resolutions, statuses, hyperlink roles, work
 * record types, custom field types and custom field enum options. Package-private setters fill the
 * tables and public getters read them; a getter given a null work item type merges the lists of
 * every type in the project. It counts as initialized only after markInitialized, and only while
 * at least one project is present.
 */
package com.selvovo.internal.polarion.core.client;

import com.polarion.alm.ws.client.types.tracker.Category;
import com.polarion.alm.ws.client.types.tracker.CustomFieldType;
import com.polarion.alm.ws.client.types.tracker.EnumOption;
import com.polarion.alm.ws.client.types.tracker.TimePoint;
import com.selvovo.internal.polarion.core.model.HyperlinkRole;
import com.selvovo.internal.polarion.core.model.Priority;
import com.selvovo.internal.polarion.core.model.Resolution;
import com.selvovo.internal.polarion.core.model.Severity;
import com.selvovo.internal.polarion.core.model.WorkItemStatus;
import com.selvovo.internal.polarion.core.model.WorkItemType;
import com.selvovo.internal.polarion.core.model.WorkRecordType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolarionRepositoryConfiguration implements Serializable {

	private static final long serialVersionUID = 4949328244236082535L;
	
	{
		// Instance initializers run before the constructor body, and projects has no initializer
		// of its own, so a new object always starts with an empty array instead of null.
		// Deserialization does not run this block; the field takes its serialized value.
		if (this.projects == null) {
			this.projects = new com.polarion.alm.ws.client.types.projects.Project[0];
		}
	}
	
	/**
	 * Joins work item type and custom field id into one key, so type "defect" and field "cf1" are
	 * stored under "defect||cf1".
	 */
	private static final String KEY_SEPARATOR = "||";
	private com.polarion.alm.ws.client.types.projects.Project[] projects;
	/**
	 * Outer key is the project id, inner key the work item type; the other two-level maps below
	 * follow the same layout.
	 */
	private final Map<String, Map<String, List<Severity>>> severities = new HashMap<String,Map<String, List<Severity>>>();
	private final Map<String, List<WorkItemType>> types = new HashMap<String, List<WorkItemType>>();
	private final Map<String, List<TimePoint>> timepoints = new HashMap<String, List<TimePoint>>();
	private final Map<String, List<Category>> categories = new HashMap<String, List<Category>>();
	
	private final Map<String, Map<String, List<Resolution>>> resolutions = new HashMap<String, Map<String, List<Resolution>>>();
	private final Map<String, Map<String, List<WorkItemStatus>>> statuses = new HashMap<String,Map<String, List<WorkItemStatus>>>();
	private final Map<String, Map<String, List<HyperlinkRole>>> hyperlinkRoles = new HashMap<String,Map<String, List<HyperlinkRole>>>();
	private final Map<String, Map<String, List<WorkRecordType>>> workRecordTypes = new HashMap<String,Map<String, List<WorkRecordType>>>();
	private final Map<String, Map<String, List<CustomFieldType>>> customFieldTypes = new HashMap<String,Map<String, List<CustomFieldType>>>();
	private final Map<String, List<EnumOption>> relationRoles = new HashMap<String, List<EnumOption>>();
	private final Map<String, Map<String, List<EnumOption>>> customFieldEnumOptions = new HashMap<String,Map<String, List<EnumOption>>>();
	
	/**
	 * Package-private and set only through markInitialized; isInitialized also checks projects.
	 */
	boolean initialized = false;
	
	/**
	 * The setters are package-private, so only classes in this package fill the configuration. A
	 * null array passed here makes isInitialized false.
	 */
	void setProjects(com.polarion.alm.ws.client.types.projects.Project[] projects) {
		this.projects = projects;
	}
	
	void setSeverities(String projectId, String workItemType, List<Severity> newSeverities) {
		// The inner map is created on the first call for a project. A second call for the same
		// project and type replaces the earlier list instead of adding to it.
		Map<String,List<Severity>> map = severities.get(projectId);
		if (map==null) {
			map = new HashMap<String, List<Severity>>();
			severities.put(projectId, map);
		}
		map.put(workItemType, newSeverities);
	}

	void setWorkItemTypes(String projectId, List<WorkItemType> newTypes) {
		// Replaces the whole list for the project; a null list is stored as given.
		types.put(projectId,newTypes);
	}

	void setCategories(String projectId, List<Category> newCategories) {
		categories.put(projectId,newCategories);
	}
	
	void setTimePoints(String projectId, List<TimePoint> newTimepoints) {
		timepoints.put(projectId,newTimepoints);
	}

	void setResolutions(String projectId, String workItemType, List<Resolution> newResolutions) {
		Map<String, List<Resolution>> map = resolutions.get(projectId);
		if (map==null) {
			map = new HashMap<String, List<Resolution>>();
			resolutions.put(projectId, map);
		}
		map.put(workItemType, newResolutions);
	}

	void setStatuses(String projectId, String workItemType, List<WorkItemStatus> newStatuses) {
		Map<String, List<WorkItemStatus>> map = statuses.get(projectId);
		if (map==null) {
			map = new HashMap<String, List<WorkItemStatus>>();
			statuses.put(projectId, map);
		}
		map.put(workItemType, newStatuses);
	}
	
	void setHyperlinkRoles(String projectId, String workItemType, List<HyperlinkRole> newRoles) {
		Map<String, List<HyperlinkRole>> map = hyperlinkRoles.get(projectId);
		if (map==null) {
			map = new HashMap<String, List<HyperlinkRole>>();
			hyperlinkRoles.put(projectId, map);
		}
		map.put(workItemType, newRoles);
	}
	
	void setWorkRecordTypes(String projectId, String workItemType, List<WorkRecordType> newTypes) {
		Map<String, List<WorkRecordType>> map = workRecordTypes.get(projectId);
		if (map==null) {
			map = new HashMap<String, List<WorkRecordType>>();
			workRecordTypes.put(projectId, map);
		}
		map.put(workItemType, newTypes);
	}
	
	void setCustomFieldTypes(String projectId, String workItemType, List<CustomFieldType> newTypes) {
		Map<String, List<CustomFieldType>> map = customFieldTypes.get(projectId);
		if (map==null) {
			map = new HashMap<String, List<CustomFieldType>>();
			customFieldTypes.put(projectId, map);
		}
		map.put(workItemType, newTypes);
	}

	void setCustomFieldEnumOptions(String projectId, String workItemType, String customFieldId, List<EnumOption> newOptions) {
		Map<String, List<EnumOption>> map = customFieldEnumOptions.get(projectId);
		if (map==null) {
			map = new HashMap<String, List<EnumOption>>();
			customFieldEnumOptions.put(projectId, map);
		}
		// Enum options are keyed by type and field together, so each custom field of each type
		// keeps its own list.
		map.put(workItemType+KEY_SEPARATOR+customFieldId, newOptions);
	}

	void setRelationRoles(String projectId, List<EnumOption> newRoles) {
		relationRoles.put(projectId,newRoles);
	}
	
	/**
	 * Returns null for a project that has no stored list, unlike the custom field getters below.
	 */
	public List<WorkItemType> getTypes(String projectId) {
		return types.get(projectId);
	}
	
	public List<TimePoint> getTimePoints(String projectId) {
		return timepoints.get(projectId);
	}
	
	public List<Category> getCategories(String projectId) {
		return categories.get(projectId);
	}

	public com.polarion.alm.ws.client.types.projects.Project[] getProjects() {
		return projects;
	}

	public List<Severity> getSeverities(String projectId,  String workItemType) {
		// An unknown project gives null, and a known project with an unknown type also gives null.
		Map<String,List<Severity>> map = severities.get(projectId);
		if (map!=null) {
			if (workItemType!=null) {
				return map.get(workItemType);
			}
			// With a null type, all types' lists are appended into a new list in HashMap order
			// without removing duplicates; bug [a, b] and task [b] give [a, b, b] in some order.
			List<Severity> allValues = new ArrayList<Severity>();
			Collection<List<Severity>> values = map.values();
			for (List<Severity> value : values) {
				allValues.addAll(value);
			}
			return allValues;
		}
		return null;
	}	
	
	public List<Resolution> getResolutions(String projectId, String workItemType) {
		Map<String, List<Resolution>> map = resolutions.get(projectId);
		if (map!= null) {
			if (workItemType != null) {
				return map.get(workItemType);
			}
			List<Resolution> allValues = new ArrayList<Resolution>();
			Collection<List<Resolution>> values = map.values();
			for (List<Resolution> value : values) {
				allValues.addAll(value);
			}
			return allValues;
		}
		return null;
	}
	
	public List<WorkItemStatus> getStatuses(String projectId, String workItemType) {
		Map<String,List<WorkItemStatus>> map = statuses.get(projectId);
		if (map!=null) {
			if (workItemType!=null) {
				return map.get(workItemType);
			}
			List<WorkItemStatus> allValues = new ArrayList<WorkItemStatus>();
			Collection<List<WorkItemStatus>> values = map.values();
			for (List<WorkItemStatus> value : values) {
				allValues.addAll(value);
			}
			return allValues;
		}
		return null;
	}

	public List<HyperlinkRole> getHyperlinkRoles(String projectId, String workItemType) {
		Map<String,List<HyperlinkRole>> map = hyperlinkRoles.get(projectId);
		if (map!=null) {
			if (workItemType!=null) {
				return map.get(workItemType);
			}
			List<HyperlinkRole> allValues = new ArrayList<HyperlinkRole>();
			Collection<List<HyperlinkRole>> values = map.values();
			for (List<HyperlinkRole> value : values) {
				allValues.addAll(value);
			}
			return allValues;
		}
		return null;
	}

	public List<WorkRecordType> getWorkRecordTypes(String projectId, String workItemType) {
		Map<String,List<WorkRecordType>> map = workRecordTypes.get(projectId);
		if (map!=null) {
			if (workItemType!=null) {
				return map.get(workItemType);
			}
			List<WorkRecordType> allValues = new ArrayList<WorkRecordType>();
			Collection<List<WorkRecordType>> values = map.values();
			for (List<WorkRecordType> value : values) {
				allValues.addAll(value);
			}
			return allValues;
		}
		return null;
	}
	
	public List<CustomFieldType> getCustomFieldTypes(String projectId, String workItemType) {
		// Unlike the getters above, this one never returns null: a missing project or type yields
		// an empty list.
		List<CustomFieldType> customFields = null;
		Map<String,List<CustomFieldType>> map = customFieldTypes.get(projectId);
		if (map!=null) {
			if (workItemType==null) {
				List<CustomFieldType> allValues = new ArrayList<CustomFieldType>();
				Collection<List<CustomFieldType>> values = map.values();
				for (List<CustomFieldType> value : values) {
					allValues.addAll(value);
				}
				customFields = allValues;
			}
			else {
				customFields = map.get(workItemType);
			}
		}
		if (customFields==null) {
			return Collections.emptyList();
		}
		return customFields;
	}
	
	public List<EnumOption> getCustomFieldEnumOptions(String projectId, String workItemType, String customFieldId) {
		List<EnumOption> customFieldOptions = null;
		Map<String,List<EnumOption>> map = customFieldEnumOptions.get(projectId);
		if (map!=null) {
			// With a null type, customFieldId is ignored and the options of every field of every
			// type in the project are merged.
			if (workItemType==null) {
				List<EnumOption> allValues = new ArrayList<EnumOption>();
				Collection<List<EnumOption>> values = map.values();
				for (List<EnumOption> value : values) {
					allValues.addAll(value);
				}
				customFieldOptions = allValues;
			}
			else {
				// The key must be built exactly as in setCustomFieldEnumOptions, or the lookup
				// misses and an empty list is returned.
				customFieldOptions = map.get(workItemType+KEY_SEPARATOR+customFieldId);
			}
		}
		if (customFieldOptions==null) {
			return Collections.emptyList();
		}
		return customFieldOptions;
	}
	
	public List<EnumOption> getRelationRoles(String projectId) {
		return relationRoles.get(projectId);
	}
	
	/**
	 * Returns a fixed list of priorities, the same for every project.
	 */
	public List<Priority> getPriorities(String projectId) {
		// projectId is not used. A new list is built on each call, so callers may change it, and
		// the five values run from highest (90) to lowest (10).
		ArrayList<Priority> priorities = new ArrayList<Priority>();
		priorities.add(new Priority(90.0f));
		priorities.add(new Priority(70.0f));
		priorities.add(new Priority(50.0f));
		priorities.add(new Priority(30.0f));
		priorities.add(new Priority(10.0f));
		return priorities;
	}

	public void markInitialized() {
		initialized = true;
	}

	public boolean isInitialized() {
		// Both conditions are needed: markInitialized while projects is still the empty starting
		// array returns false, and so does a filled project list without markInitialized.
		return (this.initialized && this.projects!=null && this.projects.length>0);
	}
}
