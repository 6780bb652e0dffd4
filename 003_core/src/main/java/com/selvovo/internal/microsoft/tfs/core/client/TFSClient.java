/*
 * Keeps one cached connection to a Team Foundation Server project collection and uses it to read,
 * query, create, update and delete work items as Mylyn task data, and to fill the repository
 * configuration cache. getConnection is the way in: it compares the cached connection's server URL
 * and credentials with the task repository, and on a mismatch closes it, clears the configuration
 * and builds a new, authenticated and validated one. Configuration is loaded lazily, as
 * ensureBaseConfiguration and ensureProjectHasDetails fetch it before task data is built. Library
 * failures are turned into CoreException with a repository status by asCoreException.
 */
package com.selvovo.internal.microsoft.tfs.core.client;

import com.microsoft.tfs.core.TFSConnection;
import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.framework.configuration.entities.ProjectCollectionEntity;
import com.microsoft.tfs.core.clients.framework.location.exceptions.LocationException;
import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.clients.workitem.WorkItemClient;
import com.microsoft.tfs.core.clients.workitem.WorkItemServerVersion;
import com.microsoft.tfs.core.clients.workitem.fields.Field;
import com.microsoft.tfs.core.clients.workitem.fields.FieldDefinition;
import com.microsoft.tfs.core.clients.workitem.fields.FieldStatus;
import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.microsoft.tfs.core.clients.workitem.query.DisplayFieldList;
import com.microsoft.tfs.core.clients.workitem.query.Query;
import com.microsoft.tfs.core.clients.workitem.query.StoredQuery;
import com.microsoft.tfs.core.clients.workitem.query.WorkItemCollection;
import com.microsoft.tfs.core.clients.workitem.query.WorkItemLinkInfo;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemType;
import com.microsoft.tfs.core.exceptions.TECoreException;
import com.microsoft.tfs.core.exceptions.TFSAccessException;
import com.microsoft.tfs.core.exceptions.TFSFederatedAuthException;
import com.microsoft.tfs.core.exceptions.TFSUnauthorizedException;
import com.microsoft.tfs.core.httpclient.Credentials;
import com.microsoft.tfs.core.httpclient.DefaultNTCredentials;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.core.ws.runtime.exceptions.EndpointNotFoundException;
import com.microsoft.tfs.core.ws.runtime.exceptions.TransportException;
import com.microsoft.tfs.util.GUID;
import com.selvovo.commons.core.util.TasktopStatusHandler;
import com.selvovo.internal.microsoft.tfs.core.TFSUtil;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.ConfigurationReader;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.ProjectConfiguration;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.TFSIdentity;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.TFSQuery;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.TFSRepositoryConfiguration;
import com.selvovo.internal.microsoft.tfs.core.exceptions.TFSInvalidWorkItemException;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.osgi.util.NLS;

/**
 * Client for one task repository, holding the connection and the configuration cache. The
 * connection field is read and replaced in synchronized methods, and callers should work on a
 * local copy of what getConnection returns.
 */
public class TFSClient {

    /**
     * Cached collection connection, or null before the first getConnection or after
     * handleRepositorySettingsChanged. It is replaced whenever hasConnection reports that the
     * repository URL or credentials no longer match.
     */
    private TFSTeamProjectCollection connection;
    /**
     * Web location set through setLocation. When it carries repository credentials, getCredentials
     * uses them ahead of anything stored in the task repository.
     */
    private AbstractWebLocation location;
    /**
     * Configuration cache filled from the server and cleared together with the connection, so
     * cached types and queries never outlive the server they came from.
     */
    private final TFSRepositoryConfiguration repositoryConfiguration;
    /**
     * Static, so connections are constructed, authenticated and precached one at a time across all
     * client instances, not just within this one.
     */
    private static final Object createConnectionLock = new Object();

    public TFSClient(TFSRepositoryConfiguration repoConfiguration) {
        this.repositoryConfiguration = repoConfiguration;
    }

    public boolean hasConnection(TaskRepository repository) {
        return hasConnection(repository, connection);
    }

    /**
     * Checks the given connection against the repository. URLs are compared case-insensitively
     * after TFSUtil.appendServicePath runs on both sides, so a plain URL and one that already has
     * the service path can still match. Both sides must agree on the credentials as well.
     */
    public boolean hasConnection(TaskRepository repository, TFSTeamProjectCollection connection) {
        if (connection == null) {
            return false;
        }
        final boolean sameServer = TFSUtil.appendServicePath(connection.getLocationServiceURI().toASCIIString())
                .equalsIgnoreCase(TFSUtil.appendServicePath(repository.getRepositoryUrl()));

        boolean sameCredentials = false;
        Credentials connectionCredentials = connection.getCredentials();
        Credentials repositoryCredentials = getCredentials(repository);
        // Two DefaultNTCredentials objects are treated as equal whatever their equals method says.
        // Any other pair must be equal by equals, so a changed user name or password forces a new
        // connection.
        if (connectionCredentials instanceof DefaultNTCredentials && repositoryCredentials instanceof DefaultNTCredentials) {
            sameCredentials = true;
        } else {
            sameCredentials = connectionCredentials.equals(repositoryCredentials);
        }

        if (sameServer && sameCredentials) {
            return true;
        }
        return false;
    }

    /**
     * Do not refer to the connection outside the same synchronized block however, make a copy in a local variable if
     * necessary.
     */
    public synchronized TFSTeamProjectCollection getConnection(TaskRepository repository, IProgressMonitor monitor)
            throws CoreException {
        // A missing or mismatched connection is closed first, which also clears the configuration
        // cache, and only then is a new one created. If createConnection throws, the field stays
        // null and the next call tries again.
        if (!hasConnection(repository, connection)) {
            handleRepositorySettingsChanged();
            this.connection = createConnection(repository, monitor);
        }
        if (connection == null) {
            throw new CoreException(new RepositoryStatus(repository, IStatus.ERROR, "com.selvovo.microsoft.tfs.core", //$NON-NLS-1$
                    RepositoryStatus.ERROR_REPOSITORY, Messages.TFSClient_Failed_to_establish_connection));
        }
        return connection;
    }

    /**
     * Copies the credentials from a working connection into the repository, but only when the
     * repository holds no repository credentials and neither the default-credentials property nor
     * the username-without-password property is set. In those cases the credentials are meant to
     * stay as they are.
     */
    public void ensureCredentialsExist(TaskRepository repository, TFSConnection connection) {
        if (connection == null) {
            return;
        }
        if (repository.getCredentials(AuthenticationType.REPOSITORY) != null) { // have credentials already, return
            return;
        }
        if (BooleanUtils.toBoolean(repository.getProperty("com.selvovo.microsoft.tfs.property.profile.use.default.credentials"))) { //$NON-NLS-1$
            // use default creds, no need to re-save NTLM info
            return;
        }
        if (repository.getProperty("com.selvovo.microsoft.tfs.property.profile.username.no.pw") != null) { //$NON-NLS-1$
            // use username for non-domain user
            return;
        }
        // we'd better set the credentials for the repository
        TFSUtil.setRepositoryCredentialsFromConnection(connection, repository);
    }

    /**
     * Builds a connection in two monitor steps: authenticate, then validate and precache work item
     * data. The URL goes through appendServicePath first, and a malformed one fails with an
     * internal error before any network call.
     */
    protected synchronized TFSTeamProjectCollection createConnection(TaskRepository repository,
            IProgressMonitor monitor) throws CoreException {
        monitor.beginTask(Messages.TFSClient_Establishing_connection, 2);
        URI serverUrl;
        try {
            serverUrl = new URI(TFSUtil.appendServicePath(repository.getRepositoryUrl()));
        } catch (URISyntaxException e) {
            throw new CoreException(new RepositoryStatus(repository, IStatus.ERROR, "com.selvovo.microsoft.tfs.core", //$NON-NLS-1$
                    RepositoryStatus.ERROR_INTERNAL, Messages.TFSClient_error_connecting_to_server, e));
        }
        Credentials credentials = getCredentials(repository);
        TFSTeamProjectCollection connection = null;
        try {
            // Everything from construction to precacheData runs under the static lock, so a second
            // thread has to wait until a fully validated and precached connection exists.
            synchronized (createConnectionLock) {
                connection = new TFSTeamProjectCollection(serverUrl, credentials);
                connection.ensureAuthenticated();
                monitor.worked(1);
                validateConnection(connection, repository, Policy.subMonitorFor(monitor, 1));
                connection.getWorkItemClient().precacheData();
            }
        }catch (TECoreException e) { 
            CoreException coreException = asCoreException(e, repository);
            if (!Policy.isBackgroundMonitor(monitor)) {
                TasktopStatusHandler.log(coreException.getStatus());
            }
            throw coreException;
        }
        // Runs only after a successful validation, so credentials are copied into the repository
        // only from a connection that really worked.
        ensureCredentialsExist(repository, connection);
        return connection;
    }

    /**
     * Rejects servers that cannot be used. A server mapped to TFS_2008 is allowed only when
     * TFSUtil.isTfs2008Enabled is true. Any other version, including an unknown one for which
     * getServerVersion returns null, must report a project collection with a display name, or the
     * connection fails with a repository error.
     */
    private void validateConnection(TFSTeamProjectCollection connection, TaskRepository repository,
            IProgressMonitor monitor) throws CoreException {
        monitor.beginTask(Messages.TFSClient_validating_collection, 1);
        if (getServerVersion(connection.getWorkItemClient()) == TFSRepositoryConfiguration.ServerVersion.TFS_2008) {
            /*
             * Connection is a "tolerated" failure for 2008. Proceed to use it only if TFS 2008 support is enabled.
             */
            if (TFSUtil.isTfs2008Enabled()) {
                return;
            } else {
                throw new CoreException(new RepositoryStatus(IStatus.ERROR, "com.selvovo.microsoft.tfs.core", //$NON-NLS-1$
                        RepositoryStatus.ERROR_INTERNAL, Messages.TFSClient_TFS_2008_not_supported));
            }
        }
        ProjectCollectionEntity collection = connection.getTeamProjectCollectionEntity(false);
        if (collection != null && collection.getDisplayName() != null) { // we have a bona fide collection
            // The collection's display name is handed to TFSUtil.ensureCollectionInUrl together
            // with the repository URL before the connection is accepted.
            TFSUtil.ensureCollectionInUrl(repository.getUrl(), collection.getDisplayName());
            monitor.done();
            return; // success
        }
        throw new CoreException(new RepositoryStatus(IStatus.ERROR, "com.selvovo.microsoft.tfs.core", //$NON-NLS-1$
                RepositoryStatus.ERROR_REPOSITORY, Messages.TFSClient_CollectionMissingMessage));
    }

    /*
     * Credentials supplied by an external client through the web location take precedence and are used directly
     * rather than copied into the task repository.
     */
    public Credentials getCredentials(TaskRepository repository) {
        // Precedence: location credentials first, then the default-credentials property, then the
        // repository's stored credentials. The method returns null when none of these apply.
        AuthenticationCredentials repoCredentials = repository.getCredentials(AuthenticationType.REPOSITORY);
        AuthenticationCredentials locationCredentials = null;
        if (location != null) {
            locationCredentials = location.getCredentials(AuthenticationType.REPOSITORY);
        }
        if (locationCredentials != null) {
            final String userName = locationCredentials.getUserName();
            final String password = locationCredentials.getPassword();
            return new UsernamePasswordCredentials(userName, password);
        }
        // BooleanUtils.toBoolean is true only for strings such as "true", "yes" or "on", so a
        // missing property (null) falls through to the stored credentials.
        if (BooleanUtils.toBoolean(repository.getProperty("com.selvovo.microsoft.tfs.property.profile.use.default.credentials"))) { //$NON-NLS-1$
            return new DefaultNTCredentials();
        }
        if (repoCredentials != null) {
            String userName = repoCredentials.getUserName();
            final String password = repoCredentials.getPassword();
            // A stored password with no user name takes the user name from the
            // username-without-password property, so such a repository still yields
            // UsernamePasswordCredentials.
            if (userName == null) {
                userName = repository.getProperty("com.selvovo.microsoft.tfs.property.profile.username.no.pw"); //$NON-NLS-1$
            }
            return new UsernamePasswordCredentials(userName, password);
        }
        return null;
    }

    public AbstractWebLocation getLocation() {
        return location;
    }

    public TFSRepositoryConfiguration getRepositoryConfiguration() {
        return repositoryConfiguration;
    }

    /**
     * Fetches the work item, makes sure its project's configuration details are loaded, and then
     * builds task data. Every exception, including a CoreException, comes out as a CoreException
     * through asCoreException.
     */
    public TaskData getTaskData(TaskRepository taskRepository, String taskId, IProgressMonitor monitor)
            throws CoreException {
        monitor.beginTask(Messages.TFSClient_get_workitem, 4);
        try {
            WorkItem workItem = getWorkItem(taskRepository, taskId, Policy.subMonitorFor(monitor, 1));
            // When the work item is null no project details are fetched, and the null item is
            // handed to the builder as it is.
            if (workItem != null) {
                ensureProjectHasDetails(workItem.getType().getProject().getName(), taskRepository,
                        Policy.subMonitorFor(monitor, 1));
            }
            return TFSTaskDataBuilder.buildTaskData(taskRepository, repositoryConfiguration, workItem,
                    Policy.subMonitorFor(monitor, 1));
        } catch (Exception e) {
            throw asCoreException(e, taskRepository);
        } finally {
            monitor.done();
        }
    }

    /**
     * Sends only attributes listed in oldAttributes, looked up by id in the new task data. Ids
     * missing from the new data are skipped. With an empty set nothing is checked or sent, yet
     * TASK_UPDATED is still returned.
     */
    public RepositoryResponse postTaskData(TaskData taskData, Set<TaskAttribute> oldAttributes, WorkItem workItem,
            boolean justValidateNoPost, TaskRepository repository, IProgressMonitor monitor) throws CoreException,
            TFSInvalidWorkItemException {
        if (oldAttributes.size() > 0) {
            monitor.beginTask(Messages.TFSClient_submitting_task, 1);
            // ensure no mid-air collision has occurred. If so, throw "out of sync"
            TFSTaskDataUtil.detectMidairCollision(workItem, taskData);
            // get the list of updated attributes
            Collection<TaskAttribute> changedAttributes = new ArrayList<TaskAttribute>(oldAttributes.size());
            for (TaskAttribute oldAttribute : oldAttributes) {
                TaskAttribute changedAttribute = taskData.getRoot().getAttribute(oldAttribute.getId());
                if (changedAttribute != null) {
                    changedAttributes.add(changedAttribute);
                }
            }
            TFSWorkItemBuilder builder = TFSWorkItemBuilder.updateFromChangedAttributes(changedAttributes, workItem,
                    repositoryConfiguration);
            monitor.worked(1);
            // Validation-only mode validates even when nothing changed. A real post saves only
            // when the builder left the item dirty, so unchanged values do not produce a server
            // write.
            if (justValidateNoPost) {
                validateWorkItem(builder, workItem, repository);
            } else {
                if (workItem.isDirty()) {
                    saveWorkItem(builder, workItem, repository);
                }
            }
            monitor.done();
        }
        return new RepositoryResponse(RepositoryResponse.ResponseKind.TASK_UPDATED, taskData.getTaskId());
    }

    public WorkItem getWorkItem(TaskRepository repository, ITask task, IProgressMonitor monitor) throws CoreException {
        return getWorkItem(repository, task.getTaskId(), monitor);
    }

    /**
     * The composite task id is reduced to the numeric work item id. NumberUtils.toInt returns 0
     * for text that is not a number, so a bad id becomes a lookup of item 0 instead of an
     * exception.
     */
    public WorkItem getWorkItem(TaskRepository repository, String taskId, IProgressMonitor monitor)
            throws CoreException {
        return getWorkItemClient(repository, monitor).getWorkItemByID(
                NumberUtils.toInt(TFSUtil.getWorkitemIdFromCompositeTaskId(taskId)));
    }

    private WorkItemClient getWorkItemClient(TaskRepository repository, IProgressMonitor monitor) throws CoreException {
        return getConnection(repository, monitor).getWorkItemClient();
    }

    /**
     * DO NOT REFER to connection without synchronizing.
     */
    public synchronized void handleRepositorySettingsChanged() {
        if (connection != null) {
            connection.close();
            connection = null;
            repositoryConfiguration.clearConfiguration();
        }
    }

    public void performQuery(TaskRepository repository, IRepositoryQuery query, TaskDataCollector collector,
            IProgressMonitor monitor) throws CoreException {
        try {
            performQueryInternal(repository, query, collector, monitor);
        } catch (Exception e) {
            throw asCoreException(e, repository);
        }
    }

    /**
     * Runs a stored query chosen by the query's "query.guid" attribute. The base configuration is
     * loaded first because building task data needs it. A missing or malformed GUID fails when the
     * GUID is constructed.
     */
    private void performQueryInternal(TaskRepository repository, IRepositoryQuery query, TaskDataCollector collector,
            IProgressMonitor monitor) throws CoreException {
        monitor.beginTask(Messages.TFSClient_query_tfs, 5);
        ensureBaseConfiguration(repository, Policy.subMonitorFor(monitor, 1));
        final String queryGuid = query.getAttribute("query.guid"); //$NON-NLS-1$
        WorkItemClient client = getWorkItemClient(repository, Policy.subMonitorFor(monitor, 1));
        GUID storedQueryGuid = new GUID(queryGuid);
        StoredQuery storedQuery = client.getStoredQuery(storedQueryGuid);
        // refresh the project's queries and fetch the stored query again
        storedQuery.getProject().getQueryHierarchy().refresh();
        storedQuery.getProject().getQueryHierarchy().find(storedQueryGuid);
        storedQuery.getProject().getAndRefreshStoredQueries();
        storedQuery = client.getStoredQuery(storedQueryGuid);
        monitor.worked(1);
        Query tfsQuery = storedQuery.createQuery();
        WorkItemCollection results = null;
        // Link queries return links instead of work items, so they are flattened into a plain work
        // item query over every item those links touch.
        if (tfsQuery.isLinkQuery()) {
            results = performFlattenedLinkedQuery(tfsQuery);
        } else {
            results = storedQuery.runQuery();
        }
        monitor.worked(1);
        if (results != null) {
            try {
                IProgressMonitor workItemsMonitor = Policy.subMonitorFor(monitor, 2);
                // One tick per result row. Rows that are skipped or filtered out in
                // collectTaskData do not use up their tick.
                workItemsMonitor.beginTask(Messages.TFSClient_getting_item, results.size());
                collectTaskData(repository, collector, monitor, results, workItemsMonitor);
                workItemsMonitor.done();
            } catch (Exception e) {
                throw asCoreException(e, repository);
            } finally {
                monitor.done();
            }
        } else {
            // results == null, trouble
            throw new CoreException(new RepositoryStatus(repository, IStatus.ERROR, "com.selvovo.microsoft.tfs.core", //$NON-NLS-1$
                    RepositoryStatus.ERROR_REPOSITORY, Messages.TFSClient_query_not_supported));
        }
    }

    /**
     * Turns each result row into task data for the collector. One bad item does not stop the
     * others: a project that cannot be resolved skips the row, and a build failure is reported
     * through collector.failed under the item's composite id.
     */
    private void collectTaskData(TaskRepository repository, TaskDataCollector collector, IProgressMonitor monitor,
            WorkItemCollection results, IProgressMonitor workItemsMonitor) throws CoreException {
        for (int i = 0; i < results.size(); i++) {
            WorkItem workItem = results.getWorkItem(i);
            if (workItem != null) {
                try {
                    ensureProjectHasDetails(workItem.getType().getProject().getName(), repository,
                            Policy.subMonitorFor(monitor, 1));
                } catch (IllegalArgumentException e) {
                    continue;
                }
                // Rows that TFSTaskDataUtil.isTask rejects for this configuration are left out
                // without notice.
                if (TFSTaskDataUtil.isTask(workItem, getRepositoryConfiguration())) {
                    try {
                        TaskData taskData = TFSTaskDataBuilder.buildTaskData(repository, repositoryConfiguration,
                                workItem, true, Policy.subMonitorFor(workItemsMonitor, 1));
                        collector.accept(taskData);
                    } catch (CoreException e) {
                        collector.failed(TFSUtil.getCompositeTaskIdFromWorkitem(workItem), e.getStatus());
                    }
                }
            }
        }
    }

    /**
     * Collects every non-zero source and target id from the link query into a set, so duplicates
     * go away. For example, links 0→5, 5→7 and 5→9 give the ids {5, 7, 9}, which are then fetched
     * with the query's own display fields.
     */
    private WorkItemCollection performFlattenedLinkedQuery(Query tfsQuery) {
        // get the list of links
        Set<Integer> linkIds = new HashSet<Integer>();
        for (WorkItemLinkInfo linkInfo : tfsQuery.runLinkQuery()) {
            Integer sourceId = linkInfo.getSourceID();
            Integer targetId = linkInfo.getTargetID();
            if (sourceId.intValue() != 0) {
                linkIds.add(sourceId);
            }
            if (targetId.intValue() != 0) {
                linkIds.add(targetId);
            }
        }
        final String wiqlQuery = createWiqlQueryString(tfsQuery.getDisplayFieldList(), linkIds);
        // run the query using the id's from the links
        int[] taskIds = ArrayUtils.toPrimitive(linkIds.toArray(new Integer[linkIds.size()]));
        return tfsQuery.getWorkItemClient().query(taskIds, wiqlQuery);
    }

    /**
     * Builds a WIQL SELECT from the query's display fields, leaving out System.Links.LinkType
     * because a flat work item query has no link columns. For example, System.Id, System.Title and
     * System.Links.LinkType give "SELECT [System.Id],[System.Title] FROM WorkItems".
     */
    public String createWiqlQueryString(DisplayFieldList fieldList, Set<Integer> linkIds) {
        StringBuffer wiql = new StringBuffer();
        wiql.append("SELECT "); //$NON-NLS-1$
        for (int i = 0; i < fieldList.getSize(); i++) {
            FieldDefinition fd = fieldList.getField(i);
            if (!fd.getReferenceName().equalsIgnoreCase("System.Links.LinkType")) { //$NON-NLS-1$
                wiql.append('[');
                wiql.append(fieldList.getField(i).getReferenceName());
                wiql.append("],"); //$NON-NLS-1$
            }
        }
        // Drops the last character added, which is the trailing comma after the last field.
        wiql.setLength(wiql.length() - 1); // remove the last comma
        wiql.append(" FROM WorkItems"); //$NON-NLS-1$
        return wiql.toString();
    }

    public void setLocation(AbstractWebLocation location) {
        // A null location is rejected at once with an assertion failure, instead of showing up
        // later inside getCredentials.
        Assert.isNotNull(location);
        this.location = location;
    }

    /**
     * Refreshes the client caches, records the server version, and then reads the full repository
     * configuration from the server. The second getConnection returns the connection that was just
     * established, as long as the repository settings have not changed in between.
     */
    public void updateBaseRepositoryConfiguration(TaskRepository taskRepository, IProgressMonitor monitor)
            throws CoreException {
        monitor.beginTask(NLS.bind(Messages.TFSClient_updating_repo_config, "Microsoft Team Foundation Server"), //$NON-NLS-1$
                3);
        try {
            monitor.subTask(NLS.bind(Messages.TFSClient_connecting_to_0, taskRepository.getRepositoryUrl()));
            WorkItemClient client = getWorkItemClient(taskRepository, Policy.subMonitorFor(monitor, 1));
            monitor.worked(1);
            monitor.subTask(Messages.TFSClient_refreshing_cache);
            // clear the caches
            client.refreshCache();
            // update the version
            updateVersion(client);
            monitor.worked(1);
            ConfigurationReader.readAndApplyConfigurationFromServer(client, getConnection(taskRepository, monitor),
                    getRepositoryConfiguration(), taskRepository, Policy.subMonitorFor(monitor, 1));
        } catch (Exception e) {
            CoreException coreException = asCoreException(e, taskRepository);
            if (!Policy.isBackgroundMonitor(monitor)) {
                TasktopStatusHandler.log(coreException.getStatus());
            }
            throw coreException;
        } finally {
            monitor.done();
        }
    }

    /**
     * Loads the detailed configuration for one project and stores it in the repository
     * configuration under the project's name, replacing what was there. Failures are logged only
     * for foreground monitors.
     */
    public void updateProjectDetailsConfiguration(String projectName, TaskRepository taskRepository,
            IProgressMonitor monitor) throws CoreException {
        monitor.beginTask(NLS.bind(Messages.TFSClient_prj0_retrieving_types, projectName), 2);
        try {
            WorkItemClient client = getWorkItemClient(taskRepository, Policy.subMonitorFor(monitor, 1));
            ProjectConfiguration projectConfig = ConfigurationReader.getProjectConfigurationWithDetails(projectName,
                    client, getConnection(taskRepository, monitor), taskRepository, Policy.subMonitorFor(monitor, 1));
            repositoryConfiguration.updateProjectConfiguration(projectName, projectConfig);
        } catch (Exception e) {
            CoreException coreException = asCoreException(e, taskRepository);
            if (!Policy.isBackgroundMonitor(monitor)) {
                TasktopStatusHandler.log(coreException.getStatus());
            }
            throw coreException;
        } finally {
            monitor.done();
        }
    }

    /**
     * Fetches the project's stored queries from the server and replaces the cached query set for
     * that project.
     */
    public void updateProjectQueries(ProjectConfiguration project, TaskRepository taskRepository,
            IProgressMonitor monitor) throws CoreException {
        monitor.beginTask(NLS.bind(Messages.TFSClient_prj0_retrieving_queries, project.getProjectName()), 2);
        try {
            WorkItemClient client = getWorkItemClient(taskRepository, Policy.subMonitorFor(monitor, 1));
            Set<TFSQuery> queries = ConfigurationReader.getProjectStoredQueries(project.getProjectName(), client,
                    getConnection(taskRepository, monitor), taskRepository, Policy.subMonitorFor(monitor, 1));
            repositoryConfiguration.updateProjectQueries(project, queries);
        } catch (Exception e) {
            CoreException coreException = asCoreException(e, taskRepository);
            if (!Policy.isBackgroundMonitor(monitor)) {
                TasktopStatusHandler.log(coreException.getStatus());
            }
            throw coreException;
        } finally {
            monitor.done();
        }
    }

    private void updateVersion(WorkItemClient client) {
        repositoryConfiguration.setServerVersion(getServerVersion(client));
    }

    /**
     * Maps the work item service version to a server version: V1 gives TFS_2008, V3 gives TFS_2010
     * and V5 gives TFS_2012. Any other value is logged as a warning and yields null, and
     * updateVersion stores that null.
     */
    private TFSRepositoryConfiguration.ServerVersion getServerVersion(WorkItemClient client) {
        final WorkItemServerVersion workItemVersion = client.getVersion();
        if (workItemVersion == WorkItemServerVersion.V1) {
            return TFSRepositoryConfiguration.ServerVersion.TFS_2008;
        } else if (workItemVersion == WorkItemServerVersion.V3) {
            return TFSRepositoryConfiguration.ServerVersion.TFS_2010;
        } else if (workItemVersion == WorkItemServerVersion.V5) {
            return TFSRepositoryConfiguration.ServerVersion.TFS_2012;
        } else {
            TasktopStatusHandler.log(new Status(IStatus.WARNING, "com.selvovo.microsoft.tfs.core", "Unknown server version " //$NON-NLS-1$ //$NON-NLS-2$
                    + workItemVersion, new Exception()));
            return null;
        }
    }

    /**
     * Creates a work item from new task data in four monitor steps. The project comes from the
     * TEAM_PROJECT attribute value and the type from the TFS_TASK_KIND attribute value, and each
     * lookup fails with its own error if nothing is found. Unlike postTaskData, every root
     * attribute is applied, not only changed ones.
     */
    public RepositoryResponse createNewWorkItem(TaskRepository taskRepository, TaskData taskData,
            boolean justValidateNoPost, IProgressMonitor monitor) throws CoreException, TFSInvalidWorkItemException {
        monitor.beginTask(Messages.TFSClient_creating_work_item, 4);
        WorkItemClient wiClient = getWorkItemClient(taskRepository, Policy.subMonitorFor(monitor, 1));
        Project project = null;
        WorkItemType wiType = null;
        WorkItem workItem = null;
        project = wiClient.getProjects().get(
                taskData.getRoot().getMappedAttribute(TFSTaskSchema.getDefault().TEAM_PROJECT.getKey()).getValue());
        if (project == null) {
            throw new CoreException(new RepositoryStatus(taskRepository, IStatus.ERROR, "com.selvovo.microsoft.tfs.core", //$NON-NLS-1$
                    RepositoryStatus.ERROR_INTERNAL, Messages.TFSClient_could_not_find_project));
        }
        wiType = project.getWorkItemTypes().get(
                taskData.getRoot().getMappedAttribute(TFSTaskSchema.getDefault().TFS_TASK_KIND.getKey()).getValue());
        if (wiType == null) {
            throw new CoreException(new RepositoryStatus(taskRepository, IStatus.ERROR, "com.selvovo.microsoft.tfs.core", //$NON-NLS-1$
                    RepositoryStatus.ERROR_INTERNAL, Messages.TFSClient_could_not_find_workitem_type));
        }
        workItem = wiClient.newWorkItem(wiType);
        if (workItem == null) {
            throw new CoreException(new RepositoryStatus(taskRepository, IStatus.ERROR, "com.selvovo.microsoft.tfs.core", //$NON-NLS-1$
                    RepositoryStatus.ERROR_REPOSITORY, Messages.TFSClient_Could_not_create_new_work_item));
        }
        monitor.worked(1);
        TFSWorkItemBuilder builder = TFSWorkItemBuilder.updateFromChangedAttributes(taskData.getRoot().getAttributes()
                .values(), workItem, repositoryConfiguration);
        monitor.worked(1);
        if (justValidateNoPost) {
            validateWorkItem(builder, workItem, taskRepository);
        } else {
            saveWorkItem(builder, workItem, taskRepository);
        }
        monitor.done();
        // The task id in the response joins the work item id with the project's GUID through
        // TFSUtil.getCompositeTaskIdFromWorkitemId.
        return new RepositoryResponse(RepositoryResponse.ResponseKind.TASK_CREATED,
                String.valueOf(TFSUtil.getCompositeTaskIdFromWorkitemId(workItem.getID(), project.getGUID().toString())));
    }

    /**
     * Saves only after validateWorkItem passes. Save failures are converted by asCoreException,
     * while an invalid item leaves as TFSInvalidWorkItemException.
     */
    private void saveWorkItem(TFSWorkItemBuilder builder, WorkItem workItem, TaskRepository taskRepository)
            throws CoreException, TFSInvalidWorkItemException {
        // validate the creation
        if (validateWorkItem(builder, workItem, taskRepository)) {
            try {
                workItem.save();
            } catch (Exception e) {
                throw asCoreException(e, taskRepository);
            }
        }
    }

    /**
     * Returns true for a valid item and otherwise throws. Only invalid fields that the builder
     * changed go into the map, so the map can be empty when every invalid field is one the task
     * data never touched.
     */
    private boolean validateWorkItem(TFSWorkItemBuilder builder, WorkItem workItem, TaskRepository taskRepository)
            throws TFSInvalidWorkItemException {
        if (workItem.isValid()) {
            return true;
        }
        Iterator<Field> it = workItem.getFields().iterator();
        Map<Field, TaskAttribute> invalidFields = new HashMap<Field, TaskAttribute>();
        while (it.hasNext()) {
            Field field = it.next();
            if (field.getStatus() != FieldStatus.VALID) {
                // only pay attention to changed attributes, not other attributes which happen to be empty/inconsistent
                if (builder.getUpdatedAttributeFromField(field) != null) {
                    invalidFields.put(field, builder.getUpdatedAttributeFromField(field));
                }
            }
        }
        throw new TFSInvalidWorkItemException(new RepositoryStatus(taskRepository, IStatus.ERROR,
                "com.selvovo.microsoft.tfs.core", RepositoryStatus.ERROR_REPOSITORY, Messages.TFSClient_1), invalidFields); //$NON-NLS-1$
    }

    /**
     * Loads the base configuration only once. When it is already present, the sub-monitor tick is
     * still used up, so the caller's total work stays the same in both cases.
     */
    public void ensureBaseConfiguration(TaskRepository taskRepository, IProgressMonitor monitor) throws CoreException {
        if (!getRepositoryConfiguration().hasRepositoryConfiguration()) {
            updateBaseRepositoryConfiguration(taskRepository, Policy.subMonitorFor(monitor, 1));
        } else {
            // avoid progress monitor complaints from callers
            Policy.subMonitorFor(monitor, 1).worked(1);
        }
    }

    /**
     * Project details load only for a project the base configuration knows that has no work item
     * configurations yet. An unknown project name is ignored here.
     */
    public void ensureProjectHasDetails(String projectName, TaskRepository taskRepository, IProgressMonitor monitor)
            throws CoreException {
        ensureBaseConfiguration(taskRepository, monitor);
        ProjectConfiguration projectConfig = getRepositoryConfiguration().getProject(projectName);
        if (projectConfig != null && projectConfig.getWorkItemConfigurations() == null) {
            updateProjectDetailsConfiguration(projectName, taskRepository, Policy.subMonitorFor(monitor, 1));
        }
    }

    public void deleteWorkitem(TaskRepository repository, String taskId, IProgressMonitor monitor) throws CoreException {
        final String realTaskId = TFSUtil.getWorkitemIdFromCompositeTaskId(taskId);
        // Integer.valueOf throws NumberFormatException for a non-numeric id, unlike the lookup in
        // getWorkItem.
        getWorkItemClient(repository, monitor).deleteWorkItemByID(Integer.valueOf(realTaskId));
    }

    public Project[] getTeamProjects(TaskRepository repository, IProgressMonitor monitor) throws CoreException {
        return getConnection(repository, monitor).getWorkItemClient().getProjects().getProjects();
    }

    /**
     * Turns the identity the connection authenticated as into the user id form used by the
     * repository.
     */
    public String getUsernameFromConnection(TaskRepository repository, IProgressMonitor monitor) throws CoreException {
        TFSTeamProjectCollection connection = getConnection(repository, monitor);
        TFSIdentity identity = TFSIdentity.from(connection.getAuthenticatedIdentity());
        return identity.getUserId(repository);
    }

    /**
     * The order of checks matters. A CoreException passes through. Unauthorized and federated-auth
     * failures become login errors, and access failures become permission denied. A
     * TECoreException caused by a missing endpoint means an invalid URL. Transport or location
     * failures, direct or as the cause, and an unknown host inside a TECoreException mean the
     * repository was not found and keep the original message. Anything else becomes a generic
     * connection error.
     */
    private CoreException asCoreException(Throwable t, TaskRepository repository) {
        if (t instanceof CoreException) {
            return (CoreException) t;
        }
        RepositoryStatus status = null;
        if (t instanceof TFSUnauthorizedException || t instanceof TFSFederatedAuthException) {
            status = RepositoryStatus.createLoginError(repository.getRepositoryUrl(), "com.selvovo.microsoft.tfs.core"); //$NON-NLS-1$
        } else if (t instanceof TFSAccessException) {
            status = new RepositoryStatus(repository, IStatus.ERROR, "com.selvovo.microsoft.tfs.core", //$NON-NLS-1$
                    RepositoryStatus.ERROR_PERMISSION_DENIED, Messages.TFSClient_insufficient_permissions);
        } else if (t instanceof TECoreException && t.getCause() instanceof EndpointNotFoundException) {
            status = new RepositoryStatus(IStatus.ERROR, "com.selvovo.microsoft.tfs.core", //$NON-NLS-1$
                    RepositoryStatus.ERROR_REPOSITORY_NOT_FOUND, Messages.TFSClient_invalid_url, t);
        } else if (t instanceof TransportException || t.getCause() instanceof TransportException
                || t instanceof LocationException || t.getCause() instanceof LocationException
                || t instanceof TECoreException && t.getCause() instanceof UnknownHostException) {
            status = new RepositoryStatus(repository, IStatus.ERROR, "com.selvovo.microsoft.tfs.core", //$NON-NLS-1$
                    RepositoryStatus.ERROR_REPOSITORY_NOT_FOUND, t.getMessage(), t);
        } else {
            status = new RepositoryStatus(IStatus.ERROR, "com.selvovo.microsoft.tfs.core", //$NON-NLS-1$
                    RepositoryStatus.ERROR_REPOSITORY, Messages.TFSClient_error_connecting_to_server, t);
        }
        return new CoreException(status);
    }

}
