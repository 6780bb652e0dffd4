/*
 * Reads a TFS collection's projects, work item types and fields, link types, stored queries and
 * users through a work item client and connection, and gathers them into maps for a
 * TFSRepositoryConfiguration. Each of the three static entry points builds a fresh reader for one
 * operation: a full read-and-apply, one project's full configuration, or one project's stored
 * queries. A full read retrieves the project array, reads every project, reads link types and then
 * resolves users through the group security service before applyConfiguration hands over every
 * collection in one call. The project array is fetched lazily and shared by all lookups, and
 * setConfiguration must run before the read because the caller's configuration decides which
 * projects get full details.
 */
package com.selvovo.internal.microsoft.tfs.core.client.configuration;

import com.google.common.collect.ImmutableSet;
import com.microsoft.tfs.core.TFSConnection;
import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.authorization.Identity;
import com.microsoft.tfs.core.clients.authorization.IdentityType;
import com.microsoft.tfs.core.clients.authorization.QueryMembership;
import com.microsoft.tfs.core.clients.authorization.SearchFactor;
import com.microsoft.tfs.core.clients.groupsecurity.GroupSecurityClient;
import com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity;
import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.clients.workitem.WorkItemClient;
import com.microsoft.tfs.core.clients.workitem.WorkItemServerVersion;
import com.microsoft.tfs.core.clients.workitem.fields.Field;
import com.microsoft.tfs.core.clients.workitem.fields.FieldDefinition;
import com.microsoft.tfs.core.clients.workitem.form.WIFormColumn;
import com.microsoft.tfs.core.clients.workitem.form.WIFormControl;
import com.microsoft.tfs.core.clients.workitem.form.WIFormDescription;
import com.microsoft.tfs.core.clients.workitem.form.WIFormElement;
import com.microsoft.tfs.core.clients.workitem.form.WIFormGroup;
import com.microsoft.tfs.core.clients.workitem.link.WorkItemLinkTypeEnd;
import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.microsoft.tfs.core.clients.workitem.queryhierarchy.QueryDefinition;
import com.microsoft.tfs.core.clients.workitem.queryhierarchy.QueryFolder;
import com.microsoft.tfs.core.clients.workitem.queryhierarchy.QueryHierarchy;
import com.microsoft.tfs.core.clients.workitem.queryhierarchy.QueryItem;
import com.microsoft.tfs.core.clients.workitem.queryhierarchy.QueryItemType;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemType;
import com.selvovo.commons.core.util.TasktopStatusHandler;
import com.selvovo.internal.microsoft.tfs.core.client.TFSTaskDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ms.tfs.services.groupsecurity._03._GroupSecurityServiceSoap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.osgi.util.NLS;

/**
 * Class that can be used to read TFS server configuration information based on current connection. Configuration is
 * then applied on the caller's {@link TFSRepositoryConfiguration} instance.
 * 
 */
@SuppressWarnings({ "restriction" })
public class ConfigurationReader {

    /**
     * Name of the query used to retrieve project users for TFS 2008 collections.
     */
    public static final String PROJECT_USERS_2008_SEARCH_QUERY = "Team Foundation Valid Users";

    /**
     * Name of the query used to retrieve project users for TFS 2010+ collections.
     */
    public static final String PROJECT_USERS_SEARCH_QUERY = "Project Collection Valid Users";

    private final WorkItemClient workItemClient;

    private final TFSConnection tfsConnection;

    // Stays null for the two single-project entry points, so requiresFullProjectDetails then
    // returns false.
    private TFSRepositoryConfiguration configuration;

    // Keyed by project name, while queries below are keyed by the project GUID string.
    private final Map<String, ProjectConfiguration> projectConfigurations = new HashMap<String, ProjectConfiguration>();

    // Stays empty unless the server reports work item version V3 or V5.
    private final List<TFSAssociation> tfsAssociations = new LinkedList<TFSAssociation>();

    // Only projects that get full details have an entry here.
    private final Map<String, Set<TFSQuery>> queries = new HashMap<String, Set<TFSQuery>>();

    // One identity is stored under up to three lowercase keys: display name, user id without
    // domain and user id with domain.
    private final Map<String, TFSIdentity> users = new HashMap<String, TFSIdentity>();

    // Lowercase display names, unique names and user ids that belong to more than one identity.
    private final Collection<String> duplicateUsers = new HashSet<String>();

    private final TaskRepository repository;

    // Null until retrieveProjects runs; getProjectFromName scans this array, so callers load it
    // first.
    private Project[] projects;

    // Private, so instances exist only inside the static entry points, each of which uses one
    // reader for a single operation.
    private ConfigurationReader(WorkItemClient workItemClient, TFSConnection tfsConnection, TaskRepository repository) {
        this.workItemClient = workItemClient;
        this.tfsConnection = tfsConnection;
        this.repository = repository;
    }

    /**
     * Method that reads configuration information from the server and applies it onto the caller's instance of
     * {@link TFSRepositoryConfiguration}
     * 
     * @param workItemClient
     *            {@link WorkItemClient} instance used for retrieving TFS project information.
     * @param tfsConnection
     *            {@link TFSConnection} instance used for retrieving TFS server information.
     * @param configuration
     *            {@link TFSRepositoryConfiguration} that is being used to store the retrieved configuration.
     * @param repository
     *            {@link TaskRepository} of the current connection.
     * @param monitor
     *            {@link IProgressMonitor} used for reporting progress.
     * @throws CoreException
     *             if configuration information cannot be retrieved.
     */
    public static void readAndApplyConfigurationFromServer(WorkItemClient workItemClient, TFSConnection tfsConnection,
            TFSRepositoryConfiguration configuration, TaskRepository repository, IProgressMonitor monitor)
            throws CoreException {
        // The steps must run in this order: configuration is set before reading because
        // readProjects consults it, and apply comes last so the collections are complete.
        ConfigurationReader reader = new ConfigurationReader(workItemClient, tfsConnection, repository);
        reader.setConfiguration(configuration);
        reader.readConfiguration(monitor);
        reader.applyConfiguration();
    }

    /**
     * Method that reads configuration information for a specific project.
     * 
     * @param projectName
     *            <code>String</code> name of the project for which to read the configuration information.
     * @param workItemClient
     *            {@link WorkItemClient} instance used for retrieving TFS project information.
     * @param tfsConnection
     *            {@link TFSConnection} instance used for retrieving TFS project information.
     * @param repository
     *            {@link TaskRepository} of the current connection.
     * @param monitor
     *            {@link IProgressMonitor} used for reporting progress.
     * @return {@link ProjectConfiguration} instance containing the project information.
     * @throws CoreException
     *             if a project with that name cannot be found or configuration information cannot be retrieved.
     */
    public static ProjectConfiguration getProjectConfigurationWithDetails(String projectName,
            WorkItemClient workItemClient, TFSConnection tfsConnection, TaskRepository repository,
            IProgressMonitor monitor) throws CoreException {
        // No configuration is set here; getFullProjectConfiguration loads the project array itself
        // when it is still null.
        ConfigurationReader reader = new ConfigurationReader(workItemClient, tfsConnection, repository);
        return reader.getFullProjectConfiguration(projectName, monitor);
    }

    /**
     * Method that retrieves all stored TFS queries for a specific project.
     * 
     * @param projectName
     *            <code>String</code> name of the project from which to read the queries.
     * @param workItemClient
     *            {@link WorkItemClient} instance used to retrieve project information from TFS.
     * @param tfsConnection
     *            {@link TFSConnection} instance used to retrieve TFS server information.
     * @param repository
     *            {@link TaskRepository} of the current connection.
     * @param monitor
     *            {@link IProgressMonitor} instance used for reporting progress.
     * @return <code>Set</code> of {@link TFSQuery} instances representing the stored queries for the given project.
     * @throws CoreException
     *             if a project with a specific name cannot be found or if there was an error while retrieving the
     *             queries.
     */
    public static Set<TFSQuery> getProjectStoredQueries(String projectName, WorkItemClient workItemClient,
            TFSConnection tfsConnection, TaskRepository repository, IProgressMonitor monitor) throws CoreException {
        ConfigurationReader reader = new ConfigurationReader(workItemClient, tfsConnection, repository);
        // readQueries fetches projects itself, so no earlier call is needed on this fresh reader.
        return reader.readQueries(projectName, monitor);
    }

    private void setConfiguration(TFSRepositoryConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Method reads server configuration
     */
    private void readConfiguration(IProgressMonitor monitor) throws CoreException {
        // Four units in all: one for project retrieval, one for the project sub-monitor, and one
        // each for link types and users.
        monitor.beginTask(Messages.ConfigurationReader_retrieve_config, 4);

        retrieveProjects(monitor);

        // Passes the array that retrieveProjects just stored.
        readProjects(projects, Policy.subMonitorFor(monitor, 1));

        monitor.subTask(Messages.ConfigurationReader_retrieving_link_types);
        readTfsAssociations();
        monitor.worked(1);

        monitor.subTask(Messages.ConfigurationReader_reading_users);
        // readUsers throws when no user can be resolved, so a failing user lookup aborts the whole
        // read before apply.
        readUsers();
        monitor.worked(1);

        monitor.done();
    }

    private void retrieveProjects(IProgressMonitor monitor) {
        monitor.subTask(Messages.ConfigurationReader_retrieving_project);
        // Replaces any earlier array on each call.
        projects = workItemClient.getProjects().getProjects();
        monitor.worked(1);
    }

    private void applyConfiguration() {
        // Hands over the collections filled by readConfiguration in one call; the reader is not
        // used again after this.
        configuration.setConfiguration(projectConfigurations, tfsAssociations, queries, users, duplicateUsers);
    }

    private void readProjects(Project[] projects, IProgressMonitor monitor) throws CoreException {
        // Each full-detail project draws one unit for its configuration and one for its queries;
        // other projects draw none.
        monitor.beginTask(Messages.ConfigurationReader_read_projects, projects.length);

        for (Project project : projects) {

            String projectName = project.getName();
            ProjectConfiguration projectConfiguration = null;
            // A project with full details already present in the caller's configuration is reread
            // with types, fields and queries; any other project gets a lightweight entry with null
            // work item configurations and no queries.
            if (requiresFullProjectDetails(projectName)) {
                projectConfiguration = getFullProjectConfiguration(project, Policy.subMonitorFor(monitor, 1));
                // readQueries looks the project up again by name in the cached array.
                queries.put(project.getGUID().getGUIDString(), readQueries(project.getName(),
                        Policy.subMonitorFor(monitor, 1)));
            } else {
                projectConfiguration = new ProjectConfiguration(project.getGUID().getGUIDString(), projectName, null);
            }

            projectConfigurations.put(projectName, projectConfiguration);
            monitor.subTask(NLS.bind(Messages.ConfigurationReader_prj0_retrieving_queries, projectName));

            // Runs after both the configuration and the queries are read, so cached work item type
            // metadata is released once per project.
            project.clearCachedWITMetadata();
        }

        monitor.done();
    }

    // True only when a configuration is set, it has a project of this name, and that project's
    // work item configurations are non-null; on a first read into an empty configuration every
    // project gets the lightweight entry.
    private boolean requiresFullProjectDetails(String projectName) {
        if (configuration == null) {
            return false;
        } else if (configuration.getProject(projectName) == null) {
            return false;
        } else if (configuration.getProject(projectName).getWorkItemConfigurations() == null) {
            return false;
        }
        return true;
    }

    private void readTfsAssociations() {
        WorkItemServerVersion version = workItemClient.getVersion();

        // Link types are only read for V3 and V5 servers
        if (version == WorkItemServerVersion.V3 || version == WorkItemServerVersion.V5) {
            // Link type ends are then read from the client after its cache has been refreshed.
            workItemClient.refreshCache();
            Iterator<WorkItemLinkTypeEnd> linkTypes = workItemClient.getLinkTypes().getLinkTypeEnds().iterator();
            while (linkTypes.hasNext()) {
                WorkItemLinkTypeEnd linkTypeEnd = linkTypes.next();
                TFSAssociation association = TFSAssociation.fromWorkItemLinkTypeEnd(linkTypeEnd);
                // Ends that fromWorkItemLinkTypeEnd maps to null are dropped.
                if (association != null) {
                    tfsAssociations.add(association);
                }
            }
        }
    }

    /**
     * Method reads full configuration for a {@link Project}
     */
    private ProjectConfiguration getFullProjectConfiguration(Project project, IProgressMonitor monitor) {
        WorkItemType[] types = project.getWorkItemTypes().getTypes();
        // One progress unit per work item type.
        monitor.beginTask(Messages.ConfigurationReader_read_workitem_types, types.length);
        Map<String, WorkItemTypeConfiguration> workItemConfig = new HashMap<String, WorkItemTypeConfiguration>();
        for (WorkItemType type : types) {
            // Fields are read first because readInitialWorkItemFields filters on them and takes
            // their visibility and attribute type.
            Map<String, WorkItemField> fields = readWorkItemFields(type, Policy.subMonitorFor(monitor, 1));
            Map<String, WorkItemField> initialFields = readInitialWorkItemFields(type, fields);
            WorkItemTypeConfiguration witConf = new WorkItemTypeConfiguration(fields, initialFields, type.getName());
            // Keyed by type name; a second type with the same name would replace the first.
            workItemConfig.put(type.getName(), witConf);
        }
        monitor.done();

        return new ProjectConfiguration(project.getGUID().getGUIDString(), project.getName(), workItemConfig);
    }

    /**
     * Method reads full configuration of a project whose name is given {@link Project}
     */
    private ProjectConfiguration getFullProjectConfiguration(String projectName, IProgressMonitor monitor)
            throws CoreException {
        // Lazy load for the single-project entry point, where nothing has fetched the projects
        // yet.
        if (projects == null) {
            retrieveProjects(Policy.subMonitorFor(monitor, 1));
        }
        Project project = getProjectFromName(projectName);
        return getFullProjectConfiguration(project, monitor);
    }

    // Linear scan with exact, case-sensitive name comparison; the first match wins.
    private Project getProjectFromName(String projectName) throws CoreException {
        for (Project project : projects) {
            if (project.getName().equals(projectName)) {
                return project;
            }
        }

        // Reached only when no project name matches, and reported as an internal repository error.
        throw new CoreException(new RepositoryStatus(IStatus.ERROR, "com.selvovo.microsoft.tfs.core",
                RepositoryStatus.ERROR_INTERNAL, NLS.bind(Messages.ConfigurationReader_error_unable_to_retrieve_project,
                        projectName)));
    }

    /**
     * Method reads initial values of each of the fields for the given workItemType
     */
    private Map<String, WorkItemField> readInitialWorkItemFields(WorkItemType workItemType,
            Map<String, WorkItemField> fields) {
        Map<String, WorkItemField> initialFields = new HashMap<String, WorkItemField>();
        try {
            // A new work item of this type supplies the defaults and allowed values the server
            // assigns to a fresh item.
            WorkItem workItem = workItemClient.newWorkItem(workItemType);
            Iterator<Field> iterator = workItem.getFields().iterator();
            while (iterator.hasNext()) {
                Field field = iterator.next();
                // A field qualifies only if its reference name is among the type's fields, it is
                // editable on the new item, and its definition was found on the form.
                if (fields.containsKey(field.getReferenceName()) && field.isEditable()
                        && fields.get(field.getReferenceName()).isVisible()) {
                    String referenceName = field.getReferenceName();
                    String name = field.getName();
                    // A null value stays null rather than becoming a string.
                    String defaultValue = field.getValue() == null ? null : field.getValue().toString();
                    String attributeType = fields.get(field.getReferenceName()).getAttributeType();
                    List<String> options = new ArrayList<String>();
                    // Null allowed values leave options empty.
                    if (field.getAllowedValues() != null) {
                        for (Object option : field.getAllowedValues()) {
                            options.add(option.toString());
                        }
                    }

                    // The last argument is true exactly when at least one allowed value was
                    // collected; a field with three allowed values passes true, one with none
                    // passes false.
                    WorkItemField initialField = new WorkItemField(name, referenceName, attributeType, true,
                            defaultValue, options, options.size() > 0);
                    initialFields.put(referenceName, initialField);
                }
            }
        } catch (Exception e) {
            // Any failure is logged as a warning and the fields gathered so far are still
            // returned, so the map may be partial or empty.
            TasktopStatusHandler.log(new Status(
                    IStatus.WARNING,
                    "com.selvovo.microsoft.tfs.core",
                    Messages.ConfigurationReader_Could_not_get_workItem_initialization_data_Workitem_creation_might_be_affected,
                    e));
        }
        return initialFields;
    }

    /**
     * Method reads all fields for a given workItemType
     */
    private Map<String, WorkItemField> readWorkItemFields(WorkItemType type, IProgressMonitor monitor) {
        FieldDefinition[] fieldDefinitions = type.getFieldDefinitions().getFieldDefinitions();
        // One progress unit per field definition.
        monitor.beginTask(Messages.ConfigurationReader_read_workitem_fields, fieldDefinitions.length);
        Map<String, WorkItemField> fields = new HashMap<String, WorkItemField>();
        for (FieldDefinition fieldDef : fieldDefinitions) {
            String referenceName = fieldDef.getReferenceName();
            String name = fieldDef.getName();
            // Each field walks the whole form description again to decide visibility.
            boolean visible = isVisible(fieldDef, type);
            // Maps the TFS field type id to a task attribute type.
            String attributeType = TFSTaskDataUtil.getTaskAttributeTypeFromWITFieldTypeId(fieldDef.getFieldType());
            boolean options = hasOptions(fieldDef);
            WorkItemField field = new WorkItemField(name, referenceName, attributeType, options, visible);

            // Keyed by reference name, the same key readInitialWorkItemFields uses for its
            // lookups.
            fields.put(fieldDef.getReferenceName(), field);
        }
        monitor.done();
        return fields;
    }

    /**
     * Method reads all users for the project
     */
    private void readUsers() throws CoreException {
        Collection<TeamFoundationIdentity> ids = getAllProjectUsers();
        for (TeamFoundationIdentity teamFoundationIdentity : ids) {
            TFSIdentity identity = TFSIdentity.from(teamFoundationIdentity);
            // An identity whose display name is already a key shares it with an earlier one. Then
            // both the new identity's names and the earlier identity's user id go into
            // duplicateUsers.
            if (users.containsKey(teamFoundationIdentity.getDisplayName().toLowerCase())) {
                duplicateUsers.add(teamFoundationIdentity.getDisplayName().toLowerCase());
                duplicateUsers.add(teamFoundationIdentity.getUniqueName().toLowerCase());
                duplicateUsers.add(identity.getUserId(repository).toLowerCase());

                // Example: if two identities share the display name "build agent", the first stays
                // in users under its three keys; the second adds "build agent", its unique name
                // and its user id to duplicateUsers, and this lookup adds the first identity's
                // user id too.
                identity = users.get(teamFoundationIdentity.getDisplayName().toLowerCase());

                duplicateUsers.add(identity.getUserId(repository).toLowerCase());
            } else {
                // Only the display name is checked for clashes, so a later identity whose user id
                // matches an existing key replaces that entry.
                users.put(teamFoundationIdentity.getDisplayName().toLowerCase(), identity);
                users.put(identity.getUserIdWithoutDomain().toLowerCase(), identity);
                users.put(identity.getUserIdWithDomain().toLowerCase(), identity);
            }
        }
    }

    /**
     * Method reads all users for this project from the TFS server
     */
    @SuppressWarnings("deprecation")
    private Collection<TeamFoundationIdentity> getAllProjectUsers() throws CoreException {
        // Throws if the group security web service is unavailable.
        GroupSecurityClient groupSecurityClient = getGroupSecurityClient();

        // Throws if none of the user's groups yields a member.
        Set<String> members = getMembers(groupSecurityClient);
        Collection<TeamFoundationIdentity> projectUsers = new HashSet<TeamFoundationIdentity>();
        for (String member : members) {
            TeamFoundationIdentity convertedId = getUserDetails(groupSecurityClient, member);
            // getUserDetails returns null for groups, unaccepted identity types and lookup
            // failures, so those members are skipped.
            if (convertedId != null) {
                projectUsers.add(convertedId);
            }
        }

        // Fails when every member was skipped; the message lists the member identifiers that were
        // tried.
        if (projectUsers.size() <= 0) {
            throw new CoreException(new RepositoryStatus(IStatus.ERROR,
                    "com.selvovo.microsoft.tfs.core", RepositoryStatus.ERROR_INTERNAL,
                    NLS.bind(Messages.ConfigurationReader_could_not_retrieve_any_user_details_for_0,
                            StringUtils.join(members, ','))));
        }

        return projectUsers;
    }

    @SuppressWarnings("deprecation")
    private TeamFoundationIdentity getUserDetails(GroupSecurityClient groupSecurityClient, String member) {
        try {
            // Membership is not needed here, only the identity and its type.
            Identity id = groupSecurityClient.readIdentity(SearchFactor.SID, member, QueryMembership.NONE);

            // Only Windows users and identities of unknown type are accepted; groups and all other
            // types are skipped.
            IdentityType[] acceptableUserTypes = new IdentityType[] { IdentityType.WINDOWS_USER,
                    IdentityType.UNKNOWN_IDENTITY_TYPE };
            if (id != null && ArrayUtils.contains(acceptableUserTypes, id.getType())) {
                return groupSecurityClient.convert(id);
            }

            // Skip groups!
            return null;
        } catch (Exception e) {
            // A failed lookup is logged and the member is skipped rather than aborting the user
            // read.
            StatusHandler.log(new Status(IStatus.WARNING, "com.selvovo.microsoft.tfs.core",
                    NLS.bind(Messages.ConfigurationReader_failed_to_retrieve_details_of_user_0, member), e));
        }
        return null;

    }

    private Set<String> getMembers(GroupSecurityClient groupSecurityClient) throws CoreException {
        Set<String> members = new HashSet<String>();
        // The groups come from the authenticated user's own identity, so users are gathered from
        // groups that user belongs to.
        String[] groups = getGroups(groupSecurityClient);

        for (String group : groups) {
            Identity groupDetails = readProjectGroup(group, groupSecurityClient);
            if (groupDetails != null) {
                // Members of all readable groups are merged into one set; a group that failed to
                // load returns null and adds nothing.
                members.addAll(ImmutableSet.copyOf(groupDetails.getMembers()));
            }
        }

        // Fails when no group yielded any member; the message lists the group identifiers that
        // were tried.
        if (members.size() <= 0) {
            throw new CoreException(new RepositoryStatus(IStatus.ERROR, "com.selvovo.microsoft.tfs.core",
                    RepositoryStatus.ERROR_INTERNAL, NLS.bind(
                            Messages.ConfigurationReader_could_not_retrieve_any_member_based_on_groups_0,
                            StringUtils.join(groups, ','))));
        }

        return members;
    }

    private String[] getGroups(GroupSecurityClient groupSecurityClient) {
        // The connection's authenticated identity is looked up by its SID with expanded
        // membership, and its member-of list is returned.
        Identity identity = groupSecurityClient.readIdentity(SearchFactor.SID, tfsConnection.getAuthenticatedIdentity()
                .getDescriptor().getIdentifier(), QueryMembership.EXPANDED);

        return identity.getMemberOf();
    }

    private GroupSecurityClient getGroupSecurityClient() throws CoreException {
        GroupSecurityClient groupSecurityClient = null;
        // The service is requested by its SOAP interface; a null result leaves the client null.
        _GroupSecurityServiceSoap groupWebService = (_GroupSecurityServiceSoap) tfsConnection
                .getWebService(_GroupSecurityServiceSoap.class);
        if (groupWebService != null) {
            groupSecurityClient = new GroupSecurityClient((TFSTeamProjectCollection) tfsConnection, groupWebService);
        }

        // The client is null only when the web service was not available.
        if (groupSecurityClient == null) {
            throw new CoreException(new RepositoryStatus(
                    IStatus.ERROR,
                    "com.selvovo.microsoft.tfs.core",
                    RepositoryStatus.ERROR_INTERNAL,
                    Messages.ConfigurationReader_error_unable_to_retrieve_group_security_service));
        }

        return groupSecurityClient;
    }

    private Identity readProjectGroup(String group, GroupSecurityClient groupSecurityClient) throws CoreException {
        try {
            // Expanded membership is requested so that the returned group identity carries its
            // member list.
            return groupSecurityClient.readIdentity(SearchFactor.SID, group, QueryMembership.EXPANDED);
        } catch (Exception e) {
            // A failure is logged and null is returned, which getMembers treats as a group with no
            // members.
            StatusHandler.log(new Status(IStatus.WARNING, "com.selvovo.microsoft.tfs.core",
                    NLS.bind(Messages.ConfigurationReader_failed_to_retrieve_members_of_group_0, group), e));
        }
        return null;
    }

    /**
     * Method checks if the fieldDefinition is visible on the formDescription
     */
    private boolean isVisible(FieldDefinition fieldDefinition, WorkItemType type) {
        try {
            WIFormDescription formDescription = type.getFormDescription();
            // A type with no form, or a form without elements, makes every field invisible.
            if (formDescription == null || formDescription.getChildElements() == null) {
                return false;
            }
            // Each top-level element is searched in turn; the first one that contains the field
            // ends the search.
            for (WIFormElement formElement : formDescription.getChildElements()) {
                boolean result = isVisible(formElement, fieldDefinition.getReferenceName());
                if (result) {
                    return result;
                }
            }
        } catch (Exception e) {
            // Any error while walking the form is logged and the field counts as not visible.
            TasktopStatusHandler.log(new Status(IStatus.WARNING, "com.selvovo.microsoft.tfs.core", NLS.bind(
                    Messages.ConfigurationReader_Unable_to_determine_visibility_of_X_for_type_Y,
                    fieldDefinition.getName(), type.getName()), e));
        }
        return false;
    }

    /**
     * Recursive method that checks if field with refNameToFind exists on the current formElement or any of its children
     */
    private boolean isVisible(WIFormElement formElement, String refNameToFind) {
        // An element carrying an attribute named after the reference name counts as showing the
        // field.
        if (formElement.getAttribute(refNameToFind) != null) {
            return true;
        } else if (formElement instanceof WIFormControl) {
            // A control counts when it is bound to the field by name.
            if (refNameToFind.equals(((WIFormControl) formElement).getFieldName())) {
                return true;
            }
        } else if (formElement instanceof WIFormGroup) {
            WIFormGroup wiFormGroup = (WIFormGroup) formElement;
            // A group is searched through its columns: controls are matched directly and other
            // children are searched recursively.
            for (WIFormColumn column : wiFormGroup.getColumnChildren()) {
                for (WIFormElement child : column.getChildElements()) {
                    if (child instanceof WIFormControl) {
                        if (refNameToFind.equals(((WIFormControl) child).getFieldName())) {
                            return true;
                        }
                    } else {
                        boolean found = isVisible(child, refNameToFind);
                        if (found) {
                            return found;
                        }
                    }
                }

            }
        }
        // Every element, including a non-matching control or a group, also has its direct children
        // searched before the method gives up.
        for (WIFormElement elem : formElement.getChildElements()) {
            boolean result = isVisible(elem, refNameToFind);
            if (result) {
                return result;
            }
        }

        return false;
    }

    /**
     * Method checks if fieldDefinition has options (i.e. combo box)
     */
    private boolean hasOptions(FieldDefinition fieldDefinition) {
        // True only for a non-null, non-empty allowed-values collection.
        if (fieldDefinition.getAllowedValues() != null && fieldDefinition.getAllowedValues() != null
                && fieldDefinition.getAllowedValues().size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Method that reads stored TFS queries for a given project.
     * 
     * @param projectName
     *            <code>String</code> name of the project from which to retrieved the queries.
     * @param monitor
     *            {@link IProgressMonitor} used for reporting progress.
     * @return <code>Set</code> of {@link TFSQuery} instances for the project.
     * @throws CoreException
     *             if there is an error while retrieving the queries.
     */
    private Set<TFSQuery> readQueries(String projectName, IProgressMonitor monitor) throws CoreException {
        // Both the optional project load and the hierarchy walk draw one unit from this monitor.
        monitor.beginTask(Messages.ConfigurationReader_retrieving_queries, 1);

        // Lazy load for the stored-queries entry point, where the project array has not been
        // fetched yet.
        if (projects == null) {
            retrieveProjects(Policy.subMonitorFor(monitor, 1));
        }

        Project project = getProjectFromName(projectName);

        Set<TFSQuery> queries = new HashSet<TFSQuery>();
        // The walk starts at the project's query hierarchy root and fills the shared set in place.
        readQueriesFromHierarchy(project, project.getQueryHierarchy(), Policy.subMonitorFor(monitor, 1), queries);
        monitor.done();
        return queries;
    }

    private void readQueriesFromHierarchy(Project project, QueryFolder queryItems, IProgressMonitor monitor,
            Set<TFSQuery> queries) {
        monitor.beginTask(Messages.ConfigurationReader_processing_query_hierarchy, 3);
        // Only the root, which is a QueryHierarchy, is refreshed; nested folders are read as they
        // are.
        refreshFolder(queryItems);
        monitor.worked(1);

        QueryItem[] items = queryItems.getItems();
        monitor.worked(1);

        // Every nested folder reuses this one sub-monitor, beginning and ending its own task on
        // it.
        searchFolderForQueries(project, Policy.subMonitorFor(monitor, 1), items, queries);
        monitor.done();
    }

    private void searchFolderForQueries(Project project, IProgressMonitor monitor, QueryItem[] items,
            Set<TFSQuery> queries) {
        // A folder with null items contributes nothing.
        if (items == null) {
            return;
        }
        for (QueryItem queryItem : items) {
            // The folder test runs first, so a PROJECT or QUERY_FOLDER item is recursed into, and
            // items that are neither are ignored.
            if (isFolder(queryItem)) {
                readQueriesFromHierarchy(project, (QueryFolder) queryItem, monitor, queries);
            } else if (isQuery(queryItem)) {
                convertAndAddQuery(queryItem, queries);
            }
        }
    }

    private void convertAndAddQuery(QueryItem queryItem, Set<TFSQuery> queries) {
        // The cast relies on isQuery, which accepts a QueryDefinition instance or an item typed
        // QUERY_DEFINITION.
        QueryDefinition queryDefinition = (QueryDefinition) queryItem;
        try {
            TFSQuery query = TFSQuery.createFromTEEQuery(queryDefinition);
            queries.add(query);
        } catch (Exception e) {
            // A query that cannot be converted is logged with its exception message only and left
            // out of the set.
            TasktopStatusHandler.log(new Status(IStatus.WARNING, "com.selvovo.microsoft.tfs.core", e.getMessage()));
        }
    }

    private boolean isFolder(QueryItem queryItem) {
        if (queryItem != null) {
            // Project items are treated as folders, so their children are searched as well.
            if (queryItem.getType().equals(QueryItemType.PROJECT)
                    || queryItem.getType().equals(QueryItemType.QUERY_FOLDER)) {
                return true;
            }
        }

        return false;
    }

    private boolean isQuery(QueryItem queryItem) {
        if (queryItem != null) {
            if (queryItem.getType().equals(QueryItemType.QUERY_DEFINITION) || queryItem instanceof QueryDefinition) {
                return true;
            }
        }

        return false;
    }

    /**
     * Method that refreshes the contents of the folder if the folder is a QueryHierarchy.
     * 
     * @param folder
     *            {@link QueryFolder} to refresh.
     */
    private void refreshFolder(QueryFolder folder) {
        // Any other QueryFolder is left as it is, and a failed refresh is logged while the
        // folder's current items are still read.
        if (folder instanceof QueryHierarchy) {
            try {
                ((QueryHierarchy) folder).refresh();
            } catch (Exception e) {
                TasktopStatusHandler.log(new Status(IStatus.WARNING, "com.selvovo.microsoft.tfs.core", NLS.bind(
                        Messages.ConfigurationReader_could_not_refresh_query, folder.getName()), e));
            }
        }
    }
}
