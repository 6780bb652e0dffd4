/*
 * Builds and refreshes a repository configuration in two layers: a bare layer of server version,
 * project areas and known contributors, and per-project-area schemas holding categories, valid
 * contributors, deliverables, iterations, work item types and attribute options.
 * fetchBareConfiguration notes which areas already have a schema, builds a fresh configuration,
 * refetches schemas only for those areas, and copies the result into the shared config through
 * applyFrom. getOrFetchProjectAreaDetails loads on demand: it ensures login, builds the bare layer
 * if it is absent, and fetches a schema only when none is stored. Attributes are cached in the
 * shared config by item id.
 */
package com.selvovo.internal.ibm.rtc.sdk.core.config;

import com.ibm.team.process.client.IProcessClientService;
import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.RepositoryUtil;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.model.CategoryAttributeType;
import com.ibm.team.workitem.common.internal.model.ContributorAttributeType;
import com.ibm.team.workitem.common.internal.model.DeliverableAttributeType;
import com.ibm.team.workitem.common.internal.model.EnumerationAttributeType;
import com.ibm.team.workitem.common.internal.model.IterationAttributeType;
import com.ibm.team.workitem.common.internal.model.TypeAttributeType;
import com.ibm.team.workitem.common.internal.util.CategoriesHelper;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.selvovo.commons.core.util.TasktopStatusHandler;
import com.selvovo.internal.ibm.rtc.sdk.core.IRtcCoreConstants;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcAttribute;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcClient;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcCorePlugin;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.osgi.util.NLS;

/**
 * A handler for a single repository configuration that handles fetching and caching its configuration.
 * 
 */
public class RtcSdkRepositoryConfigurationHandler {

	/**
	 * Shared configuration this handler fills; the refresh path replaces its contents in one
	 * applyFrom call, while the on-demand path and the attribute cache write into it directly.
	 */
	private final RtcSdkRepositoryConfiguration config;
	private final TaskRepository repository;

	public RtcSdkRepositoryConfigurationHandler(TaskRepository repository, RtcSdkRepositoryConfiguration config) {
		this.repository = repository;
		this.config = config;
	}

	/**
	 * Refreshes the whole configuration but keeps the lazy loading intact: only areas that had a
	 * schema before get one again. Example: known areas A, B and C, with only B holding a schema,
	 * gives a set containing B, so the refresh refetches B's schema and leaves A and C bare. If
	 * the server no longer returns B, its schema is not refetched.
	 */
	public void fetchBareConfiguration(IProgressMonitor monitor) throws CoreException {
		monitor.beginTask(Messages.RtcSdkRepositoryConfigurationHandlerFetching_repository_configuration, 180);

		// Login comes first so every later server call in the refresh runs with a session.
		getRtcClient().ensureLoggedIn(Policy.subMonitorFor(monitor, 10));
		monitor.worked(10);

		// Remember which projects already have details so they get refreshed as well
		Set<UUID> projectsWithDetails = new HashSet<UUID>();
		// An area counts as detailed only when a non-null schema is stored for it.
		for (UUID project : config.getProjectAreas()) {
			if (config.getSchemaForProjectArea(project) != null) {
				projectsWithDetails.add(project);
			}
		}
		fetchNewConfiguration(monitor, projectsWithDetails);
		monitor.done();
	}

	/**
	 * Everything is built into a separate object, so if any fetch throws, the exception leaves
	 * before applyFrom and the shared config keeps its previous contents.
	 */
	private void fetchNewConfiguration(IProgressMonitor monitor, Set<UUID> projectsWithDetails) throws CoreException {
		monitor.beginTask(Messages.RtcSdkRepositoryConfigurationHandler_retrieving_projects, 3);
		RtcSdkRepositoryConfiguration newConfig = new RtcSdkRepositoryConfiguration();
		newConfig.setVersion(fetchVersion(Policy.subMonitorFor(monitor, 10)));

		List<IProjectArea> projectAreas = fetchProjectAreas(Policy.subMonitorFor(monitor, 1));
		for (IProjectArea area : projectAreas) {
			newConfig.putProjectArea(area);
		}

		// The unassigned contributor is registered in the contributor set along with the project
		// area members fetched later; if the server has no such user, nothing is added.
		addUnassignedUser(newConfig, Policy.subMonitorFor(monitor, 1));
		// The bare flag is set on the new configuration before any schema work, because schema
		// fetching is optional per area.
		newConfig.setHasBareConfig();

		IProgressMonitor subMonitor = Policy.subMonitorFor(monitor, 1);
		subMonitor.beginTask(Messages.RtcSdkRepositoryConfigurationHandler_FetchingProjectDetails,
				projectAreas.size());

		// refresh project details.
		for (IProjectArea area : projectAreas) {
			// Areas are matched by item UUID; an area without earlier details still advances the
			// sub-monitor by one so its total of projectAreas.size() completes.
			if (projectsWithDetails.contains(area.getItemId())) {
				fetchProjectDetails(newConfig, area.getItemId(), Policy.subMonitorFor(subMonitor, 1));
			} else {
				subMonitor.worked(1);
			}
		}

		// Reached only after all fetches succeed, so the shared config changes in a single step.
		config.applyFrom(newConfig);
	}

	/**
	 * Returns the schema for one area, fetching the bare configuration and then the schema only
	 * when missing. A null id fails at once with an internal-error status before any server call.
	 */
	public RtcSdkProjectAreaSchema getOrFetchProjectAreaDetails(UUID projectAreaId, IProgressMonitor monitor)
			throws CoreException {
		if (projectAreaId == null) {
			throw new CoreException(new RepositoryStatus(repository, IStatus.ERROR, RtcCorePlugin.PLUGIN_ID,
					RepositoryStatus.ERROR_INTERNAL,
					Messages.RtcSdkRepositoryConfigurationHandler_no_project_area_id_given_found));
		}

		getRtcClient().ensureLoggedIn(Policy.subMonitorFor(monitor, 10));
		if (!config.hasBareConfig()) {
			fetchBareConfiguration(monitor);
		}

		// Checked after the bare refresh, since that refresh may already have refetched this
		// area's schema if one was stored before.
		if (config.getSchemaForProjectArea(projectAreaId) == null) {
			fetchProjectDetails(config, projectAreaId, monitor);
		}
		return config.getSchemaForProjectArea(projectAreaId);
	}

	/**
	 * Works on the config passed in, not the field: the new configuration during a refresh, or the
	 * shared one when called from getOrFetchProjectAreaDetails.
	 */
	private void fetchProjectDetails(RtcSdkRepositoryConfiguration config, UUID projectAreaId, IProgressMonitor monitor)
			throws CoreException {
		monitor.beginTask(Messages.RtcSdkRepositoryConfigurationHandler_retrieving_project_details, 3);
		// Contributors are stored before the schema is fetched. populateValidContributors keeps
		// only members this config already knows as users, so swapping these steps leaves
		// the valid contributor list short.
		List<IContributor> allContributors = fetchAllContributors(projectAreaId, Policy.subMonitorFor(monitor, 1));
		for (IContributor contributor : allContributors) {
			// Archived contributors are never registered, so they cannot become valid contributors
			// in the schema.
			if (!contributor.isArchived()) {
				config.putContributor(contributor);
			}
		}
		config.putProjectAreaSchema(projectAreaId, fetchSchema(config, projectAreaId, Policy.subMonitorFor(monitor, 1)));
	}

	/**
	 * The order of the populate steps matters: attribute options come after categories, members,
	 * deliverables, iterations and types because findAttributeOptions hands back those very schema
	 * maps, and custom attributes come last because RtcAttribute.createAttribute receives the
	 * filled schema. The project area is fetched once and shared by every step.
	 */
	private RtcSdkProjectAreaSchema fetchSchema(RtcSdkRepositoryConfiguration config, UUID projectAreaId,
			IProgressMonitor monitor) throws CoreException {
		RtcSdkProjectAreaSchema schema = new RtcSdkProjectAreaSchema();
		IProjectAreaHandle areaHandle = getProjectAreaHandle(projectAreaId);

		try {
			IProjectArea projectArea = fetchProjectArea(areaHandle, monitor);
			List<IWorkItemType> workItemTypes = fetchWorkItemTypes(projectArea, monitor);

			populateCategories(monitor, schema, areaHandle);
			populateValidContributors(config, schema, projectArea, monitor);
			populateDeliverables(schema, projectArea, monitor);
			populateIterations(schema, projectArea, monitor);
			populateTypes(schema, workItemTypes);
			populateAttributeOptions(schema, projectArea, monitor);
			populateCustomAttributes(schema, workItemTypes, monitor);

			return schema;
		} catch (TeamRepositoryException e) {
			// Every server failure in schema building surfaces as a CoreException carrying the
			// original message.
			throw asCoreException(e);
		}
	}

	private void populateTypes(RtcSdkProjectAreaSchema schema, List<IWorkItemType> workItemTypes)
			throws TeamRepositoryException {
		for (IWorkItemType type : workItemTypes) {
			schema.putWorkitemType(type);
		}
	}

	protected List<IWorkItemType> fetchWorkItemTypes(IProjectArea projectArea, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return getWorkItemClient().findWorkItemTypes(projectArea, monitor);
	}

	private void populateIterations(RtcSdkProjectAreaSchema schema, IProjectArea projectArea, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// A null list from fetchIterations is treated as no iterations.
		List<IIteration> iterations = fetchIterations(projectArea, monitor);
		if (iterations != null) {
			for (IIteration iteration : iterations) {
				schema.putIteration(iteration);
			}
		}
	}

	/**
	 * Resolves the area's development lines, gathers their top-level iteration handles, and then
	 * walks down through child iterations.
	 */
	protected List<IIteration> fetchIterations(IProjectArea projectArea, IProgressMonitor monitor)
			throws TeamRepositoryException {
		IAuditableCommon auditableCommon = getWorkItemClient().getAuditableCommon();
		List<IIterationHandle> iterationHandles = new ArrayList<IIterationHandle>();
		List<IDevelopmentLine> developmentLines = auditableCommon.resolveAuditables(
				Arrays.asList(projectArea.getDevelopmentLines()), ItemProfile.DEVELOPMENT_LINE_DEFAULT, monitor);
		for (IDevelopmentLine line : developmentLines) {
			for (IIterationHandle iterationHandle : line.getIterations()) {
				iterationHandles.add(iterationHandle);
			}
		}
		return getAllIterationsRecursively(iterationHandles, monitor);
	}

	/**
	 * Resolves one level per call and then recurses into each iteration's children, so parents
	 * come before their descendants. Example: top-level I1 (children I1a, I1b) and I2 yields [I1,
	 * I2, I1a, I1b]. An empty handle list ends the recursion without a server call.
	 */
	private List<IIteration> getAllIterationsRecursively(List<IIterationHandle> iterationHandles,
			IProgressMonitor monitor) throws TeamRepositoryException {
		if (iterationHandles.isEmpty()) {
			return Collections.emptyList();
		}
		List<IIteration> allIterations = new ArrayList<IIteration>();
		IAuditableCommon auditableCommon = getWorkItemClient().getAuditableCommon();

		List<IIteration> iterations = auditableCommon.resolveAuditables(iterationHandles,
				ItemProfile.ITERATION_DEFAULT, monitor);
		allIterations.addAll(iterations);

		for (IIteration iteration : iterations) {
			List<IIterationHandle> childIterations = Arrays.asList(iteration.getChildren());
			allIterations.addAll(getAllIterationsRecursively(childIterations, monitor));
		}
		return allIterations;
	}

	private void populateDeliverables(RtcSdkProjectAreaSchema schema, IProjectArea projectArea, IProgressMonitor monitor)
			throws TeamRepositoryException {
		List<IDeliverable> deliverableList = fetchDeliverables(projectArea, monitor);

		for (IDeliverable deliverable : deliverableList) {
			schema.putDeliverable(deliverable);
		}
	}

	protected List<IDeliverable> fetchDeliverables(IProjectArea projectArea, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return getWorkItemClient().findDeliverablesByProjectArea(projectArea, false,
				IDeliverable.SMALL_PROFILE, monitor);
	}

	/**
	 * Populate a {@link RtcSdkProjectAreaSchema} with selectable options for attributes on WorkItems
	 */
	public void populateAttributeOptions(RtcSdkProjectAreaSchema schema, IProjectArea projectArea,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// Picks an option source for each attribute: enumeration-like types get their literals
		// resolved from the server, reference types reuse the schema's own maps, and any other
		// type yields an empty map and gets no entry. The string multi-select pass then runs last
		// and can replace options set here.
		List<IAttribute> fetchedAttributes = fetchAttributes(projectArea, monitor);

		for (IAttribute attribute : fetchedAttributes) {
			String attributeId = attribute.getIdentifier();
			AttributeType type = AttributeTypes.getAttributeType(attribute.getAttributeType());
			Map<String, String> attributeOptions;
			// Besides the instanceof test, a type whose class simple name equals the configured
			// constant is also treated as an enumeration.
			if (type instanceof EnumerationAttributeType
					|| type.getClass().getSimpleName().equals(IRtcCoreConstants.ENUM_LIST_ATTR_TYPE_CLASSNAME)) {
				attributeOptions = fetchEnumerationOptions(attribute, monitor);
			} else {
				attributeOptions = findAttributeOptions(type, schema);
			}
			// Attributes with no options are skipped, so the schema holds entries only for
			// selectable attributes.
			if (!attributeOptions.isEmpty()) {
				schema.putAttributeOptions(attributeId, attributeOptions);
			}
		}
		populateStringMultiSelectAttributes(projectArea, fetchedAttributes, schema, monitor);
	}

	/**
	 * For each work item type, resolves its custom attribute handles through the attribute cache
	 * and stores the resulting set under the type's identifier. Attributes whose RtcAttribute has
	 * a null type are dropped, and equal RtcAttributes collapse in the set.
	 */
	public void populateCustomAttributes(RtcSdkProjectAreaSchema schema, List<IWorkItemType> workItemTypes,
			IProgressMonitor monitor) throws TeamRepositoryException {
		for (IWorkItemType type : workItemTypes) {
			List<IAttributeHandle> customAttributeHandles = type.getCustomAttributes();
			Set<RtcAttribute> customAttributes = new HashSet<RtcAttribute>();
			for (IAttributeHandle handle : customAttributeHandles) {
				IAttribute attribute = getOrFetchAttribute(handle, monitor);
				RtcAttribute rtcAttribute = RtcAttribute.createAttribute(attribute, schema);
				if (rtcAttribute.getType() != null) {
					customAttributes.add(rtcAttribute);
				}
			}
			schema.setCustomAttributes(type.getIdentifier(), customAttributes);
		}
	}

	protected void populateStringMultiSelectAttributes(IProjectArea projectArea, List<IAttribute> allAttributes,
			RtcSdkProjectAreaSchema schema, IProgressMonitor monitor) throws TeamRepositoryException {
		// Each attribute the finder reports gets its options overwritten with the finder's
		// resolved enumeration and is also recorded as a string multi-select attribute.
		StringMultiSelectAttributeFinder finder = new StringMultiSelectAttributeFinder(getRtcClient(), projectArea,
				allAttributes);
		Set<IAttribute> stringMultiSelectAttributes = finder.findStringMultiSelectAttributes(monitor);
		for (IAttribute attribute : stringMultiSelectAttributes) {
			Map<String, String> options = convertEnumeration(finder.resolveEnumeration(attribute, monitor));
			schema.putAttributeOptions(attribute.getIdentifier(), options);
			schema.putStringMultiSelectAttribute(attribute);
		}
	}

	public List<IAttribute> fetchAttributes(IProjectArea projectArea, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return getWorkItemClient().findAttributes(projectArea, monitor);
	}

	/**
	 * Maps a reference attribute type to the schema map of matching values; this is correct only
	 * once those maps are filled. Unlisted types get an empty map, which the caller skips.
	 */
	private Map<String, String> findAttributeOptions(AttributeType type, RtcSdkProjectAreaSchema schema) {
		if (type instanceof CategoryAttributeType) {
			return schema.getCategories();
		} else if (type instanceof ContributorAttributeType) {
			return schema.getProjectMembers();
		} else if (type instanceof DeliverableAttributeType) {
			return schema.getDeliverables();
		} else if (type instanceof IterationAttributeType) {
			return schema.getIterations();
		} else if (type instanceof TypeAttributeType) {
			return schema.getWorkitemTypes();
		}
		return Collections.emptyMap();
	}

	protected Map<String, String> fetchEnumerationOptions(IAttribute curAttrib, IProgressMonitor monitor)
			throws TeamRepositoryException {
		IEnumeration<? extends ILiteral> enumeration = getWorkItemClient().resolveEnumeration(curAttrib, monitor);
		return convertEnumeration(enumeration);
	}

	/**
	 * Keys are literal string identifiers and values are display names; if two literals share an
	 * identifier, the later one wins.
	 */
	private Map<String, String> convertEnumeration(IEnumeration<? extends ILiteral> enumeration)
			throws TeamRepositoryException {
		Map<String, String> enumerationOptionsMap = new HashMap<String, String>();
		for (ILiteral enumLiteral : enumeration.getEnumerationLiterals()) {
			enumerationOptionsMap.put(enumLiteral.getIdentifier2().getStringIdentifier(), enumLiteral.getName());
		}
		return enumerationOptionsMap;
	}

	/**
	 * Only members that the config already maps to a user become valid contributors, keyed by user
	 * id, so a member listed in both the project and a team area just writes the same entry again.
	 */
	private void populateValidContributors(RtcSdkRepositoryConfiguration config, RtcSdkProjectAreaSchema schema,
			IProjectArea projectArea,
			IProgressMonitor monitor) {
		for (IContributorHandle member : getAllMembers(projectArea, monitor)) {
			UUID memberUuid = member.getItemId();
			if (config.hasUserForContributor(memberUuid)) {
				String userId = config.getUserIdForContributor(memberUuid);
				String userName = config.getUserNameForContributor(memberUuid);
				schema.putValidContributor(userId, userName);
			}
		}
	}

	protected IProjectArea fetchProjectArea(IProjectAreaHandle areaHandle, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return (IProjectArea) fetchItem(areaHandle, monitor);
	}

	/**
	 * Each category is stored under its full hierarchical name, which costs one resolve call per
	 * category, tracked as one unit each on the sub-monitor.
	 */
	protected void populateCategories(IProgressMonitor monitor, RtcSdkProjectAreaSchema schema,
			IProjectAreaHandle areaHandle) throws TeamRepositoryException {
		monitor.beginTask(Messages.RtcSdkRepositoryConfigurationHandler_fetching_categories, 2);
		List<ICategory> categories = fetchCategories(areaHandle, Policy.subMonitorFor(monitor, 1));
		IProgressMonitor subMonitor = Policy.subMonitorFor(monitor, 1);
		subMonitor.beginTask(Messages.RtcSdkRepositoryConfigurationHandler_fetching_category_path_names,
				categories.size());
		for (ICategory category : categories) {
			schema.putCategory(category.getItemId(), getHierarchicalName(category, Policy.subMonitorFor(subMonitor, 1)));
		}
	}

	protected String getHierarchicalName(ICategory category, IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkItemClient workItemClient = getWorkItemClient();
		return workItemClient.resolveHierarchicalName(category, monitor);
	}

	protected IProjectAreaHandle getProjectAreaHandle(UUID projectAreaId) throws CoreException {
		IAuditableCommon auditableCommon = getWorkItemClient().getAuditableCommon();
		return (IProjectAreaHandle) auditableCommon.createAuditableHandle(IProjectArea.ITEM_TYPE, projectAreaId, null);
	}

	protected List<ICategory> fetchCategories(IProjectAreaHandle area, IProgressMonitor monitor)
			throws TeamRepositoryException {
		monitor.beginTask(Messages.RtcSdkRepositoryConfigurationHandler_fetching_categories, 2);
		IWorkItemClient workItemClient = getWorkItemClient();
		IAuditableCommon auditableCommon = workItemClient.getAuditableCommon();
		IItemManager itemManager = getTeamRepository().itemManager();

		List<ICategoryHandle> categoryHandles = CategoriesHelper.findExistingCategories(auditableCommon, area,
				Policy.subMonitorFor(monitor, 1));
		List<?> items = itemManager.fetchCompleteItems(categoryHandles, 1,
				Policy.subMonitorFor(monitor, 1));
		return RtcUtil.cast(items, ICategory.class);
	}

	/**
	 * First resolves the area by id, then collects its members; each half gets one unit of the
	 * two-unit task.
	 */
	protected List<IContributor> fetchAllContributors(UUID projectAreaId, IProgressMonitor monitor)
			throws CoreException {
		monitor.beginTask(Messages.RtcSdkRepositoryConfigurationHandler_retrieving_project_details, 2);
		IProjectArea projectArea = fetchProjectArea(projectAreaId, Policy.subMonitorFor(monitor, 1));
		return fetchAllContributors(projectArea, Policy.subMonitorFor(monitor, 1));
	}

	protected List<IContributor> fetchAllContributors(IProjectArea area, IProgressMonitor monitor)
			throws CoreException {
		try {
			// The member list can hold the same contributor twice, from the project area and from
			// a team area; it is passed to the fetch as is.
			List<?> items = getTeamRepository().itemManager().fetchCompleteItems(getAllMembers(area, monitor),
					1, monitor);
			return RtcUtil.cast(items, IContributor.class);
		} catch (TeamRepositoryException e) {
			throw asCoreException(e);
		}
	}

	/**
	 * Project area members come first, then team area members. A failure fetching team areas is
	 * logged as a warning instead of thrown, so callers still get the project-level members.
	 */
	protected List<IContributorHandle> getAllMembers(IProjectArea projectArea, IProgressMonitor monitor) {
		List<IContributorHandle> members = new ArrayList<IContributorHandle>();
		members.addAll(Arrays.asList(projectArea.getMembers()));
		try {
			members.addAll(getTeamAreaMembers(projectArea, monitor));
		} catch (TeamRepositoryException e) {
			TasktopStatusHandler.logOnce(new Status(IStatus.WARNING, RtcCorePlugin.PLUGIN_ID,
					7, NLS.bind(
							Messages.RtcSdkRepositoryConfigurationHandler_failed_to_fetch_team_areas,
							projectArea.getName()), e));
		}
		return members;
	}

	private List<IContributorHandle> getTeamAreaMembers(IProjectArea area, IProgressMonitor monitor)
			throws TeamRepositoryException {
		List<IContributorHandle> members = new ArrayList<IContributorHandle>();
		List<?> items = getTeamRepository().itemManager().fetchCompleteItems(
				area.getTeamAreaHierarchy().getTeamAreas(), 1, monitor);
		for (Object teamArea : items) {
			// Only ITeamArea results contribute members; anything else the fetch returns is
			// ignored.
			if (teamArea instanceof ITeamArea) {
				members.addAll(Arrays.asList(((ITeamArea) teamArea).getMembers()));
			}
		}
		return members;
	}

	/**
	 * Server errors here abort the refresh, while a missing unassigned user is simply skipped.
	 */
	private void addUnassignedUser(RtcSdkRepositoryConfiguration config, IProgressMonitor monitor) throws CoreException {
		try {
			IContributor unassigned = getTeamRepository().contributorManager().fetchContributorByUserId(
					IRtcCoreConstants.CONTRIBUTOR_UNASSIGNED, monitor);
			if (unassigned != null) {
				config.putContributor(unassigned);
			}
		} catch (TeamRepositoryException e) {
			throw asCoreException(e);
		}
	}

	protected List<IProjectArea> fetchProjectAreas(IProgressMonitor monitor) throws CoreException {
		// The repository settings decide between every visible project area and only those where
		// the repository user is a member.
		if (RtcUtil.onlyFetchProjectsAsMember(repository)) {
			return fetchProjectAreasAsMember(monitor);
		}
		return fetchAllProjectAreas(monitor);
	}

	private List<IProjectArea> fetchAllProjectAreas(IProgressMonitor monitor) throws CoreException {
		try {
			List<?> projects = getProcessItemService().findAllProjectAreas(IProcessClientService.ALL_PROPERTIES,
					monitor);
			return RtcUtil.cast(projects, IProjectArea.class);
		} catch (TeamRepositoryException e) {
			throw asCoreException(e);
		}
	}

	/**
	 * Looks up the repository's user name as a contributor, then finds the process areas for that
	 * contributor; failures are reported with a message about membership rather than the raw
	 * server message.
	 */
	private List<IProjectArea> fetchProjectAreasAsMember(IProgressMonitor monitor) throws CoreException {
		try {
			IContributor contributor = getTeamRepository().contributorManager().fetchContributorByUserId(
					repository.getUserName(), monitor);

			List<?> projects = getProcessItemService().findProcessAreas(contributor, null,
					IProcessClientService.ALL_PROPERTIES, monitor);
			return RtcUtil.cast(projects, IProjectArea.class);
		} catch (TeamRepositoryException e) {
			throw RtcUtil.asCoreException(
					Messages.RtcSdkRepositoryConfigurationHandler_Problem_fetching_projects_Ensure_that_user_is_a_member,
					e);
		}
	}

	protected IProjectArea fetchProjectArea(UUID projectAreaId, IProgressMonitor monitor) throws CoreException {
		try {
			IItem projectArea = getTeamRepository().itemManager().fetchCompleteItem(getProjectAreaHandle(projectAreaId),
					1, monitor);
			// A fetched item that is not a project area becomes a CoreException naming the
			// requested UUID.
			if (!(projectArea instanceof IProjectArea)) {
				throw RtcUtil.asCoreException(
						NLS.bind(
								Messages.RtcSdkRepositoryConfigurationHandler_could_not_find_details_for_project_0,
								projectAreaId.getUuidValue()), null);
			}
			return (IProjectArea) projectArea;
		} catch (TeamRepositoryException e) {
			throw asCoreException(e);
		}
	}

	/**
	 * Keeps the server exception as the cause and reuses its message.
	 */
	private CoreException asCoreException(Exception e) {
		return RtcUtil.asCoreException(e.getMessage(), e);
	}

	protected IProcessItemService getProcessItemService() {
		return (IProcessItemService) getTeamRepository().getClientLibrary(IProcessItemService.class);
	}

	private IWorkItemClient getWorkItemClient() {
		return (IWorkItemClient) getTeamRepository().getClientLibrary(IWorkItemClient.class);
	}

	private ITeamRepository getTeamRepository() {
		return getRtcClient().getTeamRepository();
	}

	private String fetchVersion(IProgressMonitor monitor) throws CoreException {
		try {
			return RepositoryUtil.getRepositoryVersion(getTeamRepository(), monitor);
		} catch (TeamRepositoryException e) {
			throw RtcUtil.asCoreException(
					Messages.RtcSdkRepositoryConfigurationHandler_failed_to_retrieve_version_number, e);
		}
	}

	protected RtcClient getRtcClient() {
		// The client is looked up from the connector for this repository on each call; every
		// server call in this handler goes through it.
		return RtcCorePlugin.getConnector().getClient(repository);
	}

	/**
	 * Checks the attribute cache in the handler's own config field by item id, and on a miss
	 * fetches the attribute and stores it there, whichever config a schema is being built for.
	 */
	public IAttribute getOrFetchAttribute(IAttributeHandle attributeHandle, IProgressMonitor monitor)
			throws TeamRepositoryException {
		IAttribute attribute = config.getAttribute(attributeHandle.getItemId());
		if (attribute == null) {
			attribute = fetchAttribute(attributeHandle, monitor);
			config.putAttribute(attribute);
		}
		return attribute;
	}

	protected IAttribute fetchAttribute(IAttributeHandle attributeHandle, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return (IAttribute) fetchItem(attributeHandle, monitor);
	}

	/**
	 * Shared full-item fetch used for both project areas and attributes.
	 */
	private IItem fetchItem(IItemHandle itemHandle, IProgressMonitor monitor) throws TeamRepositoryException {
		return getTeamRepository().itemManager().fetchCompleteItem(itemHandle, 1,
				monitor);
	}
}
