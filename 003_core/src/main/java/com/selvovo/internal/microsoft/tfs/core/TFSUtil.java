package com.selvovo.internal.microsoft.tfs.core;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.microsoft.tfs.core.TFSConnection;
import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.httpclient.Credentials;
import com.microsoft.tfs.core.httpclient.DefaultNTCredentials;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.util.URLEncode;
import com.selvovo.client.core.TasktopCoreUtil;
import com.selvovo.commons.core.util.TasktopStatusHandler;
import com.selvovo.commons.tasks.core.auth.AuthenticationUtil;
import com.selvovo.internal.microsoft.tfs.core.client.TFSClient;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.ProjectConfiguration;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.TFSQuery;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.TFSRepositoryConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.core.CoreUtil;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.tasks.core.IRepositoryManager;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.osgi.util.NLS;

public class TFSUtil {
	private static final String TFS_PATH = "/tfs";

	/**
	 * The trailing "(?:\W.*)?" lets more parameters follow, but only after a non-word character,
	 * so "artifactMoniker=12abc" does not match.
	 */
	public static final Pattern TASK_URL_PATTERN_2008 = Pattern.compile(
			"(https?://[^/]+)/WorkItemTracking/WorkItem.aspx\\?.*artifactMoniker=(\\d+)(?:\\W.*)?",
			Pattern.CASE_INSENSITIVE);
	/**
	 * The lookbehind stops "pguid=" from being read as the id. Group 1 is scheme and host only,
	 * since the optional /tfs is not captured, and group 2 is the work item id.
	 */
	public static final Pattern TASK_URL_PATTERN_2010 = Pattern.compile(
			"(https?://[^/]+)(?:" + TFS_PATH
					+ ")?/web/UI/Pages/WorkItems/WorkItemEdit.aspx\\?.*(?<!pgu)id=(\\d+)(?:\\W.*)?",
			Pattern.CASE_INSENSITIVE);
	public static final Pattern TASK_URL_PATTERN_2012 = Pattern.compile(
			"(https?://[^/]+(?:" + TFS_PATH
					+ ")?/[^/]+)/([^/]+)/_workitems#.*id=(\\d+)(?:\\W.*)?",
			Pattern.CASE_INSENSITIVE);
	public static final Pattern PROJECT_GUID_PATTERN_2010 = Pattern.compile(
			".*pguid=([a-fA-F\\d\\-]+).*", Pattern.CASE_INSENSITIVE);

	public static Date parseDate(String tfsDateString) throws ParseException {
		return parseDateLocalUS(tfsDateString, TFSCoreConstants.DATE_FORMATS);
	}

	public static String getQueryUrl(String repositoryUrl, TFSQuery query) {
		repositoryUrl = stripApiAndCollectionPath(repositoryUrl);
		try {
			repositoryUrl += "/web/UI/Pages/WorkItems/QueryResult.aspx?pguid=";
			repositoryUrl += query.getProjectGuid();
			// URLEncoder turns spaces into "+". The "/" after the name is a literal path
			// separator.
			repositoryUrl += "&path=" + URLEncoder.encode(query.getProjectName(), "UTF-8") + "/";
			if (query.isTeamQuery()) {
				repositoryUrl += URLEncoder.encode("Team Queries", "UTF-8");
			} else {
				repositoryUrl += URLEncoder.encode("My Queries", "UTF-8");
			}
			repositoryUrl += "/" + URLEncoder.encode(query.getName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// On this failure the URL built so far is returned.
			TasktopStatusHandler.log(new Status(IStatus.WARNING, "com.selvovo.microsoft.tfs.core", NLS.bind(
					Messages.TFSUtil_Could_not_encode_query, repositoryUrl)));
		}

		return repositoryUrl;
	}

	public static String getCompositeTaskIdFromWorkitem(WorkItem workItem) {
		return getCompositeTaskIdFromWorkitemId(workItem.getID(), workItem.getType().getProject().getGUID()
				.getGUIDString());
	}

	public static String getCompositeTaskIdFromWorkitemId(int taskId, String projectGuid) {
		// The parts are joined as guid + "_id_" + id before encoding, so guid G and id 42 give
		// "G_id_42".
		return CoreUtil.encode(projectGuid + COMPOSITE_ID_SEPARATOR + taskId);
	}

	public static String getWorkitemIdFromCompositeTaskId(String compositeTaskId) {
		String decoded = CoreUtil.decode(compositeTaskId);
		// The input is returned still encoded. getAuthenticatedUrl relies on this, treating a
		// result equal to the task id as a parse failure.
		if (decoded.indexOf(COMPOSITE_ID_SEPARATOR) == -1) {
			// taskId does not refer to a TFS task (perhaps it is a command line task-id)
			return compositeTaskId;
		}
		// The id is taken after the last separator, while the project part ends at the first one.
		return decoded.substring(decoded.lastIndexOf(COMPOSITE_ID_SEPARATOR) + COMPOSITE_ID_SEPARATOR.length());
	}

	public static String getProjectIdFromCompositeTaskId(String compositeTaskId) {
		String decoded = CoreUtil.decode(compositeTaskId);
		if (decoded.indexOf(COMPOSITE_ID_SEPARATOR) == -1) {
			// taskId does not refer to a TFS task (perhaps it is a command line task-id)
			return null;
		}
		return decoded.substring(0, decoded.indexOf(COMPOSITE_ID_SEPARATOR));
	}

	public static boolean checkAuthenticated(IProgressMonitor monitor) throws CoreException {
		// Authorization is checked before feature enablement. Both failures use status code 7.
		if (!AuthenticationUtil.isAuthorized(monitor)) {
			throw new CoreException(new RepositoryStatus(IStatus.WARNING, "com.selvovo.microsoft.tfs.core",
					7, AuthenticationUtil.getValidationStateMessage()));
		} else if (AuthenticationUtil.isPurchase() && !AuthenticationUtil.hasFeatureEnablement("com.selvovo.microsoft.tfs")) {
			throw new CoreException(new RepositoryStatus(IStatus.WARNING, "com.selvovo.microsoft.tfs.core",
					7, NLS.bind(Messages.TFSUtil_Enterprise_only,
							"Microsoft Team Foundation Server")));
		}
		return true;
	}

	public static List<String> getClosedStates(TaskRepository r) {
		String closedStateValue;
		if (r == null || r.getRepositoryUrl() == null) {
			closedStateValue = StringUtils.join(TFSCoreConstants.DEFAULT_CLOSED_STATES, ",");
		} else {
			// The key must match the one in saveClosedStates.
			closedStateValue = TFSCorePlugin.getDefault().getPreferenceNodeInstanceScope()
					.get("completion_states" + CoreUtil.encode(r.getRepositoryUrl()),
							StringUtils.join(TFSCoreConstants.DEFAULT_CLOSED_STATES, ","));
		}
		List<String> closedStates = new ArrayList<String>();
		// Values are lowercased on read, while saveClosedStates stores them as given, so callers
		// must compare in lowercase. Trailing empty entries are dropped by split.
		for (String closedState : closedStateValue.split(",")) {
			closedStates.add(closedState.toLowerCase());
		}
		return closedStates;
	}

	/**
	 * Unlike getClosedStates, this needs r and its URL to be non-null.
	 */
	public static void saveClosedStates(TaskRepository r, List<String> closedStates) {
		TFSCorePlugin.getDefault().getPreferenceNodeInstanceScope()
				.put("completion_states" + CoreUtil.encode(r.getRepositoryUrl()),
						StringUtils.join(closedStates.toArray(), ","));
	}

	/**
	 * The 2012 pattern is tried first. The result is 0 when the URL is blank or matches no
	 * pattern, and NumberUtils.toInt also gives 0 for digits beyond the int range.
	 */
	public static int getWorkitemIdFromTaskUrl(String taskUrl) {
		if (StringUtils.isNotBlank(taskUrl)) {
			Matcher matcher = TASK_URL_PATTERN_2012.matcher(taskUrl);
			if (matcher.matches()) {
				return NumberUtils.toInt(matcher.group(3));
			}
			matcher = TASK_URL_PATTERN_2010.matcher(taskUrl);
			if (matcher.matches()) {
				return NumberUtils.toInt(matcher.group(2));
			}
			matcher = TASK_URL_PATTERN_2008.matcher(taskUrl);
			if (matcher.matches()) {
				return NumberUtils.toInt(matcher.group(2));
			}
		}
		return 0;
	}

	/**
	 * TFS has a simpler set of credentials than specified by the TaskRepository APIs.
	 * 
	 * @param connection
	 * @param taskRepository
	 */
	public static void setRepositoryCredentialsFromConnection(TFSConnection connection,
			final TaskRepository taskRepository) {
		Credentials credentials = connection.getCredentials();
		if (credentials instanceof UsernamePasswordCredentials) {
			UsernamePasswordCredentials usernamePasswordCredentials = (UsernamePasswordCredentials) credentials;
			// Without a password no credentials are stored, and only the username is kept as a
			// property. Credential types other than the two handled leave the repository
			// unchanged.
			if (usernamePasswordCredentials.getPassword() != null) {
				AuthenticationCredentials mylynCredentials = new AuthenticationCredentials(
						usernamePasswordCredentials.getUsername(), usernamePasswordCredentials.getPassword());
				taskRepository.setCredentials(AuthenticationType.REPOSITORY, mylynCredentials, true);
			} else {
				taskRepository.setProperty("com.selvovo.microsoft.tfs.property.profile.username.no.pw",
						usernamePasswordCredentials.getUsername());
			}
		} else if (credentials instanceof DefaultNTCredentials) {
			taskRepository.setProperty("com.selvovo.microsoft.tfs.property.profile.use.default.credentials",
					Boolean.toString(true));
		}
	}

	public static String getTaskUrl(String repositoryUrl, String taskId) {
		// Returns null when either argument is blank or the id has no composite separator. The
		// link is always in the 2010 page form.
		if (StringUtils.isNotBlank(repositoryUrl) && StringUtils.isNotBlank(taskId)
				&& TFSUtil.getProjectIdFromCompositeTaskId(taskId) != null) {
			String taskUrl = stripApiAndCollectionPath(repositoryUrl);
			taskUrl += "/web/UI/Pages/WorkItems/WorkItemEdit.aspx";
			taskUrl += "?pguid=" + TFSUtil.getProjectIdFromCompositeTaskId(taskId);
			taskUrl += "&id=" + TFSUtil.getWorkitemIdFromCompositeTaskId(taskId);
			return taskUrl;
		}
		return null;
	}

	/**
	 * @param repositoryUrl
	 *            something like http://tfs:8080/tfs/ProjectCollection/Services/v3.0/LocationService.asmx
	 * @return http://hostname:port/tfs
	 */
	private static String stripApiAndCollectionPath(String repositoryUrl) {
		if (StringUtils.isNotBlank(repositoryUrl)) {
			Matcher m = STRIP_API_AND_COLLECTION_PATTERN.matcher(repositoryUrl);
			if (m.matches()) {
				return m.group(1) + Objects.firstNonNull(m.group(2), "");
			}
		}
		return null;
	}

	/** Attempts to infer a repository URL from a given task URL. */
	public static String getRepositoryUrlFromTaskUrl(String taskUrl) {
		// taskUrl must not be null here, unlike in getTaskIdFromTaskUrl. For 2012 and 2008 links
		// the captured prefix is returned even when no repository is registered. For 2010 links
		// null is returned unless a registered repository knows the project GUID.
		Matcher matcher = TASK_URL_PATTERN_2012.matcher(taskUrl);
		if (matcher.matches()) {
			return getExistingRepositoryUrl(matcher.group(1));
		}
		matcher = TASK_URL_PATTERN_2010.matcher(taskUrl);
		if (matcher.matches()) {
			// In TFS 2010, the project GUID is part of the URL.
			String repositoryUrl = matcher.group(1);
			String projectGuid = getProjectGuidFrom2010TaskUrl(taskUrl);
			if (repositoryUrl != null && projectGuid != null) {
				TaskRepository repo = findRepository(repositoryUrl, projectGuid);
				if (repo != null) {
					return repo.getRepositoryUrl();
				}
			}
			return null;
		}
		matcher = TASK_URL_PATTERN_2008.matcher(taskUrl);
		if (matcher.matches()) {
			return getExistingRepositoryUrl(matcher.group(1));
		}
		return null;
	}

	/** @return the unique ID uniquely identifying a work item */
	public static String getTaskIdFromTaskUrl(String taskUrl) {
		if (taskUrl == null) {
			return null;
		}
		String taskId = null;
		String projectGuid = null;
		Matcher matcher = TASK_URL_PATTERN_2012.matcher(taskUrl);
		if (matcher.matches()) {
			// TFS 2012 URLs name the project, so the project has to be looked up by name
			String repositoryUrl = matcher.group(1);
			// The project segment is URL-encoded in the link and is decoded here before the name
			// lookup.
			String projectName = urlDecode(matcher.group(2));
			taskId = matcher.group(3);

			TaskRepository repo = findRepository(repositoryUrl);
			if (repo != null) {
				// find project guid by project name.
				TFSRepositoryConfiguration config = getClient(repo).getRepositoryConfiguration();
				// If no repository or project matches the name, projectGuid stays null and the
				// method returns null.
				if (config != null && config.getProject(projectName) != null) {
					projectGuid = config.getProject(projectName).getGuid();
				}
			}
		} else {
			matcher = TASK_URL_PATTERN_2010.matcher(taskUrl);
			if (matcher.matches()) {
				// In TFS 2010, the project GUID is part of the URL.
				taskId = matcher.group(2);
				projectGuid = getProjectGuidFrom2010TaskUrl(taskUrl);
			}
		}
		// 2008 URLs never reach here with a GUID because they carry none, so they always give
		// null.
		if (taskId != null && projectGuid != null) {
			try {
				// A digit run too long for an int throws here and yields null.
				return TFSUtil.getCompositeTaskIdFromWorkitemId(Integer.parseInt(taskId), projectGuid);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	private static String getExistingRepositoryUrl(String repositoryUrl) {
		TaskRepository repo = findRepository(repositoryUrl);
		if (repo != null) {
			// There is an existing repository, so use that URL (which may have a path)
			return repo.getRepositoryUrl();
		}
		return repositoryUrl;
	}

	private static TaskRepository findRepository(String repositoryUrl) {
		IRepositoryManager rm = TasktopCoreUtil.getRepositoryManager();
		if (rm == null) {
			TasktopStatusHandler.log(new Status(IStatus.ERROR, "com.selvovo.microsoft.tfs.core",
					"RepositoryManager not initialized", new Exception()));
			return null;
		}
		Set<TaskRepository> tfsRepos = rm.getRepositories("com.selvovo.microsoft.tfs");
		for (TaskRepository repo : tfsRepos) {
			// This is a prefix match. If several repositories share the prefix, whichever the set
			// yields first wins.
			if (repo.getRepositoryUrl().startsWith(repositoryUrl)) {
				return repo;
			}
		}
		return null;
	}

	private static TaskRepository findRepository(String url, String projectGuid) {
		// Find the registered repository with that URL and that project GUID
		IRepositoryManager rm = TasktopCoreUtil.getRepositoryManager();
		if (rm == null) {
			TasktopStatusHandler.log(new Status(IStatus.ERROR, "com.selvovo.microsoft.tfs.core",
					"RepositoryManager not initialized", new Exception()));

			return null;
		}

		Set<TaskRepository> tfsRepos = rm.getRepositories("com.selvovo.microsoft.tfs");
		for (TaskRepository repo : tfsRepos) {
			if (repo.getRepositoryUrl().startsWith(url)) {
				// A URL prefix match is not enough here. The repository's configuration must also
				// list the project GUID.
				TFSRepositoryConfiguration config = getClient(repo).getRepositoryConfiguration();
				if (config != null && config.getProjectByGuid(projectGuid) != null) {
					return repo;
				}
			}
		}
		return null;
	}

	private static String getProjectGuidFrom2010TaskUrl(String taskUrl) {
		Matcher matcher = TFSUtil.PROJECT_GUID_PATTERN_2010.matcher(taskUrl);
		if (matcher.matches()) {
			String project = matcher.group(1);
			if (project != null) {
				return urlDecode(project);
			}
		}
		return null;
	}

	private static TFSClient getClient(TaskRepository repo) {
		return TFSCorePlugin.getRepositoryConnector().getClientManager().getClient(repo);
	}

	public static String getDateInMsAsString(String toParse) {
		if (toParse == null) {
			return null;
		}

		try {
			Date parsed = TFSUtil.parseDate(toParse);
			// The result is epoch milliseconds as a decimal string. It is null for null or
			// unparseable input, and the failure is logged.
			return String.valueOf(parsed.getTime());
		} catch (ParseException e) {
			TasktopStatusHandler.log(new Status(IStatus.WARNING, "com.selvovo.microsoft.tfs.core", NLS.bind(
					Messages.TFSUtil_CouldNotParseDate, toParse), e));
			return null;
		}
	}

	/**
	 * Separates the passed in username into it's Domain and UserName parts.
	 * 
	 * @param userName
	 *            A String representing a domain\\userName pair.
	 * @return A WindowsCredentials object with the Domain and UserName fields filled in. Will
	 *         translate null values for either the domain or userName into the correct form.
	 */
	public static WindowsCredentials getDomainAndUserName(String userName) {
		String domain = null;
		String user = null;

		if (userName != null) {
			String[] domainAndName = StringUtils.splitPreserveAllTokens(userName, "\\");

			if (domainAndName.length == 2) {
				domain = (StringUtils.isBlank(domainAndName[0])) ? null : domainAndName[0];
				user = domainAndName[1];
			}

			if (user == null) {
				user = userName;
			}
		}

		return new WindowsCredentials(user, domain);
	}

	/**
	 * Provides a default path for webservices when none is given. If a path is provided, it is left
	 * untouched.
	 * 
	 * @param url
	 *            A non-null String representing a base URL.
	 * @return The passed on URL if a path is provided or the URL with a path appended.
	 */
	public static String appendServicePath(String url) {
		Assert.isNotNull(url);

		if (!url.contains("/Services/v3.0/LocationService.asmx")) {
			return url + "/Services/v3.0/LocationService.asmx";
		}

		return url;
	}

	/***
	 * Checks against URLs to check for uniqueness. This will compare with the "/Services/v3.0/LocationService.asmx"
	 * appended to each repository if it is absent.
	 * 
	 * @param url
	 *            A non-null String representing a base URL.
	 * @param repositoryManager
	 *            A non-null IRepositoryManager to check for uniqueness against.
	 * @return Returns an error string if the repository is not unique. Otherwise, the return value is null.
	 */
	public static String isUniqueUrl(String url, IRepositoryManager repositoryManager) {
		Assert.isNotNull(url);
		Assert.isNotNull(repositoryManager);

		String urlWithServicePath = TFSUtil.appendServicePath(url);
		List<TaskRepository> repositories = repositoryManager.getAllRepositories();

		for (TaskRepository r : repositories) {
			// Both sides are normalized, so URLs with and without the service path count as equal.
			// The check is exact and case-sensitive and runs over repositories of every kind.
			if (TFSUtil.appendServicePath(r.getRepositoryUrl()).equals(urlWithServicePath)) {
				return Messages.TFSUtil_Repository_already_exists;
			}
		}

		return null;
	}

	public static CoreException newCoreException(int statusCode, String message) {
		return new CoreException(new RepositoryStatus(IStatus.ERROR, "com.selvovo.microsoft.tfs.core", statusCode, message));
	}

	public static String getAuthenticatedUrl(ITask task) {
		IRepositoryManager rm = TasktopCoreUtil.getRepositoryManager();
		if (rm == null) {
			TasktopStatusHandler.log(new Status(IStatus.ERROR, "com.selvovo.microsoft.tfs.core",
					"RepositoryManager not initialized", new Exception()));

			return null;
		}
		TaskRepository repo = rm.getRepository("com.selvovo.microsoft.tfs", task.getRepositoryUrl());

		if (repo != null) {
			TFSClient client = getClient(repo);
			TFSRepositoryConfiguration rc = client.getRepositoryConfiguration();

			String repositoryUrl = repo.getRepositoryUrl();
			String taskUrl = stripApiAndCollectionPath(repositoryUrl);
			if (rc != null) {
				String workItemId = getWorkitemIdFromCompositeTaskId(task.getTaskId());
				String projectId = getProjectIdFromCompositeTaskId(task.getTaskId());
				// These checks reject a task id that has no separator or has nothing after it.
				if (projectId == null || workItemId.equals(task.getTaskId()) || workItemId.isEmpty()) {
					TasktopStatusHandler.log(new Status(IStatus.ERROR, "com.selvovo.microsoft.tfs.core",
							"Failed to parse task ID " + task.getTaskId(), new Exception()));
					return null;
				}
				switch (rc.getServerVersion()) {
				case TFS_2008:
					// http://TFSServer:Port/VirtualDirectory/WorkItemTracking/WorkItem.aspx?artifactMoniker=5429
					taskUrl += "/WorkItemTracking/WorkItem.aspx?artifactMoniker=" + workItemId;
					break;
				case TFS_2010:
				case UNKNOWN:
					// http://TFSServer:Port/tfs/ProjectCollection/web/UI/Pages/WorkItems/WorkItemEdit.aspx?id=5429&pguid=ProjectGuid
					// default to TFS 2010
					taskUrl += "/web/UI/Pages/WorkItems/WorkItemEdit.aspx?id=" + workItemId + "&pguid="
							+ urlEncode(projectId);
					break;
				case TFS_2012:
					// http://TFSServer:Port/tfs/DefaultCollection/Project/_workitems#id=5667&_a=edit
					// Need to remove possible Services URL
					repositoryUrl = StringUtils.removeEnd(repositoryUrl, "/Services/v3.0/LocationService.asmx");

					final ProjectConfiguration project = rc.getProjectByGuid(projectId);
					// If the GUID is not in the configuration, taskUrl stays the stripped base
					// URL.
					if (project != null) {
						// URLEncoder turns spaces into "+", which a path segment would keep as a
						// literal plus. "My Project" becomes "My%20Project". A real "+" in the
						// name is already "%2B", so this replace does not touch it.
						String projectName = urlEncode(project.getProjectName()).replace("+", "%20");
						taskUrl = repositoryUrl + "/" + projectName + "/_workitems#id=" + workItemId
								+ "&_a=edit";
					}
					break;
				default:
					TasktopStatusHandler.log(new Status(IStatus.ERROR, "com.selvovo.microsoft.tfs.core",
							"Unknown server version " + rc.getServerVersion(), new Exception()));
					break;
				}
			}
			// When no configuration is loaded, only the stripped base URL is returned.
			return taskUrl;
		} else {
			// fallback...
			String repositoryUrl = task.getRepositoryUrl();
			return stripApiAndCollectionPath(repositoryUrl);
		}
	}

	private static String urlEncode(String string) {
		try {
			return URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// can't happen with UTF-8, but just in case
			TasktopStatusHandler.log(new Status(IStatus.ERROR, "com.selvovo.microsoft.tfs.core", "UTF-8 encoding failed", e));
			// The single-argument form uses the platform default encoding.
			return URLEncoder.encode(string);
		}
	}

	private static String urlDecode(String string) {
		try {
			return URLDecoder.decode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// can't happen with UTF-8, but just in case
			TasktopStatusHandler.log(new Status(IStatus.ERROR, "com.selvovo.microsoft.tfs.core", "UTF-8 decoding failed", e));
			return URLDecoder.decode(string);
		}
	}

	/*
	 * @param str The date to parse
	 * 
	 * @param parsePatterns Array containing all the patterns possible for the date to parse
	 * 
	 * @return The Date representing the parsed String in US format locale
	 * 
	 * @throws ParseException if none of the possible patterns work
	 */
	private static Date parseDateLocalUS(String str, String[] parsePatterns) throws ParseException {
		// A null string or an empty pattern list fails with error offset -1, the same as no
		// pattern matching.
		if ((str == null) || ArrayUtils.isEmpty(parsePatterns)) {
			throw new ParseException(Messages.TFSUtil_unable_to_parse_date + str, -1);
		}

		SimpleDateFormat parser = null;
		ParsePosition pos = new ParsePosition(0);

		// A single parser is reused across patterns. Patterns are tried in array order and the
		// first one that consumes the whole string wins, so trailing text makes a pattern fail.
		// Locale.US fixes month and day names.
		for (String parsePattern : parsePatterns) {
			if (parser == null) {
				parser = new SimpleDateFormat(parsePattern, Locale.US);
			} else {
				parser.applyPattern(parsePattern);
			}

			// The position must be reset, or the next pattern would start where the last attempt
			// stopped.
			pos.setIndex(0);
			Date date = parser.parse(str, pos);
			if ((date != null) && (pos.getIndex() == str.length())) {
				return date;
			}
		}

		throw new ParseException(Messages.TFSUtil_unable_to_parse_date + str, -1);
	}

	/*
	 * Checks the repository property "includeDomainInUserId" This should really be a preference
	 * node or something rather than being based on a property.
	 */
	public static boolean shouldIncludeDomainInUserId(final TaskRepository repository) {
		if ((repository != null)
				&& BooleanUtils.toBoolean(repository
						.getProperty("com.selvovo.microsoft.tfs.property.includeDomainInUserId"))) {
			return true;
		}
		return false;
	}

	public static CoreException createDuplicateUserException(String username) {
		return new CoreException(new RepositoryStatus(IStatus.ERROR,
				"com.selvovo.microsoft.tfs.core",
				RepositoryStatus.ERROR_INTERNAL,
				NLS.bind(Messages.TFSUtil_user_0_is_duplicate, username)));
	}

	/**
	 * Ensures that the given url contains the specified collection name. A trailing
	 * "/Services/v3.0/LocationService.asmx" is ignored.
	 * 
	 * Note that the comparison is case-insensitive.
	 * 
	 * @param url
	 *            A URL which may be encoded or not and may or may not include a "/Services/v3.0/LocationService.asmx"
	 *            tail.
	 * @param collectionName
	 *            the name of the TFS collection, cannot be null
	 * @throws CoreException
	 *             if the url does not contain the collectionName
	 */
	public static void ensureCollectionInUrl(String url, String collectionName) throws CoreException {
		Preconditions.checkArgument(StringUtils.isNotBlank(url));
		Preconditions.checkArgument(StringUtils.isNotBlank(collectionName));

		// Use the path to narrow the search window and remove any service path
		String path = URIUtil.getPathQuery(url);
		path = StringUtils.removeEnd(path, "/Services/v3.0/LocationService.asmx");

		// Collection may be encoded or not
		String encodedName = URLEncode.encode(collectionName);

		// This is a case-insensitive substring test on either form, so a name contained in a
		// longer segment also passes.
		if (!StringUtils.containsIgnoreCase(path, encodedName)
				&& !StringUtils.containsIgnoreCase(path, collectionName)) {
			throw new CoreException(new RepositoryStatus(IStatus.ERROR,
					"com.selvovo.microsoft.tfs.core",
					RepositoryStatus.ERROR_REPOSITORY,
					com.selvovo.internal.microsoft.tfs.core.client.Messages.TFSClient_CollectionMissingMessage));
		}
	}

	public static boolean isTfs2008Enabled() {
		String enabled = System.getProperty("tfs2008Enabled");
		// An empty value, as from a property given with no value, counts as enabled. Otherwise
		// BooleanUtils accepts words such as "true", "yes" or "on", and a missing property means
		// disabled.
		return "".equals(enabled) || BooleanUtils.toBoolean(enabled);
	}

	/**
	* A Pattern capturing the Web scheme, host and port { http(s), host and port } (as the first group) and an optional /tfs path (as the second group).
	* An example url is: http://tfs:8080/tfs/ProjectCollection/Services/v3.0/LocationService.asmx
	*/
	private static final Pattern STRIP_API_AND_COLLECTION_PATTERN = Pattern.compile("(https?://[^/]+)("
			+ TFS_PATH + ")?(?:/.*)?");

	private static final String COMPOSITE_ID_SEPARATOR = "_id_";
	private static final String WORKITEM_QUERY_2008 = "/WorkItemTracking/WorkItem.aspx?artifactMoniker=";

	private TFSUtil() {
		// Utility class
	}
}
