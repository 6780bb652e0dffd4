/*
 * Holds one repository's configuration: projects keyed by name, link type ends, query sets keyed
 * by project GUID, identities keyed by user name or id, the set of duplicated user keys, and the
 * server version. setConfiguration swaps in all collections at once and rebuilds the project
 * options used for task attribute choices. hasRepositoryConfiguration requires projects,
 * associations and users to be loaded, and it gates work item type and query lookups. Every public
 * method synchronizes on the instance. Most lookups return null, 0 or an empty result for unknown
 * input; getInitializationFields throws CoreException and user mapping throws
 * IllegalArgumentException for a duplicate key.
 */
package com.selvovo.internal.microsoft.tfs.core.client.configuration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.Predicate;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.osgi.util.NLS;

/**
 * Represents all the configuration data associated with a repository. Stores projects, work item types and work item
 * fields.
 * 
 */
public class TFSRepositoryConfiguration implements Serializable {

    private static final long serialVersionUID = 837535427786580772L;

    /**
     * Constants built without an id use their own name as the id, so TFS_2008.getId() is
     * "TFS_2008", while TFS_2010.getId() is "10.0".
     */
    public enum ServerVersion {
        UNKNOWN, TFS_2008, TFS_2010("10.0"), TFS_2012("11.0"); //$NON-NLS-1$ //$NON-NLS-2$

        private final String id;

        /**
         * The enum does not override toString, so here it returns the constant's name.
         */
        private ServerVersion() {
            this.id = toString();
        }

        private ServerVersion(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    // Map<Project Name, ProjectConfiguration>
    private Map<String, ProjectConfiguration> projects = new ConcurrentHashMap<String, ProjectConfiguration>();

    /**
     * Stays null until setConfiguration runs; while it is null, hasRepositoryConfiguration is
     * false. An empty list is accepted.
     */
    private List<TFSAssociation> tfsAssociations;

    /**
     * Keyed by project GUID, not by project name, unlike projects.
     */
    private Map<String, Set<TFSQuery>> queriesByProjectGUID;

    /**
     * Never null after construction, setServerVersion or deserialization.
     */
    private ServerVersion serverVersion = ServerVersion.UNKNOWN;

    /**
     * mapUser looks keys up after lowercasing them, so entries stored with upper-case keys are
     * never found.
     */
    private Map<String, TFSIdentity> userMap;

    /**
     * A lowercased key found here makes mapUser throw instead of returning an identity.
     */
    private Collection<String> duplicateUsers;

    /**
     * Each value equals its key, the project name; rebuilt only by setConfiguration.
     */
    private Map<String, String> projectOptions;

    /**
     * Restores UNKNOWN when the stream supplies a null server version, keeping the non-null rule
     * that getServerVersion callers rely on.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (serverVersion == null) {
            serverVersion = ServerVersion.UNKNOWN;
        }
    }

    public synchronized String[] getProjectsAsArray() {
        if (projects == null) {
            return new String[0];
        }
        // Order follows the map's iteration order, which for hash-based maps is unspecified.
        return projects.keySet().toArray(new String[projects.size()]);
    }

    /**
     * Returns the stored map itself, not a copy, once the configuration is set.
     */
    public synchronized Map<String, String> getProjectOptions() {
        if (projectOptions == null) {
            return Collections.emptyMap();
        }
        return projectOptions;
    }

    /**
     * All three are required: a non-empty project map, a non-null association list (possibly
     * empty) and loaded users. After clearConfiguration the project map is empty, so this returns
     * false.
     */
    public synchronized boolean hasRepositoryConfiguration() {
        if (MapUtils.isNotEmpty(projects) && tfsAssociations != null && hasUsers()) {
            return true;
        }
        return false;
    }

    private synchronized Map<String, String> getWorkItemTypesAsMap(String projectName) {
        return getMapFromArray(getWorkItemTypes(projectName));
    }

    /**
     * Returns an empty array when the configuration is incomplete or the project name is unknown.
     */
    public synchronized String[] getWorkItemTypes(String projectName) {
        if (!hasRepositoryConfiguration() || projects.get(projectName) == null) {
            return new String[0];
        }
        return projects.get(projectName).getWorkItemConfigurations().keySet().toArray(
                new String[projects.get(projectName).getWorkItemConfigurations().size()]);
    }

    /**
     * Options for a taskAttribute
     * 
     * @param attribute
     * @return a map of option values to labels, or null if the attribute has no options
     */

    public synchronized Map<String, String> getOptions(TaskAttribute attribute) {
        // If the attribute is a type, we need a complex return
        String taskAttributeKey = attribute.getId();

        // For the kind attribute, the project name is read from the team project attribute on the
        // same task data root, and its work item types become the options.
        if (taskAttributeKey.equals("task.common.kind")) {
            TaskAttribute root = attribute.getTaskData().getRoot();
            String projectName = root
                    .getMappedAttribute("task.tfs.team.project")
                    .getValue();
            return getWorkItemTypesAsMap(projectName);
        } else if (taskAttributeKey.equals("task.tfs.team.project")) {
            return getProjectOptions();
        }
        return null;
    }

    /**
     * The LinkedHashMap keeps array order and maps each value to itself, for example
     * ["Bug","Task"] gives {Bug=Bug, Task=Task}.
     */
    private synchronized Map<String, String> getMapFromArray(String[] array) {
        Map<String, String> options = new LinkedHashMap<String, String>();
        for (String s : array) {
            options.put(s, s);
        }
        return options;
    }

    /**
     * Scans the projects by name instead of using a key lookup, and returns null when no project
     * has both the name and the type.
     */
    public synchronized Map<String, WorkItemField> getFields(String workItemType, String projectName) {
        if (projects == null) {
            return null;
        }
        for (ProjectConfiguration project : projects.values()) {

            if (project.getProjectName().equals(projectName)) {
                if (project.getWorkItemConfigurations() != null
                        && project.getWorkItemConfigurations().get(workItemType) != null) {
                    return project.getWorkItemConfigurations().get(workItemType).getWorkItemFields();
                }
            }
        }
        return null;
    }

    /**
     * Each of three gaps throws CoreException with its own message: an unknown project, a project
     * without a type map, and an unknown work item type.
     */
    public synchronized Map<String, WorkItemField> getInitializationFields(String workItemType, String projectName)
            throws CoreException {
        if (projects == null || !projects.containsKey(projectName)) {
            throw new CoreException(new RepositoryStatus(IStatus.ERROR, "com.selvovo.microsoft.tfs.core", RepositoryStatus.ERROR_INTERNAL, NLS.bind(
                    Messages.TFSRepositoryConfiguration_invalid_project, projectName)));
        }
        ProjectConfiguration project = projects.get(projectName);
        // again, sanity checking
        Map<String, WorkItemTypeConfiguration> workItemConfigs = project.getWorkItemConfigurations();
        if (workItemConfigs == null) {
            throw new CoreException(new RepositoryStatus(IStatus.ERROR, "com.selvovo.microsoft.tfs.core", RepositoryStatus.ERROR_INTERNAL, NLS.bind(
                    Messages.TFSRepositoryConfiguration_project_has_no_workitem_configs, projectName)));

        }
        WorkItemTypeConfiguration workItemConfig = workItemConfigs.get(workItemType);
        // Sanity checking
        if (workItemConfig == null) {
            throw new CoreException(new RepositoryStatus(IStatus.ERROR, "com.selvovo.microsoft.tfs.core", RepositoryStatus.ERROR_INTERNAL, NLS.bind(
                    Messages.TFSRepositoryConfiguration_invalid_workitem_type, projectName, workItemType)));
        }
        return workItemConfig.getInitialWorkItemFields();
    }

    public synchronized ProjectConfiguration getProject(String projectName) {
        if (projects != null) {
            return projects.get(projectName);
        }
        return null;
    }

    /**
     * Linear scan that returns the first project whose GUID matches exactly.
     */
    public synchronized ProjectConfiguration getProjectByGuid(String guid) {
        if (projects != null) {
            for (ProjectConfiguration project : projects.values()) {
                if (project.getGuid().equals(guid)) {
                    return project;
                }
            }
        }
        return null;
    }

    public synchronized String getDisplayNameForLinkTypeId(int linkTypeId) {
        if (tfsAssociations != null) {
            for (TFSAssociation association : tfsAssociations) {
                if (association.getId() == linkTypeId) {
                    return association.getName();
                }
            }
        }
        return null;
    }

    /**
     * The first association whose display name matches wins; 0 means no match.
     */
    public synchronized int getLinkIdForDisplayName(String displayName) {
        if (tfsAssociations != null) {
            for (TFSAssociation association : tfsAssociations) {
                if (association.getName().equals(displayName)) {
                    return association.getId();
                }
            }
        }
        return 0;
    }

    /**
     * Names follow the list order, and duplicates are kept.
     */
    public synchronized List<String> getAvailableLinkTypes() {
        List<String> types = new LinkedList<String>();
        if (tfsAssociations != null) {
            for (TFSAssociation association : tfsAssociations) {
                types.add(association.getName());
            }
        }
        return types;
    }

    /**
     * Stores the caller's collections by reference, so later changes made by the caller show
     * through here. It then rebuilds projectOptions from the new project names.
     */
    public synchronized void setConfiguration(Map<String, ProjectConfiguration> projects,
            List<TFSAssociation> tfsAssociations, Map<String, Set<TFSQuery>> queries, Map<String, TFSIdentity> users,
            Collection<String> duplicatedUsers) {
        this.projects = projects;
        this.tfsAssociations = tfsAssociations;
        this.queriesByProjectGUID = queries;
        this.userMap = users;
        this.duplicateUsers = duplicatedUsers;

        initializeAttributeOptions();
    }

    private synchronized void initializeAttributeOptions() {
        initializeProjectOptions();
    }

    private synchronized void initializeProjectOptions() {
        projectOptions = getMapFromArray(getProjectsAsArray());
    }

    /**
     * Returns a read-only view of the stored set, so later updates to the same set show through
     * it.
     */
    public synchronized Set<TFSQuery> getQueries(String projectGuid) {
        if (queriesByProjectGUID != null && queriesByProjectGUID.containsKey(projectGuid)) {
            return Collections.unmodifiableSet(queriesByProjectGUID.get(projectGuid));
        }
        return Collections.emptySet();
    }

    /**
     * Keeps only the queries whose isTeamQuery flag equals teamQuery, then sorts them by name.
     */
    public synchronized TFSQuery[] getScopedQueries(final String projectGuid, final boolean teamQuery) {
        if ((projectGuid == null) || queriesByProjectGUID == null || !queriesByProjectGUID.containsKey(projectGuid)) {
            return new TFSQuery[0];
        }
        Set<TFSQuery> queries = queriesByProjectGUID.get(projectGuid);
        Collection<TFSQuery> scopedQueries = CollectionUtils.select(queries, new Predicate() {
            public boolean evaluate(Object object) {
                if ((((TFSQuery) object).isTeamQuery() == teamQuery)) {
                    return true;
                }
                return false;
            }
        });
        return sortQueries(scopedQueries);
    }

    /**
     * Named queries sort case-insensitively by name, unnamed ones go last, and two unnamed ones
     * are ordered by GUID. For example, "beta", unnamed and "Alpha" sort to "Alpha", "beta",
     * unnamed.
     */
    private TFSQuery[] sortQueries(Collection<TFSQuery> scopedQueries) {
        // convert to ordered array
        TFSQuery[] scopedQueriesArray = scopedQueries.toArray(new TFSQuery[scopedQueries.size()]);
        Arrays.sort(scopedQueriesArray, new Comparator<TFSQuery>() {
            public int compare(TFSQuery query1, TFSQuery query2) {
                if (query1.getName() == null && query2.getName() == null) {
                    return query1.getGuid().compareToIgnoreCase(query2.getGuid());
                }
                if (query1.getName() == null) {
                    return 1;
                }
                if (query2.getName() == null) {
                    return -1;
                }
                return query1.getName().compareToIgnoreCase(query2.getName());
            }
        });
        return scopedQueriesArray;
    }

    /**
     * True only when the configuration is complete and at least one project GUID has a query
     * entry, even if its set is empty.
     */
    public synchronized boolean hasQueries() {
        if (!hasRepositoryConfiguration() || queriesByProjectGUID == null || queriesByProjectGUID.size() <= 0) {
            return false;
        }
        return true;
    }

    public synchronized ServerVersion getServerVersion() {
        return serverVersion;
    }

    public synchronized void setServerVersion(ServerVersion serverVersion) {
        // Rejects null with an assertion failure, so the server version is never null.
        Assert.isNotNull(serverVersion);
        this.serverVersion = serverVersion;
    }

    /**
     * Lowercases the input before the membership test; null input is never a duplicate.
     */
    public synchronized boolean isDuplicateUser(String userNameOrId) {
        if (userNameOrId != null && duplicateUsers.contains(userNameOrId.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Returns the input unchanged when users are not loaded, the input is null or no identity
     * matches. A duplicate key propagates IllegalArgumentException from mapUser.
     */
    public synchronized String getUserDisplayName(String userNameOrId) {
        if (!hasUsers() || userNameOrId == null) {
            return userNameOrId;
        }
        TFSIdentity identity = mapUser(userNameOrId.toLowerCase());
        if (identity != null) {
            return identity.getDisplayName();
        }
        return userNameOrId;
    }

    /**
     * Follows the same fallbacks as getUserDisplayName, but resolves the id with or without the
     * domain per the repository.
     */
    public synchronized String getUserId(String userNameOrId, TaskRepository repository) {
        if (!hasUsers() || userNameOrId == null) {
            return userNameOrId;
        }
        TFSIdentity identity = mapUser(userNameOrId.toLowerCase());
        if (identity != null) {
            return identity.getUserId(repository);
        }
        return userNameOrId;
    }

    /**
     * Callers pass an already lowercased key; the duplicate check runs first, so a duplicate key
     * throws even if userMap contains it.
     */
    private synchronized TFSIdentity mapUser(String userNameOrId) {
        if (isDuplicateUser(userNameOrId)) {
            throw new IllegalArgumentException(NLS.bind(Messages.TFSRepositoryConfiguration_duplicate_display_name,
                    userNameOrId));
        }
        if (userMap.containsKey(userNameOrId)) {
            return userMap.get(userNameOrId);
        }
        return null;
    }

    /**
     * Requires both a non-empty user map and a non-null duplicate collection; an empty duplicate
     * collection is enough.
     */
    public synchronized boolean hasUsers() {
        if (MapUtils.isEmpty(userMap) || duplicateUsers == null) {
            return false;
        }
        return true;
    }

    /**
     * Installs empty collections, so hasRepositoryConfiguration and hasUsers turn false and the
     * project options become empty.
     */
    public synchronized void clearConfiguration() {
        setConfiguration(new HashMap<String, ProjectConfiguration>(), new ArrayList<TFSAssociation>(),
                new HashMap<String, Set<TFSQuery>>(), new HashMap<String, TFSIdentity>(), new HashSet<String>());
    }

    /**
     * Only replaces an existing project name; unknown names are ignored, so no project is added
     * this way.
     */
    public synchronized void updateProjectConfiguration(String projectName, ProjectConfiguration projectConfiguration) {
        if (getProject(projectName) != null) {
            projects.put(projectName, projectConfiguration);
        }
    }

    /**
     * Returns a sorted, read-only copy that relies on ProjectConfiguration's natural ordering.
     */
    public synchronized List<ProjectConfiguration> getProjectConfigurations() {
        if (projects != null) {
            List<ProjectConfiguration> projectConfigList = new ArrayList<ProjectConfiguration>();
            projectConfigList.addAll(projects.values());
            Collections.sort(projectConfigList);
            return Collections.unmodifiableList(projectConfigList);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Stores the queries under the project's GUID, but only when the project name is already in
     * the configuration.
     */
    public synchronized void updateProjectQueries(ProjectConfiguration project, Set<TFSQuery> queries) {
        if (getProject(project.getProjectName()) != null) {
            queriesByProjectGUID.put(project.getGuid(), queries);
        }
    }
}
