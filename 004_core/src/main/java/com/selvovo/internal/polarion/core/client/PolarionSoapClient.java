/*
 * Wraps the Polarion SOAP web services (session, tracker, project, security) behind one client
 * that the connector calls with plain arguments and progress monitors. initializeServices must run
 * first, since it builds the four service proxies from the location's URL that every other method
 * uses. Nearly every public method hands a Callable to callSafe, which goes through the overridden
 * call: that logs in to the session and then runs the request. Checked SOAP and Axis failures are
 * turned into PolarionException or one of its subtypes by asPolarionException. Several lookups
 * treat particular fault strings or null replies as empty results.
 */
package com.selvovo.internal.polarion.core.client;

import com.polarion.alm.ws.client.WebServiceFactory;
import com.polarion.alm.ws.client.projects.ProjectWebService;
import com.polarion.alm.ws.client.security.SecurityWebService;
import com.polarion.alm.ws.client.session.SessionWebService;
import com.polarion.alm.ws.client.tracker.TrackerWebService;
import com.polarion.alm.ws.client.types.Revision;
import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.Project;
import com.polarion.alm.ws.client.types.projects.ProjectGroup;
import com.polarion.alm.ws.client.types.projects.User;
import com.polarion.alm.ws.client.types.security.ProductLicense;
import com.polarion.alm.ws.client.types.tracker.Category;
import com.polarion.alm.ws.client.types.tracker.CustomField;
import com.polarion.alm.ws.client.types.tracker.CustomFieldType;
import com.polarion.alm.ws.client.types.tracker.EnumOption;
import com.polarion.alm.ws.client.types.tracker.EnumOptionId;
import com.polarion.alm.ws.client.types.tracker.LinkedWorkItem;
import com.polarion.alm.ws.client.types.tracker.TimePoint;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.polarion.alm.ws.client.types.tracker.WorkflowAction;
import com.selvovo.internal.polarion.core.PolarionCoreConstants;
import com.selvovo.internal.polarion.core.exceptions.InvalidPolarionQueryException;
import com.selvovo.internal.polarion.core.exceptions.PolarionAuthenticationException;
import com.selvovo.internal.polarion.core.exceptions.PolarionException;
import com.selvovo.internal.polarion.core.model.HyperlinkRole;
import com.selvovo.internal.polarion.core.model.Resolution;
import com.selvovo.internal.polarion.core.model.Severity;
import com.selvovo.internal.polarion.core.model.WorkItemStatus;
import com.selvovo.internal.polarion.core.model.WorkItemType;
import com.selvovo.internal.polarion.core.model.WorkRecordType;

import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.provisional.commons.soap.AbstractSoapClient;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * Soap implementation that abstracts the Polarion soap api from the rest of this connector.
 * <p/>
 * PolarionSoapClient wraps the checked Exceptions from the generated Polarion Soap API into PolarionException. Where
 * an edge case is recoverable, the code behavior is customized using catch blocks.
 */
public class PolarionSoapClient extends AbstractSoapClient {

	/**
	 * Classpath resource that is passed, together with the service URL and the location, to
	 * WebServiceFactory when the proxies are built.
	 */
	private static final String CONFIG_FILE = "com/selvovo/internal/polarion/core/client/client-config.wsdd";

	/**
	 * performQuery sorts its results by this field.
	 */
	private static final String QUERY_SORT_KEY = "id";

	/**
	 * performQuery asks for only these fields, so its WorkItems come back partly filled;
	 * getWorkItem fetches the full set for a single item.
	 */
	private static final String[] PARTIAL_QUERY_FIELDS = new String[] { "id", "title", "type", "project", "updated",
			"resolvedOn" };

	// -------------- URLs
	private static final String SERVICES_PATH = "/ws/services/";

	/**
	 * This field and the three service fields below are assigned only in initializeServices and
	 * stay null until it has run.
	 */
	private SessionWebService sessionService;

	private TrackerWebService trackerService;

	private ProjectWebService projectService;

	private SecurityWebService securityService;

	/**
	 * Supplies both the base URL for the services and the repository credentials used at each
	 * login.
	 */
	private final AbstractWebLocation location;

	public PolarionSoapClient(AbstractWebLocation location) {
		this.location = location;
	}

	public void initializeServices() throws PolarionException {
		String url = getLocation().getUrl() + SERVICES_PATH;
		try {
			WebServiceFactory serviceFactory = new WebServiceFactory(url, CONFIG_FILE, getLocation());
			sessionService = serviceFactory.getSessionService();
			trackerService = serviceFactory.getTrackerService();
			projectService = serviceFactory.getProjectService();
			securityService = serviceFactory.getSecurityService();
		} catch (ServiceException e) {
			throw new PolarionException(new Status(IStatus.ERROR, "com.selvovo.polarion.core", "No repository found.",
					e));
		} catch (MalformedURLException e) {
			throw new PolarionException(new Status(IStatus.ERROR, "com.selvovo.polarion.core",
					"Invalid repository url.", e));
		}
	}

	@Override
	protected AbstractWebLocation getLocation() {
		return location;
	}

	/**
	 * Only PolarionAuthenticationException and its subclasses count as authentication failures;
	 * asPolarionException and loginToSession are the only places in this class that create it.
	 */
	@Override
	protected boolean isAuthenticationException(Exception exception) {
		return exception instanceof PolarionAuthenticationException;
	}

	/**
	 * Returns false without logging in. Login happens in loginToSession, which login() calls
	 * directly and which the call override runs before every request.
	 */
	@Override
	protected boolean doLogin(IProgressMonitor monitor) {
		return false;
	}

	/**
	 * Goes through callOnce rather than the overridden call. loginToSession runs here exactly
	 * once, so the method returns true on success and otherwise throws.
	 */
	public boolean login(final IProgressMonitor monitor) throws Exception {
		return callOnce(monitor, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return loginToSession(monitor);
			}
		});
	}

	/**
	 * Logs in with the repository credentials. An AxisFault whose fault string contains "500
	 * Internal Server Error" is logged as a warning and rethrown as
	 * PolarionAuthenticationException. Any other failure, including one from building the user
	 * name, goes through asPolarionException.
	 */
	private boolean loginToSession(IProgressMonitor monitor) throws PolarionException {
		AuthenticationCredentials credentials = getLocation().getCredentials(AuthenticationType.REPOSITORY);
		try {
			String userName = getUsername(credentials);
			sessionService.logIn(userName, credentials.getPassword());
		} catch (Exception e) {
			if (e instanceof AxisFault) {
				AxisFault axisFault = (AxisFault) e;
				if (axisFault.getFaultString().contains("500 Internal Server Error")) {
					String message = "Authentication failed. The user name or password may be invalid or a server-configuration problem.";
					StatusHandler.log(new Status(IStatus.WARNING, "com.selvovo.polarion.core", message, e));
					throw new PolarionAuthenticationException(message, e);
				}
			}
			throw asPolarionException(e);
		}

		return true;
	}

	/**
	 * When PolarionCoreConstants.IGNORE_CLIENT_IDENTIFIER is true the plain user name is sent.
	 * Otherwise the result is "name#" followed by the hash from calculateLoginHash, for example
	 * "jdoe#" plus 40 hex digits.
	 */
	private String getUsername(AuthenticationCredentials credentials) throws Exception {
		String userName = credentials.getUserName();
		if (PolarionCoreConstants.IGNORE_CLIENT_IDENTIFIER) {
			return userName;
		} else {
			return userName + "#" + calculateLoginHash();
		}

	}

	/**
	 * Produces a value that changes with the calendar day, so the user name sent by getUsername
	 * changes each day as well.
	 */
	private String calculateLoginHash() throws Exception {
		// The pattern gives eight digits, for example 20240131. It uses the default time zone, so
		// the value changes at local midnight.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
		String dateAsString = dateFormatter.format(new Date());
		// The hash input is the day string followed by a fixed suffix.
		String secretKey = dateAsString + "CLIENT_SECRET_PLACEHOLDER";

		// The input string is converted to bytes with the platform default charset. SHA-1 gives 20
		// bytes.
		MessageDigest algorithm = MessageDigest.getInstance("SHA1");
		byte messageDigest[] = algorithm.digest(secretKey.getBytes());

		Formatter formatter = new Formatter();
		// Each byte is written as two lowercase hex digits, so the result is always 40 characters;
		// "%02x" keeps a byte of 0x0a as "0a".
		for (byte b : messageDigest) {
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

	/**
	 * Runs through callSafe and therefore through the call override, so a login happens before
	 * hasSubject is asked.
	 */
	public boolean isLoggedIn() throws PolarionException {
		return callSafe(new NullProgressMonitor(), new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return sessionService.hasSubject();
			}
		});
	}

	/**
	 * Every request first runs loginToSession in its own super.call and then the actual request in
	 * a second one. If the login throws, the request callable never runs and the exception reaches
	 * the caller; callSafe then maps it.
	 */
	@Override
	protected <T> T call(final IProgressMonitor monitor, Callable<T> runnable) throws Exception {
		super.call(monitor, new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				loginToSession(monitor);
				return null;
			}
		});

		return super.call(monitor, runnable);
	}

	/**
	 * OperationCanceledException is rethrown unchanged so a cancelled monitor is not reported as a
	 * connection error. Every other exception, checked or not, is mapped by asPolarionException.
	 */
	private <T> T callSafe(IProgressMonitor monitor, Callable<T> callable) throws PolarionException {
		try {
			return call(monitor, callable);
		} catch (Exception e) {
			if (e instanceof OperationCanceledException) {
				throw (OperationCanceledException) e;
			} else {
				throw asPolarionException(e);
			}
		}
	}

	/**
	 * The monitor argument is not used; a NullProgressMonitor is passed instead. Because the
	 * request goes through call, a login runs just before endSession.
	 */
	public void logout(IProgressMonitor monitor) throws Exception {
		callSafe(new NullProgressMonitor(), new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				sessionService.endSession();
				return null;
			}
		});
	}

	/**
	 * An existing PolarionException is returned as-is, so wrapping the same exception twice is
	 * harmless. Otherwise the message starts as "Could not connect to repository", with the
	 * exception's message appended in parentheses when there is one.
	 */
	private PolarionException asPolarionException(Exception e) {
		if (e instanceof PolarionException) {
			return (PolarionException) e;
		}

		// Starts as the given exception. Some AxisFault branches below replace it with the fault
		// detail, so the Status carries the underlying cause.
		Throwable exception = e;
		String message = "Could not connect to repository";
		if (exception.getMessage() != null) {
			message += " (" + exception.getMessage() + ")";
		}

		if (e instanceof AxisFault) {
			AxisFault fault = (AxisFault) e;
			// Uses contains here but startsWith in some of the branches below. The first matching
			// branch wins, so an authentication failure is reported even when other text comes
			// first.
			if (fault.getFaultString().contains("com.polarion.platform.security.AuthenticationFailedException")) {
				return new PolarionAuthenticationException("Authentication failed. The user name or password is invalid.", e);
			} else if (fault.getFaultString().startsWith("com.polarion.platform.security.PermissionDeniedException")) {
				// Drops the class name and the two characters after it. For
				// "com.polarion.platform.security.PermissionDeniedException: no access" the
				// message becomes "no access".
				message = fault.getFaultString().substring(
						"com.polarion.platform.security.PermissionDeniedException".length() + 2);
			} else if (fault.getFaultString().contains("com.polarion.subterra.index.QueryIndexException")) {
				// Query index failures get their own type so callers can tell a bad query from a
				// connection problem. The raw fault string becomes the message.
				return new InvalidPolarionQueryException(fault.getFaultString(), e);
			} else if (fault.getFaultString().startsWith("com.polarion.core.util.exceptions.UserFriendlyRuntimeException")) {
				// The same prefix-stripping as the permission case: the message is whatever
				// follows the class name plus two characters.
				message = fault.getFaultString().substring(
						"com.polarion.core.util.exceptions.UserFriendlyRuntimeException".length() + 2);
			} else if (fault.detail instanceof UnknownHostException) {
				message = "Could not connect to repository (unknown host)";
				exception = fault.detail;
			} else if (fault.detail instanceof SocketException) {
				exception = fault.detail;
			} else if (fault.getFaultString().matches("(?s).*[xX][mM][lL].*")) {
				exception = fault.detail;
				message = "Please specify the root url of your polation installation (eg. http://community.polarion.org/polarion/)";
			} else if (fault.detail != null) {
				exception = fault.detail;
			}
		}

		// Everything not returned earlier becomes an ERROR status under the plug-in id, with the
		// message and cause chosen above.
		return new PolarionException(new Status(IStatus.ERROR, "com.selvovo.polarion.core", message, exception));
	}

	/**
	 * @return all WorkItems matching the given query, or an empty array if there are none
	 * @throws PolarionException
	 */
	public WorkItem[] performQuery(TaskRepository repository, final String luceneQuery, IProgressMonitor monitor)
			throws PolarionException {
		// Only the PARTIAL_QUERY_FIELDS are filled, sorted by id. A null reply becomes an empty
		// array, so callers can loop over the result without a null check.
		return callSafe(monitor, new Callable<WorkItem[]>() {
			@Override
			public WorkItem[] call() throws Exception {
				WorkItem[] workItems = trackerService.queryWorkItems(luceneQuery, QUERY_SORT_KEY,
						PARTIAL_QUERY_FIELDS);
				return workItems == null ? new WorkItem[0] : workItems;
			}

		});

	}

	public String createWorkItem(IProgressMonitor monitor, final WorkItem workItem) throws PolarionException {
		return callSafe(monitor, new Callable<String>() {
			@Override
			public String call() throws Exception {
				return trackerService.createWorkItem(workItem);
			}
		});
	}

	public Project getProject(IProgressMonitor monitor, final String projectId) throws PolarionException {
		return callSafe(monitor, new Callable<Project>() {
			@Override
			public Project call() throws Exception {
				return projectService.getProject(projectId);
			}
		});
	}

	public User getUser(IProgressMonitor monitor, final String userId) throws PolarionException {
		return callSafe(monitor, new Callable<User>() {
			@Override
			public User call() throws Exception {
				return projectService.getUser(userId);
			}
		});
	}

	/**
	 * Reports two units of work: one after the root group is fetched, and the rest at done.
	 */
	public Project[] getAllProjects(final IProgressMonitor monitor) throws PolarionException {
		return callSafe(monitor, new Callable<Project[]>() {
			@Override
			public Project[] call() throws Exception {
				// beginTask runs inside the callable, so the login done by call happens before the
				// task starts. If a service call throws, done is not reached.
				monitor.beginTask("Retrieving projects...", 2);
				ProjectGroup rootProjectGroup = projectService.getRootProjectGroup();
				monitor.worked(1);
				// Collects projects from the whole tree under the root group, not only its direct
				// children.
				Project[] projects = projectService.getDeepContainedProjects(rootProjectGroup.getUri());
				monitor.done();
				return projects;
			}

		});
	}

	/**
	 * Makes two requests, each with its own login: one for the item's custom field keys, one for
	 * the item itself. With three default fields and keys "a" and "b", five fields are requested,
	 * the last two being "customFields.a" and "customFields.b".
	 */
	public WorkItem getWorkItem(final String workItemUri, IProgressMonitor monitor) throws PolarionException {
		String[] customFieldKeys = getCustomFieldKeys(workItemUri, monitor);
		int defaultLength = PolarionCoreConstants.DEFAULT_WORK_ITEM_FIELDS.length;
		// A null key array falls back to the default fields alone. An empty array takes the path
		// below and yields a copy of the defaults.
		if (customFieldKeys == null) {
			return getWorkItem(workItemUri, PolarionCoreConstants.DEFAULT_WORK_ITEM_FIELDS, monitor);
		}
		int newLength = defaultLength + customFieldKeys.length;
		String[] requestedFields = new String[newLength];
		System.arraycopy(PolarionCoreConstants.DEFAULT_WORK_ITEM_FIELDS, 0, requestedFields, 0, defaultLength);
		for (int i = 0; i < customFieldKeys.length; i++) {
			String key = customFieldKeys[i];
			// Custom field values are requested under the "customFields." prefix, so a key is
			// never passed bare.
			requestedFields[defaultLength + i] = "customFields." + key;
		}
		return getWorkItem(workItemUri, requestedFields, monitor);
	}

	public WorkItem getWorkItem(final String workItemUri, final String fields[], IProgressMonitor monitor)
			throws PolarionException {
		return callSafe(monitor, new Callable<WorkItem>() {
			@Override
			public WorkItem call() throws Exception {
				return trackerService.getWorkItemByUriWithFields(workItemUri, fields);
			}
		});
	}

	/**
	 * The reply is passed back unchanged, so it may be null; the caller above handles that case.
	 */
	public String[] getCustomFieldKeys(final String workItemUri, IProgressMonitor monitor) throws PolarionException {
		return callSafe(monitor, new Callable<String[]>() {
			@Override
			public String[] call() throws Exception {
				return trackerService.getCustomFieldKeys(workItemUri);
			}
		});
	}

	public List<CustomFieldType> getDefinedCustomFieldTypes(IProgressMonitor monitor, final String projectId,
			final String workitemType) throws PolarionException {
		// The tracker call's faults are filtered here, not just wrapped. A null or swallowed
		// result becomes an empty list, and any other result is returned as a fixed-size list view
		// of the array.
		return callSafe(monitor, new Callable<List<CustomFieldType>>() {
			@Override
			public List<CustomFieldType> call() throws Exception {
				CustomFieldType[] customFieldTypes = null;
				try {
					customFieldTypes = trackerService.getDefinedCustomFieldTypes(projectId, workitemType);
				} catch (AxisFault e) {
					// True when the fault string mentions the work-item type modify key. Such a
					// fault is swallowed and gives an empty list.
					boolean hasReadAccess = e.getFaultString().contains(
							"com.polarion.persistence.object.WorkItem.key.type.modify");
					// A fault starting with UserFriendlyRuntimeException is treated as a project
					// configuration problem. It is logged with the project and type, then
					// swallowed.
					boolean isConfigurationError = e.getFaultString().startsWith(
							"com.polarion.core.util.exceptions.UserFriendlyRuntimeException");
					if (isConfigurationError) {
						StatusHandler.log(new Status(IStatus.ERROR, "com.selvovo.polarion.core",
								"Configuration for custom fields in project '" + projectId
										+ "' and workitem type '" + workitemType + "'  are not configured properly.",
								e));
					}
					// Only faults matching neither check are rethrown; callSafe then maps them
					// through asPolarionException.
					if (!hasReadAccess && !isConfigurationError) {
						throw e;
					}
				}
				if (customFieldTypes == null) {
					return Collections.emptyList();
				}
				return Arrays.asList(customFieldTypes);
			}
		});
	}

	public List<TimePoint> getTimepoints(final String projectId, SubProgressMonitor monitor) throws PolarionException {
		return callSafe(monitor, new Callable<List<TimePoint>>() {
			@Override
			public List<TimePoint> call() throws Exception {
				TimePoint[] timepoints = null;
				try {
					timepoints = trackerService.getTimepoints(projectId);
				} catch (AxisFault e) {
					// A fault containing "objectName is null" means there are no timepoints. Any
					// other fault is passed on.
					if (e.getFaultString().contains("objectName is null")) {
						return Collections.emptyList();
					}
					throw e;
				}
				// A null reply is treated the same as the "objectName is null" fault: an empty
				// list.
				if (timepoints == null) {
					return Collections.emptyList();
				}
				return Arrays.asList(timepoints);
			}
		});
	}

	public Void updateWorkItem(IProgressMonitor monitor, final WorkItem workItem) throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				trackerService.updateWorkItem(workItem);
				return null;
			}
		});
	}

	public Void addLinkedItem(IProgressMonitor monitor, final String workItemUri, final String linkedWorkitemUri,
			final String role) throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// The role id string is wrapped in an EnumOptionId before it is sent;
				// removeLinkedItem does the same, so both need the same role id.
				trackerService.addLinkedItem(workItemUri, linkedWorkitemUri, new EnumOptionId(role));
				return null;
			}
		});
	}

	public Void removeLinkedItem(IProgressMonitor monitor, final String workItemUri, final String linkedWorkitemUri,
			final String role) throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				trackerService.removeLinkedItem(workItemUri, linkedWorkitemUri, new EnumOptionId(role));
				return null;
			}
		});
	}

	public Void createComment(IProgressMonitor monitor, final String workitemURI, final Text content)
			throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				trackerService.createComment(workitemURI, content);
				return null;
			}
		});
	}

	/**
	 * Unlike createComment, this variant also sends a title and the list of ids the comment is
	 * visible to, through createCommentNew.
	 */
	public Void createCommentAdvanced(IProgressMonitor monitor, final String workitemURI, final String title,
			final Text content, final String[] visibleTo) throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				trackerService.createCommentNew(workitemURI, title, content, visibleTo);
				return null;
			}
		});
	}

	public Void setAssignee(IProgressMonitor monitor, final String workitemURI, final String assigneeId,
			final String oldAssigneeId) throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// remove the previous assignee before adding the new one
				if (oldAssigneeId != null && oldAssigneeId.length() > 0) {
					trackerService.removeAssignee(workitemURI, oldAssigneeId);
				}

				trackerService.addAssignee(workitemURI, assigneeId);
				return null;
			}
		});
	}

	public User[] getAllowedAssignees(IProgressMonitor monitor, final String workitemURI) throws PolarionException {
		return callSafe(monitor, new Callable<User[]>() {
			@Override
			public User[] call() throws Exception {
				return trackerService.getAllowedAssignees(workitemURI);
			}
		});
	}

	public Void addPlanningConstraint(IProgressMonitor monitor, final String workitemURI, final Calendar date,
			final String constraint) throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// The constraint name is wrapped as an EnumOptionId and sent with the given date.
				trackerService.addPlaningContraint(workitemURI, date, new EnumOptionId(constraint));
				return null;
			}
		});
	}

	/**
	 * The whole attachment is sent in one request as a byte array.
	 */
	public Void postAttachment(IProgressMonitor monitor, final String workitemURI, final String fileName,
			final String title, final byte[] data) throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				trackerService.createAttachment(workitemURI, fileName, title, data);
				return null;
			}
		});
	}

	public Void removeAttachment(IProgressMonitor monitor, final String workItemUri, final String attachmentId)
			throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				trackerService.deleteAttachment(workItemUri, attachmentId);
				return null;
			}
		});
	}

	public List<Category> getCategories(final String projectId, IProgressMonitor monitor) throws PolarionException {
		return callSafe(monitor, new Callable<List<Category>>() {
			@Override
			public List<Category> call() throws Exception {
				Category[] categories = null;
				try {
					categories = trackerService.getCategories(projectId);
				} catch (AxisFault e) {
					// A fault containing "objectName is null" means there are no categories. Any
					// other fault is passed on.
					if (e.getFaultString().contains("objectName is null")) {
						return Collections.emptyList();
					}
					throw e;
				}
				if (categories == null) {
					return Collections.emptyList();
				}
				return Arrays.asList(categories);
			}
		});
	}

	/**
	 * Reads the "type" enumeration for the whole project with getAllEnumOptionsForId. Unlike the
	 * per-type lookups below, it is not filtered by work-item type.
	 */
	public List<WorkItemType> getWorkItemTypes(String projectId, SubProgressMonitor monitor) throws PolarionException {
		List<WorkItemType> types = new ArrayList<WorkItemType>();
		List<EnumOption> enumOptions = getAllEnumOptionsForId(projectId, "type", monitor);
		for (EnumOption type : enumOptions) {
			types.add(new WorkItemType(type.getId(), type.getName()));
		}
		return types;
	}

	/**
	 * getResolutions, getStatuses, getHyperlinkRoles, getSeverities and getWorkRecordTypes share a
	 * pattern: they read a named enumeration for one work-item type and copy each option's id and
	 * name into a model object. Options keep the server's order.
	 */
	public List<Resolution> getResolutions(String projectId, String workItemType, IProgressMonitor monitor)
			throws PolarionException {
		List<Resolution> resolutions = new ArrayList<Resolution>();
		List<EnumOption> enumOptions = getEnumOptionsForIdWithControl(projectId, workItemType, "resolution", monitor);
		for (EnumOption resolution : enumOptions) {
			resolutions.add(new Resolution(resolution.getId(), resolution.getName()));
		}
		return resolutions;
	}

	public List<WorkItemStatus> getStatuses(String projectId, String workItemType, IProgressMonitor monitor)
			throws PolarionException {
		List<WorkItemStatus> statuses = new ArrayList<WorkItemStatus>();
		List<EnumOption> enumOptions = getEnumOptionsForIdWithControl(projectId, workItemType, "status", monitor);
		for (EnumOption status : enumOptions) {
			statuses.add(new WorkItemStatus(status.getId(), status.getName()));
		}
		return statuses;
	}

	public List<HyperlinkRole> getHyperlinkRoles(String projectId, String workItemType, IProgressMonitor monitor)
			throws PolarionException {
		List<HyperlinkRole> roles = new ArrayList<HyperlinkRole>();
		List<EnumOption> enumOptions = getEnumOptionsForIdWithControl(projectId, workItemType, "hyperlink-role", monitor);
		for (EnumOption role : enumOptions) {
			roles.add(new HyperlinkRole(role.getId(), role.getName()));
		}
		return roles;
	}

	public List<Severity> getSeverities(String projectId, String workItemType, IProgressMonitor monitor)
			throws PolarionException {
		List<Severity> severities = new ArrayList<Severity>();
		List<EnumOption> enumOptions = getEnumOptionsForIdWithControl(projectId, workItemType, "severity", monitor);
		for (EnumOption severity : enumOptions) {
			severities.add(new Severity(severity.getId(), severity.getName()));
		}
		return severities;
	}

	/**
	 * A fault containing "objectName is null" gives an empty list, as does a null reply. Other
	 * faults are wrapped here; callSafe then returns that PolarionException unchanged.
	 */
	public List<EnumOption> getAllEnumOptionsForId(final String projectId, final String enumOptionId,
			IProgressMonitor monitor) throws PolarionException {
		return callSafe(monitor, new Callable<List<EnumOption>>() {
			@Override
			public List<EnumOption> call() throws Exception {
				EnumOption[] enumOptions = null;

				try {
					enumOptions = trackerService.getAllEnumOptionsForId(projectId, enumOptionId);
				} catch (AxisFault e) {
					if (e.getFaultString().contains("objectName is null")) {
						return Collections.emptyList();
					} else {
						throw asPolarionException(e);
					}
				}
				if (enumOptions != null) {
					return Arrays.asList(enumOptions);
				} else {
					return Collections.emptyList();
				}
			}

		});
	}

	/**
	 * The same fault and null handling as getAllEnumOptionsForId, but the options are filtered by
	 * work-item type.
	 */
	public List<EnumOption> getEnumOptionsForIdWithControl(final String projectId, final String workItemType,
			final String enumOptionId, IProgressMonitor monitor) throws PolarionException {
		return callSafe(monitor, new Callable<List<EnumOption>>() {
			@Override
			public List<EnumOption> call() throws Exception {
				EnumOption[] enumOptions = null;

				try {
					// The service takes the enumeration id before the work-item type, the reverse
					// of this method's parameter order.
					enumOptions = trackerService.getEnumOptionsForIdWithControl(projectId, enumOptionId, workItemType);
				} catch (AxisFault e) {
					if (e.getFaultString().contains("objectName is null")) {
						return Collections.emptyList();
					} else {
						throw asPolarionException(e);
					}
				}
				if (enumOptions != null) {
					return Arrays.asList(enumOptions);
				} else {
					return Collections.emptyList();
				}
			}

		});
	}

	public List<WorkflowAction> getWorkflowActions(IProgressMonitor monitor, final String workitemUri)
			throws PolarionException {
		return callSafe(monitor, new Callable<List<WorkflowAction>>() {
			@Override
			public List<WorkflowAction> call() throws Exception {
				// A null reply becomes an empty list. The ids in the result are what
				// performWorkflowAction expects.
				WorkflowAction[] workflowActions = trackerService.getAvailableActions(workitemUri);
				if (workflowActions == null) {
					return Collections.emptyList();
				}
				return Arrays.asList(workflowActions);
			}
		});
	}

	/**
	 * actionId is expected to be one of the ids returned by getWorkflowActions for the same item.
	 */
	public Void performWorkflowAction(IProgressMonitor monitor, final String workitemURI, final int actionId)
			throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				trackerService.performWorkflowAction(workitemURI, actionId);
				return null;
			}
		});
	}

	/**
	 * The link is removed by URL alone, so removeHyperlink needs no role id, unlike addHyperlink.
	 */
	public Void addHyperlink(IProgressMonitor monitor, final String workitemURI, final String url, final String roleId)
			throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				trackerService.addHyperlink(workitemURI, url, new EnumOptionId(roleId));
				return null;
			}
		});
	}

	public Void removeHyperlink(IProgressMonitor monitor, final String workitemURI, final String url)
			throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				trackerService.removeHyperlink(workitemURI, url);
				return null;
			}
		});
	}

	public LinkedWorkItem[] getBacklinkedItems(IProgressMonitor monitor, final String workitemURI)
			throws PolarionException {
		return callSafe(monitor, new Callable<LinkedWorkItem[]>() {
			@Override
			public LinkedWorkItem[] call() throws Exception {
				return trackerService.getBackLinkedWorkitems(workitemURI);
			}
		});
	}

	public void setCustomAttribute(IProgressMonitor monitor, final String workItemUri,
			final String customAttributeKey, final Object value) throws PolarionException {
		callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// The key, the item URI and the value are packed into one CustomField. The value
				// is passed as given, with no conversion here.
				trackerService.setCustomField(new CustomField(customAttributeKey, workItemUri, value));
				return null;
			}
		});
	}

	public void addRevision(IProgressMonitor monitor, final String workItemUri, final String revisionId)
			throws PolarionException {
		callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				trackerService.addLinkedRevision(workItemUri, revisionId);
				return null;
			}
		});
	}

	/**
	 * When showInternal is false, the query is restricted to revisions with internalCommit:false.
	 * The result is sorted by name and carries only the name, message and internalCommit fields.
	 */
	public Revision[] getAllRevisions(IProgressMonitor monitor, final boolean showInternal) throws PolarionException {
		return callSafe(monitor, new Callable<Revision[]>() {
			@Override
			public Revision[] call() throws Exception {
				String query;
				if (showInternal) {
					query = "";
				} else {
					query = "internalCommit:false";
				}
				String sortKey = "name";
				String fields[] = { "name", "message", "internalCommit" };

				return trackerService.queryRevisions(query, sortKey, fields);
			}
		});
	}

	/**
	 * Makes two requests, each with its own login. The first looks up the user, because the work
	 * record needs a User object rather than an id.
	 */
	public void createWorkRecord(IProgressMonitor monitor, final String workItemUri, final String userId,
			final String type, final String timeSpent, final String comment) throws PolarionException {
		// get the user
		final User user = getUser(monitor, userId);
		callSafe(monitor, new Callable<Void>() {

			public Void call() throws Exception {
				// The record is dated with the current time. The type string is wrapped as an
				// EnumOptionId, and timeSpent is passed as text.
				trackerService.createWorkRecordWithTypeAndComment(workItemUri, user, new Date(), new EnumOptionId(type),
						timeSpent, comment);
				return null;
			}

		});
	}

	public Void removeWorkRecord(IProgressMonitor monitor, final String workitemURI, final String recordUri)
			throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				trackerService.deleteWorkRecord(workitemURI, recordUri);
				return null;
			}
		});
	}

	/**
	 * Same pattern as getResolutions, using the "work-record-type" enumeration.
	 */
	public List<WorkRecordType> getWorkRecordTypes(String projectId, String workItemType, SubProgressMonitor monitor)
			throws PolarionException {
		List<WorkRecordType> workRecordTypes = new ArrayList<WorkRecordType>();
		List<EnumOption> enumOptions = getEnumOptionsForIdWithControl(projectId, workItemType, "work-record-type",
				monitor);
		for (EnumOption recordType : enumOptions) {
			workRecordTypes.add(new WorkRecordType(recordType.getId(), recordType.getName()));
		}
		return workRecordTypes;
	}

	public ProductLicense getProductLicense(IProgressMonitor monitor) throws PolarionException {
		try {
			// Calls super.call directly, so unlike the other requests this one runs without the
			// login step of the call override.
			return super.call(monitor, new Callable<ProductLicense>() {

				public ProductLicense call() throws Exception {
					try {
						return securityService.getProductLicense();
					} catch (AxisFault e) {
						// servers without this operation have no product license
						if (e.getFaultString().contains("No such operation 'getProductLicense'")) {
							return null;
						}
						// Any other fault is wrapped here. The outer catch then returns it
						// unchanged, because asPolarionException passes an existing
						// PolarionException through.
						throw asPolarionException(e);
					}
				}

			});
		} catch (Exception e) {
			// Mirrors callSafe: cancellation passes through unchanged, and anything else is
			// mapped.
			if (e instanceof OperationCanceledException) {
				throw (OperationCanceledException) e;
			} else {
				throw asPolarionException(e);
			}
		}
	}

	/**
	 * Adding, removing and updating an approval each act on one approvee per request.
	 */
	public Void addApprovee(IProgressMonitor monitor, final String workitemURI, final String approveeId)
			throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				trackerService.addApprovee(workitemURI, approveeId);
				return null;
			}
		});
	}

	public Void removeApprovee(IProgressMonitor monitor, final String workitemURI, final String approveeId)
			throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				trackerService.removeApprovee(workitemURI, approveeId);
				return null;
			}
		});
	}

	public Void updateApproval(IProgressMonitor monitor, final String workitemURI, final String approveeId,
			final String newStatus) throws PolarionException {
		return callSafe(monitor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// The new approval status is sent as an EnumOptionId built from the given string.
				trackerService.editApproval(workitemURI, approveeId, new EnumOptionId(newStatus));
				return null;
			}
		});
	}

}
