/*
 * Holds the repository-wide cache: project area names and schemas by UUID, cached contributors by
 * UUID, the server version string, a bare-configuration flag and a transient attribute cache. Most
 * public methods lock the instance, but getUsersById and the unassigned-contributor helpers do not
 * lock it themselves. Lookups by user id scan the contributor map linearly, while lookups by UUID
 * read it directly. applyFrom replaces the content with another instance's, and readObject
 * rebuilds the attribute cache, which is neither serialized nor copied.
 */
package com.selvovo.internal.ibm.rtc.sdk.core.config;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.IAttribute;
import com.selvovo.commons.core.util.TasktopStatusHandler;
import com.selvovo.internal.ibm.rtc.sdk.core.IRtcCoreConstants;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcAttribute;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcCoreAttributes;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.osgi.util.NLS;

public class RtcSdkRepositoryConfiguration implements Serializable {

	private static final long serialVersionUID = -611830638284679678L;

	private final Map<UUID, String> projectAreaUUIDtoName = new HashMap<UUID, String>();

	private final Map<UUID, RtcSdkProjectAreaSchema> projectAreaUUIDtoSchema = new HashMap<UUID, RtcSdkProjectAreaSchema>();

	private final Map<UUID, CachedRtcPerson> usersById = new HashMap<UUID, CachedRtcPerson>();

	private String version;

	/**
	 * Transient, so it is not written on serialization; readObject assigns a new empty map, since
	 * deserialization would otherwise leave the field null.
	 */
	private transient Map<UUID, IAttribute> attributeCache = new ConcurrentHashMap<UUID, IAttribute>();

	/**
	 * Set by setHasBareConfig, cleared by resetConfiguration and copied by applyFrom.
	 */
	private boolean hasConfig;

	public synchronized Set<UUID> getProjectAreas() {
		return Collections.unmodifiableSet(projectAreaUUIDtoName.keySet());
	}

	public synchronized String getProjectAreaName(UUID projectAreaUuid) {
		return projectAreaUUIDtoName.get(projectAreaUuid);
	}

	/**
	 * Linear scan that returns the first area whose name equals the given one exactly; if two
	 * areas share a name, HashMap order decides which. Null when none matches.
	 */
	public synchronized UUID getProjectAreaByName(String name) {
		for (Map.Entry<UUID, String> area : projectAreaUUIDtoName.entrySet()) {
			if (area.getValue().equals(name)) {
				return area.getKey();
			}
		}
		return null;
	}

	/**
	 * Finds the cached person by exact, case-sensitive user id and rebuilds the UUID from the
	 * stored string; null when no user matches.
	 */
	public synchronized UUID getContributor(String userId) throws CoreException{
		CachedRtcPerson person = getCachedRtcPersonContributor(userId);
		if (person != null){
			return UUID.valueOf(person.getUuidValue());
		}
		else{
			return null;
		}
		
	}
	private synchronized CachedRtcPerson getCachedRtcPersonContributor(String userId) throws CoreException {
		// Linear scan over all cached users; if two share an id, whichever HashMap iteration
		// reaches first is returned.
		for (Map.Entry<UUID, CachedRtcPerson> person : usersById.entrySet()) {
			if (person.getValue().getUserId().equals(userId)) {
				return person.getValue();
			}
		}
		return null;
	}
	
	public synchronized String getUserIdForContributor(UUID uniqueUserId) {
		CachedRtcPerson person = usersById.get(uniqueUserId);
		if (person == null) {
			// A miss is logged and answered with the localized unknown text rather than null.
			logUserNotFound(uniqueUserId);
			return Messages.RtcSdkRepositoryConfigurationunknown;
		}
		return person.getUserId();
	}

	public synchronized boolean hasUserForContributor(UUID uniqueUserId) {
		CachedRtcPerson person = usersById.get(uniqueUserId);
		if (person != null){
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns the stored spelling of the single user id that matches ignoring case, e.g. "ADMIN"
	 * finds "admin". Returns null if none matches, and throws IllegalStateException if two cached
	 * users differ only in case, such as "admin" and "Admin".
	 */
	public synchronized String getSingleUserIdFromCacheCaseInsensitive(String userId){
		String match = null;
		for (CachedRtcPerson cachedUser : usersById.values()) {
			if (cachedUser.getUserId().equalsIgnoreCase(userId)) {
				if (match == null) {
					match = cachedUser.getUserId(); // Match first loop
				} else {
					// Match second occurrence
					throw new IllegalStateException(NLS.bind(Messages.RtcSdkRepositoryConfiguration_Multiple_users_matching_0_caseinsensitive_found,
									userId));
				}
			}
		}
		return match;
	}

	private void logUserNotFound(UUID uniqueUserId) {
		// The CoreException is built only so its status can be logged; it is never thrown. A null
		// UUID is shown as an empty id.
		CoreException exception = RtcUtil.asCoreException(NLS.bind(
				Messages.RtcSdkRepositoryConfiguration_could_not_find_user_with_id_0,
				(uniqueUserId == null ? "" : uniqueUserId.getUuidValue())), new IllegalArgumentException());
		TasktopStatusHandler.log(exception.getStatus());
	}

	public boolean isUnassignedContributor(UUID uniqueUserId) {
		// An unknown UUID is logged by getUserIdForContributor and then compared using the unknown
		// text instead of an id.
		return getUserIdForContributor(uniqueUserId).equalsIgnoreCase(IRtcCoreConstants.CONTRIBUTOR_UNASSIGNED);
	}

	public UUID getUnassignedContributorId() throws CoreException {
		// Null when the unassigned user has not been cached through putContributor.
		return getContributor(IRtcCoreConstants.CONTRIBUTOR_UNASSIGNED);
	}

	public synchronized String getUserNameForContributor(UUID userUniqueId) {
		CachedRtcPerson person = usersById.get(userUniqueId);
		if (person == null) {
			logUserNotFound(userUniqueId);
			return Messages.RtcSdkRepositoryConfigurationunknown;
		}
		return person.getUserName();
	}

	public synchronized void putContributor(IContributor contributor) {
		// Keyed by the contributor's item UUID, so putting the same contributor again replaces its
		// snapshot.
		usersById.put(contributor.getItemId(), CachedRtcPerson.fromContributor(contributor));
	}

	public synchronized Map<String, String> getOptionsForAttribute(TaskAttribute attribute) {
		// The project area attribute takes its options from the repository-wide area list; every
		// other attribute needs the chosen area's schema.
		if (attribute.getId().equals(RtcCoreAttributes.PROJECT_AREA.getRtcKey())) {
			return getProjectAreaOptions();
		}
		RtcSdkProjectAreaSchema schema = getProjectSchema(attribute);
		if (schema == null) {
			return Collections.emptyMap();
		}
		// Translates the Mylyn attribute id to the core key the schema stores options under. The
		// schema returns null for an attribute without options, and that null is passed on.
		String mappedAttributeId = RtcAttribute.getCoreRtcKeyForMylynKey(attribute.getId());
		return schema.getAttributeOptions(mappedAttributeId);
	}

	private RtcSdkProjectAreaSchema getProjectSchema(TaskAttribute attribute) {
		TaskAttribute root = attribute.getTaskData().getRoot();
		TaskAttribute projectAreaAttribute = root.getAttribute(RtcCoreAttributes.PROJECT_AREA.getRtcKey());
		RtcSdkProjectAreaSchema schema;
		if (projectAreaAttribute != null && projectAreaAttribute.getValue().length() > 0) {
			// The project area attribute's value is taken as the area's UUID string. An empty value
			// (no area chosen yet) has no schema.
			schema = getSchemaForProjectArea(UUID.valueOf(projectAreaAttribute.getValue()));
		} else {
			schema = null;
		}
		return schema;
	}

	/**
	 * Fresh copy keyed by UUID string, with no unassigned entry.
	 */
	protected synchronized Map<String, String> getProjectAreaOptions() {
		Map<String, String> options = new HashMap<String, String>();
		for (Map.Entry<UUID, String> areaEntry : projectAreaUUIDtoName.entrySet()) {
			options.put(areaEntry.getKey().getUuidValue(), areaEntry.getValue());
		}
		return Collections.unmodifiableMap(options);
	}

	public synchronized void putProjectArea(IProjectArea area) {
		putProjectArea(area.getItemId(), area.getName());
	}

	private synchronized void putProjectArea(UUID projectAreaId, String projectAreaName) {
		projectAreaUUIDtoName.put(projectAreaId, projectAreaName);
	}

	public synchronized void setHasBareConfig() {
		hasConfig = true;
	}

	public synchronized boolean hasBareConfig() {
		return hasConfig;
	}

	public synchronized RtcSdkProjectAreaSchema getSchemaForProjectArea(UUID projectAreaUuid) {
		return projectAreaUUIDtoSchema.get(projectAreaUuid);
	}

	public synchronized void putProjectAreaSchema(UUID projectAreaUuid, RtcSdkProjectAreaSchema schema) {
		projectAreaUUIDtoSchema.put(projectAreaUuid, schema);
	}

	/**
	 * Clears every cache, including the transient attribute cache; the version string is kept.
	 */
	public synchronized void resetConfiguration() {
		projectAreaUUIDtoName.clear();
		projectAreaUUIDtoSchema.clear();
		usersById.clear();
		hasConfig = false;
		attributeCache.clear();
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		attributeCache = new ConcurrentHashMap<UUID, IAttribute>();
	}

	public synchronized String getFullVersion() {
		return version;
	}

	public synchronized int getMajorVersion() {
		// Takes the number before the first dot: "6.0.2" gives 6, and a null or empty version
		// gives 0. A non-numeric leading part throws NumberFormatException.
		return StringUtils.isEmpty(version) ? 0 : Integer.parseInt(version.split("\\.")[0]); //$NON-NLS-1$
	}

	public synchronized void setVersion(String version) {
		this.version = version;
	}

	public synchronized IAttribute getAttribute(UUID id) {
		return attributeCache.get(id);
	}

	public synchronized void putAttribute(IAttribute attribute) {
		if (attribute == null) {
			// Null is rejected up front because the cache key is read from the attribute itself.
			throw new IllegalArgumentException();
		}
		attributeCache.put(attribute.getItemId(), attribute);
	}

	/**
	 * Resets first, so entries absent from newConfig do not survive, and the attribute cache is
	 * left empty. The maps are copied, but the schema and person objects are shared with newConfig
	 * rather than duplicated.
	 */
	public synchronized void applyFrom(RtcSdkRepositoryConfiguration newConfig) {
		resetConfiguration();
		version = newConfig.version;
		hasConfig = newConfig.hasConfig;
		projectAreaUUIDtoName.putAll(newConfig.projectAreaUUIDtoName);
		projectAreaUUIDtoSchema.putAll(newConfig.projectAreaUUIDtoSchema);
		usersById.putAll(newConfig.usersById);

	}

	/**
	 * @return unmodifiable map
	 */
	public Map<UUID, CachedRtcPerson> getUsersById() {
		// Unlike the other readers this is not synchronized, and the view reflects later puts and
		// resets of the underlying map.
		return Collections.unmodifiableMap(usersById);
	}
}
