/*
 * Caches, for one project area, the choices a task editor needs: categories, members,
 * deliverables, iterations, work item types, per-attribute option maps, custom attributes per type
 * and which attributes are string multi-select. Loaders fill it through the put and set methods,
 * though category and attribute options can only be put from within this package. Most getters
 * return unmodifiable maps keyed by strings, turning UUID keys into their string form. Members,
 * deliverables and iterations also get an extra empty-key unassigned choice.
 */
package com.selvovo.internal.ibm.rtc.sdk.core.config;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.selvovo.internal.ibm.rtc.sdk.core.IRtcCoreConstants;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcAttribute;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RtcSdkProjectAreaSchema implements Serializable {

	private static final long serialVersionUID = -5774238937050627224L;
	
	/**
	 * Keyed by category UUID, valued by the category's name.
	 */
	private final Map<UUID, String> categoriesByName = new HashMap<UUID, String>();
	/** map of userId -> user name */
	private final Map<String, String> projectMembers = new HashMap<String, String>();
	/**
	 * Attribute id to its map of option key to label; the inner maps are stored and returned
	 * exactly as given.
	 */
	private final Map<String, Map<String, String>> attributesWithOptions = new HashMap<String, Map<String, String>>();
	private final Map<UUID, String> deliverables = new HashMap<UUID, String>();
	private final Map<UUID, String> iterations = new HashMap<UUID, String>();
	private final Map<String, String> workitemTypes = new HashMap<String, String>();
	/**
	 * Work item type identifier to that type's custom attributes; types never set have no entry
	 * and read back as an empty set.
	 */
	private final Map<String, Set<RtcAttribute>> customAttributesForItemTypes = new HashMap<String, Set<RtcAttribute>>();
	/**
	 * Holds attribute identifiers, not IAttribute objects, so membership is decided by identifier.
	 */
	private final Set<String> stringMultiSelectAttributes = new HashSet<String>();

	public Map<String, String> getCategories() {
		return asOptionsMap(categoriesByName, false);
	}

	/**
	 * Copies UUID-keyed options into a new map keyed by UUID string. Example: two iterations with
	 * needsUnassigned true yield three entries, the extra one mapping "" to the unassigned label.
	 * Because the copy is fresh, later puts do not show in a map already returned.
	 */
	protected Map<String, String> asOptionsMap(Map<UUID, String> internalOptions, boolean needsUnassigned) {
		Map<String, String> options = new HashMap<String, String>();

		for (Map.Entry<UUID, String> entry : internalOptions.entrySet()) {
			options.put(entry.getKey().getUuidValue(), entry.getValue());
		}

		if (needsUnassigned) {
			options.put("", IRtcCoreConstants.UNASSIGNED_OPTION);
		}

		return Collections.unmodifiableMap(options);
	}

	public Map<String, String> getProjectMembers() {
		// An unassigned option is required
		Map<String, String> projectMemberOptions = new HashMap<String, String>(projectMembers);
		projectMemberOptions.put("", IRtcCoreConstants.UNASSIGNED_OPTION);
		return Collections.unmodifiableMap(projectMemberOptions);
	}

	void putCategory(UUID uuid, String name) {
		categoriesByName.put(uuid, name);
	}

	/**
	 * Putting the same userId again replaces the earlier name.
	 */
	public void putValidContributor(String userId, String userName) {
		projectMembers.put(userId, userName);
	}

	public void setCustomAttributes(String itemType, Set<RtcAttribute> customAttributes) {
		customAttributesForItemTypes.put(itemType, customAttributes);
	}

	/**
	 * 
	 * @param itemType
	 * @return not null
	 */
	public Set<RtcAttribute> getCustomAttributes(String itemType) {
		Set<RtcAttribute> customAttributes = customAttributesForItemTypes.get(itemType);
		if (customAttributes == null) {
			return Collections.emptySet();
		} else {
			// The view wraps the set passed to setCustomAttributes, so later changes to that set
			// show through it.
			return Collections.unmodifiableSet(customAttributes);
		}
	}

	void putAttributeOptions(String attributeId, Map<String, String> options) {
		attributesWithOptions.put(attributeId, options);
	}

	public Map<String, String> getAttributeOptions(String attributeId) {
		// Returns null for an attribute with no options put, and otherwise the stored map itself
		// rather than a copy.
		return attributesWithOptions.get(attributeId);
	}

	public void putDeliverable(IDeliverable iDeliverable) {
		// Keyed by the deliverable's item id, so a deliverable put twice keeps only its latest
		// name.
		deliverables.put(iDeliverable.getItemId(), iDeliverable.getName());
	}

	public Map<String, String> getDeliverables() {
		return asOptionsMap(deliverables, true);
	}

	public void putIteration(IIteration iteration) {
		iterations.put(iteration.getItemId(), iteration.getName());
	}

	public Map<String, String> getIterations() {
		return asOptionsMap(iterations, true);
	}

	public void putWorkitemType(IWorkItemType workItemType) {
		// Keyed by type identifier and valued by display name; unlike the UUID-keyed maps, no
		// unassigned choice is added.
		workitemTypes.put(workItemType.getIdentifier(), workItemType.getDisplayName());
	}

	public Map<String, String> getWorkitemTypes() {
		return Collections.unmodifiableMap(workitemTypes);
	}

	public void putStringMultiSelectAttribute(IAttribute attribute) {
		stringMultiSelectAttributes.add(attribute.getIdentifier());
	}

	/**
	 * Matches by identifier only, so a different IAttribute object with the same identifier also
	 * counts.
	 */
	public boolean isStringMultiSelectAttribute(IAttribute attribute) {
		return stringMultiSelectAttributes.contains(attribute.getIdentifier());
	}
}
