/*
 * Static helpers that connect a Mylyn task repository to a Jazz team repository and turn Jazz
 * failures into Mylyn repository errors. validateLogin runs the steps in order: it gets the team
 * repository for the URL and logs out a session held by a different user, applies the proxy
 * settings, logs in with credentials captured in a login handler, and then checks that the client
 * and server versions match. asCoreException turns any exception from these calls into a
 * CoreException with a RepositoryStatus code, adding a hint to the message. The remaining helpers
 * read repository properties, look up work item types and filter lists by type.
 */
package com.selvovo.internal.ibm.rtc.sdk.core;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepository.ILoginHandler;
import com.ibm.team.repository.client.ServerVersionCheckException;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.util.RepositoryUtil;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.transport.client.AuthenticationException;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.MultiStaleDataException;
import com.selvovo.client.core.TasktopCoreUtil;
import com.selvovo.commons.core.util.TasktopStatusHandler;
import com.selvovo.commons.tasks.core.auth.AuthenticationUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.ProtocolException;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.commons.net.WebUtil;
import org.eclipse.mylyn.internal.commons.net.AuthenticatedProxy;
import org.eclipse.mylyn.tasks.core.IRepositoryManager;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Version;

public class RtcUtil {

	/**
	 * Fallback key in the client compatibility map, used by getClientVersion only when the RTC key
	 * has no entry.
	 */
	private static final String COM_IBM_TEAM_JAZZ_FOUNDATION = "com.ibm.team.jazz.foundation";

	private static final String COM_IBM_TEAM_RTC = "com.ibm.team.rtc";

	/**
	 * Regex that splits a version string at the first whitespace or capital M, so "4.0.1M2" or
	 * "4.0.1 M2" leaves "4.0.1" for Version.parseVersion.
	 */
	private static final String QUALIFIER_SEPARATOR = "[\\sM]";

	/**
	 * Determines if this task repository query is an RTC stored query.
	 * 
	 * @param query
	 *            the query to check
	 * @return true if this is a stored query.
	 */
	public static boolean isStoredQuery(IRepositoryQuery query) {
		// Boolean.valueOf gives false for a missing attribute (null) and for any text other than
		// "true" in any letter case.
		return Boolean.valueOf(query.getAttribute(IRtcCoreConstants.QUERY_IS_STORED));
	}

	/**
	 * Same as the two-argument form with no web location, so the expected user name comes from the
	 * registered task repository.
	 */
	public static ITeamRepository getRtcTeamRepository(String url) {
		return getRtcTeamRepository(url, null);
	}

	/**
	 * Returns the team repository for the URL, logging out its current session when the logged-in
	 * user differs from the expected one. The expected name comes from the web location's
	 * repository credentials if a web location is given, otherwise from the task repository
	 * registered for the URL.
	 */
	public static ITeamRepository getRtcTeamRepository(String url, AbstractWebLocation webLocation) {
		ITeamRepository teamRepository = TeamPlatform.getTeamRepositoryService().getTeamRepository(url);
		IContributor loggedInUser = teamRepository.loggedInContributor();
		if (loggedInUser != null) {
			// if a different user is logged in, log it and log out of the repo.
			TaskRepository taskRepository = getTaskRepository(url);
			String username = null;
			if (webLocation != null) {
				String webLocationUsername = null;
				// If the web location has no repository credentials, the expected name stays null,
				// and a logged-in user with a non-null id is then logged out.
				if (webLocation.getCredentials(AuthenticationType.REPOSITORY) != null) {
					webLocationUsername = webLocation.getCredentials(AuthenticationType.REPOSITORY).getUserName();
				}
				username = webLocationUsername;
			} else if (taskRepository != null) {
				username = taskRepository.getUserName();
			} else {
				// No task repository is known for this URL, so the logged-in session is kept.
				return teamRepository;
			}

			// The check ignores letter case, so a session for "Alice" is kept when the expected
			// name is "alice".
			if (!StringUtils.equalsIgnoreCase(loggedInUser.getUserId(), username)) {
				handleWrongUserLoggedIn(teamRepository, loggedInUser, username);
			}
		}

		return teamRepository;
	}

	/**
	 * Logs that a different user is logged in and logs out that user.
	 * 
	 * @param teamRepository
	 * @param loggedInUser
	 * @param username
	 */
	private static void handleWrongUserLoggedIn(ITeamRepository teamRepository, IContributor loggedInUser,
			String username) {
		TasktopStatusHandler.log(new Status(IStatus.INFO, RtcCorePlugin.PLUGIN_ID, NLS.bind(
				Messages.RtcUtil_wrong_user_logged_in__logging_out, loggedInUser.getUserId(), username)));
		teamRepository.logout();
	}

	public static TaskRepository getTaskRepository(String url) {
		IRepositoryManager manager = TasktopCoreUtil.getRepositoryManager();
		// Gives null when no repository manager is available as well as when no repository of this
		// connector kind has this URL.
		return manager == null ? null : manager.getRepository(IRtcCoreConstants.CONNECTOR_KIND, url);
	}

	public static void checkLicense(IProgressMonitor monitor) throws CoreException {
		// Throws a WARNING status rather than an ERROR when the feature is not authorized.
		if (AuthenticationUtil.isNotAuthorized("com.selvovo.ibm.rtc", monitor)) {
			Status status = new Status(IStatus.WARNING, "com.selvovo.ibm.rtc.sdk.core", Messages.RtcSdkIRtcCoreConstants_Feature_Disabled_MSG);
			throw new CoreException(status);
		}
	}

	/**
	 * Credentials from the web location win when it has repository credentials. Otherwise
	 * taskRepository must be non-null, and a repository without stored credentials gives a handler
	 * that answers with null user id and password.
	 */
	private static ILoginHandler createLoginHandler(TaskRepository taskRepository, AbstractWebLocation webLocation) {
		final String username;
		final String password;
		if (webLocation != null && webLocation.getCredentials(AuthenticationType.REPOSITORY) != null) {
			AuthenticationCredentials credentials = webLocation.getCredentials(AuthenticationType.REPOSITORY);
			username = credentials.getUserName();
			password = credentials.getPassword();
		} else {
			AuthenticationCredentials credentials = taskRepository.getCredentials(AuthenticationType.REPOSITORY);
			if (credentials == null) {
				username = null;
				password = null;
			} else {
				username = credentials.getUserName();
				password = credentials.getPassword();
			}
		}
		// The handler captures the credentials once, so every challenge returns the same values
		// even if the stored credentials change later.
		return new ITeamRepository.ILoginHandler() {
			public ILoginInfo challenge(ITeamRepository repository) {
				return new ILoginInfo() {
					public String getUserId() {
						return username;
					}

					public String getPassword() {
						return password;
					}
				};
			}
		};
	}

	/**
	 * Prefers the RTC entry and falls back to the foundation entry; returns null when neither key
	 * is present.
	 */
	public static String getClientVersion() {
		Map<String, String> compatibilityMap = ComponentConfigurationRegistry.INSTANCE.getClientCompatibilityMap();
		String clientVersion = compatibilityMap.get(COM_IBM_TEAM_RTC);
		if (clientVersion == null) {
			clientVersion = compatibilityMap.get(COM_IBM_TEAM_JAZZ_FOUNDATION);
		}
		return clientVersion;
	}

	public static String getServerVersion(ITeamRepository teamRepository, IProgressMonitor monitor) throws CoreException {
		try {
			// Any TeamRepositoryException goes through asCoreException, so a wrapped
			// RepositoryStatus or a known failure type keeps its specific code.
			return RepositoryUtil.getRepositoryVersion(teamRepository, monitor);
		} catch (TeamRepositoryException e) {
			throw RtcUtil.asCoreException(NLS.bind(Messages.RtcSdkUtil_error_fetching_server_version, e.getMessage()),
					e);
		}
	}

	public static String stripJazzErrorCode(String errorMessage) {
		// Removes every token that starts with CRJAZ together with the one whitespace character
		// after it, e.g. "CRJAZ1234E Item not found" becomes "Item not found"; a code at the very
		// end, with no whitespace after it, is left in place.
		return errorMessage.replaceAll("CRJAZ\\S*\\s", "");
	}

	public static void validateLogin(final TaskRepository taskRepository, IProgressMonitor monitor)
			throws CoreException {
		validateLogin(taskRepository, null, monitor);
	}

	public static void validateLogin(final TaskRepository taskRepository, AbstractWebLocation webLocation,
			IProgressMonitor monitor) throws CoreException {
		ITeamRepository teamRepository;
		try {
			// An IllegalArgumentException from the repository lookup or from the proxy step is
			// reported as a network error for an invalid URL.
			teamRepository = getRtcTeamRepository(taskRepository.getUrl(), webLocation);
			handleProxy(teamRepository, taskRepository);
		} catch (IllegalArgumentException e) {
			throw createRepositoryException(RepositoryStatus.ERROR_NETWORK,
					Messages.RtcSdkUtil_unable_connect_url_invalid, e);
		}
		// The proxy is set before login so that the login request already goes through it.
		ILoginHandler loginHandler = createLoginHandler(taskRepository, webLocation);
		validateLoginWithHandler(teamRepository, loginHandler, monitor);
		// The version check needs a logged-in repository to fetch the server version.
		validateClientServerVersion(teamRepository, Policy.subMonitorFor(monitor, 1));
	}

	public static void validateClientServerVersion(ITeamRepository teamRepository, IProgressMonitor monitor)
			throws CoreException {
		String clientString = getClientVersion();
		String serverString = getServerVersion(teamRepository, monitor);
		checkClientServerVersionEquals(teamRepository, clientString, serverString);
	}

	public static void checkClientServerVersionEquals(ITeamRepository teamRepository, String clientString,
			String serverString) throws CoreException {
		// Only major, minor and micro are compared, so "3.0.1M2" and "3.0.1" match while "4.0.1"
		// and "4.0.2" do not. Both strings must be non-null, and a part that is not a valid
		// version makes parseVersion throw IllegalArgumentException.
		Version clientVersion = Version.parseVersion(clientString.split(QUALIFIER_SEPARATOR)[0]);
		Version serverVersion = Version.parseVersion(serverString.split(QUALIFIER_SEPARATOR)[0]);
		if (clientVersion.getMajor() == serverVersion.getMajor()
				&& clientVersion.getMinor() == serverVersion.getMinor()
				&& clientVersion.getMicro() == serverVersion.getMicro()) {
			return;
		} else {
			// On a mismatch the session is logged out before the error is thrown, so the
			// repository is not left logged in. The message is given the server version first and
			// the client version second.
			teamRepository.logout();
			throw createRepositoryException(RepositoryStatus.ERROR_INTERNAL, NLS.bind(
					Messages.RtcSdkUtil_unable_connect_versions_incompatible_client_X_server_Y, serverString,
					clientString), null);
		}
	}

	private static void handleProxy(ITeamRepository teamRepository, final TaskRepository taskRepository)
			throws CoreException {
		Proxy proxy = null;
		// With the default proxy enabled the platform proxy for the URL is used; otherwise the
		// host, port and proxy credentials stored in the task repository are used.
		if (taskRepository.isDefaultProxyEnabled()) {
			proxy = WebUtil.getProxyForUrl(taskRepository.getUrl());
		} else {
			proxy = getUserDefinedProxy(taskRepository);
		}

		// NO_PROXY is reported as an invalid proxy setting, while a null proxy simply leaves the
		// team repository's proxy unchanged.
		if (Proxy.NO_PROXY.equals(proxy)) {
			throw new CoreException(new RepositoryStatus(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID,
					RepositoryStatus.ERROR_REPOSITORY, Messages.RtcUtil_proxy_setting_invalid));
		}

		if (proxy != null) {
			setProxy(proxy, teamRepository);
		}
	}

	private static Proxy getUserDefinedProxy(TaskRepository taskRepository) throws CoreException {
		try {
			// Integer.valueOf also throws NumberFormatException for a missing port (null), so a
			// repository without a port gets the invalid-proxy error too.
			Integer proxyPort = Integer.valueOf(taskRepository.getProperty(TaskRepository.PROXY_PORT));
			String proxyHost = taskRepository.getProperty(TaskRepository.PROXY_HOSTNAME);
			AuthenticationCredentials credentials = taskRepository.getCredentials(AuthenticationType.PROXY);
			return WebUtil.createProxy(proxyHost, proxyPort, credentials);
		} catch (NumberFormatException e) {
			// Throw invalid proxy exception.
			throw new CoreException(new RepositoryStatus(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID,
					RepositoryStatus.ERROR_REPOSITORY, Messages.RtcUtil_proxy_setting_invalid));
		}

	}

	private static void setProxy(Proxy proxy, ITeamRepository teamRepository) {
		// The proxy address is cast to InetSocketAddress, so host and port can be read from it.
		InetSocketAddress address = (InetSocketAddress) proxy.address();
		// Only an AuthenticatedProxy passes a user name and password; other proxies are set with
		// null credentials.
		if (proxy instanceof AuthenticatedProxy) {
			AuthenticatedProxy authenticatedProxy = ((AuthenticatedProxy) proxy);
			teamRepository.setProxy(address.getHostName(), address.getPort(), authenticatedProxy.getUserName(),
					authenticatedProxy.getPassword());
		} else {
			teamRepository.setProxy(address.getHostName(), address.getPort(), null, null);
		}
	}

	private static void validateLoginWithHandler(ITeamRepository teamRepository, ILoginHandler loginHandler,
			IProgressMonitor monitor) throws CoreException {
		// Logging out first ends any existing session, so that login goes through the newly
		// registered handler and its credentials.
		teamRepository.logout();
		teamRepository.registerLoginHandler(loginHandler);
		try {
			teamRepository.login(monitor);
		} catch (TeamRepositoryException e1) {
			throw asCoreException(Messages.RtcUtil_Unable_to_log_in, e1);
		}
	}

	/**
	 * Any lookup failure is wrapped with the requested type name in the message.
	 */
	public static IWorkItemType getWorkItemType(ITeamRepository teamRepository, IProjectAreaHandle projectArea,
			String workItemType, IProgressMonitor monitor) throws CoreException {
		IWorkItemCommon workItemCommon = (IWorkItemCommon) teamRepository.getClientLibrary(IWorkItemCommon.class);
		try {
			return workItemCommon.findWorkItemType(projectArea, workItemType, monitor);
		} catch (TeamRepositoryException e1) {
			throw RtcUtil.asCoreException(NLS.bind(Messages.RtcSdkUtil_Could_not_find_item_type, workItemType), e1);
		}
	}

	public static CoreException asCoreException(String message, Exception e) {
		// The checks run in order and the first match wins. A cause that already carries a
		// RepositoryStatus is returned unchanged, so errors that were already mapped are not
		// wrapped again.
		if (e != null && e.getCause() instanceof CoreException
				&& ((CoreException) e.getCause()).getStatus() instanceof RepositoryStatus) {
			return (CoreException) e.getCause();
		} else if (e instanceof AuthenticationException) {
			message = concatenateMessages(message, Messages.RtcSdkUtil_unable_connect_check_username_password);
			return createRepositoryException(RepositoryStatus.ERROR_REPOSITORY_LOGIN, message, e);
		} else if (e instanceof TeamServiceException) {
			// HTTP 407 means the proxy rejected its credentials, so it is reported as a login
			// error rather than a network error.
			if (((TeamServiceException) e).getStatusCode() == 407) {
				message = concatenateMessages(message, Messages.RtcUtil_proxy_authentication_failed);
				return createRepositoryException(RepositoryStatus.ERROR_REPOSITORY_LOGIN, message, e);
			} else if (e.getCause() instanceof ProtocolException) {
				message = concatenateMessages(message, Messages.RtcSdkUtil_unable_connect_check_url_http);
				return createRepositoryException(RepositoryStatus.ERROR_NETWORK, message, e);
			} else if (e.getCause() instanceof IOException) {
				message = concatenateMessages(message, Messages.RtcSdkUtil_io_error_check_url_and_server);
				return createRepositoryException(RepositoryStatus.ERROR_IO, message, e);
			} else {
				return createRepositoryException(RepositoryStatus.ERROR_REPOSITORY_NOT_FOUND, message, e);
			}
		} else if (e instanceof ServerVersionCheckException) {
			// An empty server version means no usable answer came back, so this is reported as
			// repository not found instead of a version mismatch.
			if (StringUtils.isEmpty(((ServerVersionCheckException) e).getServerVersion())) {
				message = concatenateMessages(message, Messages.RtcSdkUtil_unable_connect_check_url_and_server);
				return createRepositoryException(RepositoryStatus.ERROR_REPOSITORY_NOT_FOUND, message, e);
			} else {
				message = concatenateMessages(message,
						Messages.RtcSdkUtil_unable_connect_versions_incompatible_client_X_server_Y);
				// The concatenated message still holds the {0} and {1} placeholders of the version
				// text, which NLS.bind fills with the server and client versions.
				return createRepositoryException(RepositoryStatus.ERROR_INTERNAL, NLS.bind(message,
						((ServerVersionCheckException) e).getServerVersion(),
						((ServerVersionCheckException) e).getClientVersion()), e);
			}
		} else if (e != null
				&& e.getClass().getName().equals("com.ibm.team.repository.common.ServerVersionCheckException")) {
			try {
				Method getServerVersion = e.getClass().getDeclaredMethod("getServerVersion");
				Method getClientVersion = e.getClass().getDeclaredMethod("getClientVersion");
				if (getServerVersion != null && getClientVersion != null) {
					String serverVersion = (String) getServerVersion.invoke(e);
					String clientVersion = (String) getClientVersion.invoke(e);
					if (StringUtils.isEmpty(serverVersion)) {
						message = concatenateMessages(message,
								Messages.RtcSdkUtil_unable_connect_check_url_and_server);
						return createRepositoryException(RepositoryStatus.ERROR_REPOSITORY_NOT_FOUND, message, e);
					} else {
						message = concatenateMessages(message,
								Messages.RtcSdkUtil_unable_connect_versions_incompatible_client_X_server_Y);
						return createRepositoryException(RepositoryStatus.ERROR_INTERNAL, NLS.bind(
								message, serverVersion, clientVersion), e);
					}
				} else {
					message = concatenateMessages(message,
							Messages.RtcSdkUtil_unable_connect_versions_incompatible);
					return createRepositoryException(RepositoryStatus.ERROR_INTERNAL, message, e);
				}
			} catch (Exception e1) {
				message = concatenateMessages(message,
						Messages.RtcSdkUtil_unable_connect_versions_incompatible);
				return createRepositoryException(RepositoryStatus.ERROR_INTERNAL, message, e);
			}
		} else if (e instanceof MultiStaleDataException || e instanceof StaleDataException) {
			message = concatenateMessages(message, Messages.RtcUtil_mid_air_collision);
			return createRepositoryException(RepositoryStatus.REPOSITORY_COLLISION, message, e);
		} else if (e instanceof TeamRepositoryException) {
			// The Jazz message, with its CRJAZ codes removed, is added to the message in
			// parentheses.
			message = concatenateMessages(message, stripJazzErrorCode(e.getMessage()));
			return createRepositoryException(RepositoryStatus.ERROR_REPOSITORY, message, e);
		} else {
			// This branch also handles a null exception, which gives an internal error with no
			// cause.
			return new CoreException(new RepositoryStatus(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID,
					RepositoryStatus.ERROR_INTERNAL, message, e));
		}
	}

	private static String concatenateMessages(String message, String conc) {
		// A blank first message is replaced by the second one; otherwise the result reads as
		// "Unable to log in (check the user name and password)".
		return StringUtils.isBlank(message) ? conc : NLS.bind("{0} ({1})", message, conc);
	}

	private static CoreException createRepositoryException(int code, String message, Throwable t) {
		// Every status it creates has ERROR severity and this plugin's id, and only the code,
		// message and cause vary.
		return new CoreException(new RepositoryStatus(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID, code, message, t));
	}

	public static boolean onlyFetchProjectsAsMember(TaskRepository repository) {
		Assert.isNotNull(repository);
		// A missing property gives false; BooleanUtils also accepts "yes" and "on" as true.
		return BooleanUtils.toBoolean(repository.getProperty(IRtcCoreConstants.PROPERTY_ONLY_FETCH_PROJECTS_AS_MEMBER));
	}

	/**
	 * The private constructor keeps this class from being instantiated, since it holds only static
	 * helpers.
	 */
	private RtcUtil() {
	}

	/**
	 * Convert a list of objects to a list of some other type. Items that are not of the new type are left out.
	 * 
	 * @param <T>
	 *            the new type to contain.
	 * @param listToCast
	 *            the original list of object(s).
	 * @param toCastTo
	 *            the type of the object to be contained in the resulting list
	 * @return a new list of objects of the new type
	 */
	public static <T> List<T> cast(List<?> listToCast, Class<T> toCastTo) {
		// The runtime class of each item is checked, so subclasses are kept: [1, "a", 2L] cast to
		// Number.class gives [1, 2L], in the original order.
		List<T> castList = new ArrayList<T>(listToCast.size());
		for (Object item : listToCast) {
			if (toCastTo.isAssignableFrom(item.getClass())) {
				castList.add(toCastTo.cast(item));
			}
		}
		return castList;
	}
}
