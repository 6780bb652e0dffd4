/*
 * Runs the Polarion connector's jobs against a server at a local URL, sharing one static connector
 * and repository that setUp prepares once. Work items are created and changed by calling the task
 * data handler's private steps through reflection, then read back through the client and compared
 * value by value. Each test creates its own work items under fresh summaries. The last test checks
 * that the public getTaskData entry refuses in this environment, which is why the other tests skip
 * it.
 */
package com.selvovo.internal.polarion.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask.PriorityLevel;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.polarion.alm.ws.client.types.Revision;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.client.PolarionSoapClient;
import com.selvovo.internal.polarion.core.exceptions.InvalidPolarionQueryException;
import com.selvovo.internal.polarion.core.exceptions.PolarionAuthenticationException;

/**
 * Each job of the connector as Mylyn calls it, against the stand-in server; jobs behind the licence check
 * start behind it, with the methods the gated entry point calls.
 */
public class PolarionJobsTest {

	static final IProgressMonitor MONITOR = new NullProgressMonitor();

	static PolarionRepositoryConnector connector;

	static TaskRepository repository;

	@BeforeAll
	static void setUp() throws CoreException {
		// The connector comes from the plugin, and its repository configuration is loaded here
		// once, before any test reads it.
		connector = PolarionCorePlugin.getRepositoryConnector();
		repository = repository("http://localhost/polarion-jobs", "admin");
		connector.updateRepositoryConfiguration(repository, MONITOR);
	}

	static TaskRepository repository(String url, String password) {
		TaskRepository repository = new TaskRepository(PolarionCoreConstants.CONNECTOR_KIND, url);
		// The user is always admin and only the password varies, so validateLogin can build a
		// repository with a wrong password at the same URL.
		repository.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials("admin", password),
				false);
		return repository;
	}

	static PolarionClient client() {
		return connector.getClientManager().getClient(repository);
	}

	/** Runs a private step of the task data handler, the one its gated entry point runs after the check. */
	static Object behindCheck(String method, Object... args) throws Exception {
		// Methods are matched by name and parameter count only, and the first match found among
		// the declared methods is invoked.
		for (Method candidate : PolarionTaskDataHandler.class.getDeclaredMethods()) {
			if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
				// Needed because the handler steps are private.
				candidate.setAccessible(true);
				try {
					return candidate.invoke(connector.getTaskDataHandler(), args);
				} catch (InvocationTargetException e) {
					// Unwrapping lets callers see the step's own exception, for example when a
					// test uses assertThrows.
					throw (Exception) e.getCause();
				}
			}
		}
		// Reached when no declared method has that name and that number of parameters.
		throw new NoSuchMethodException(method);
	}

	static String create(String summary) throws Exception {
		PolarionTaskDataHandler handler = connector.getTaskDataHandler();
		TaskData data = new TaskData(handler.getAttributeMapper(repository), PolarionCoreConstants.CONNECTOR_KIND,
				repository.getRepositoryUrl(), "");
		// Project elibrary and type defect decide which attributes exist. getAttribute returns
		// null for a key that was not created, so each setValue below depends on this
		// initialization.
		handler.initializeTaskData(repository, data, new PolarionTaskMapping("elibrary", "defect"), MONITOR);
		TaskAttribute root = data.getRoot();
		root.getAttribute(TaskAttribute.SUMMARY).setValue(summary);
		root.getAttribute(TaskAttribute.DESCRIPTION).setValue("<p>The <b>printer</b> jams</p>");
		root.getAttribute(TaskAttribute.SEVERITY).setValue("major");
		// Stored as the text 70.0; createAndOpenWorkItem expects it back unchanged and mapped to
		// priority level P2.
		root.getAttribute(TaskAttribute.PRIORITY).setValue("70.0");
		root.getAttribute("custom.attribute.risk").setValue("high");
		root.getAttribute("custom.attribute.reproducible").setValue("true");
		// Custom fields carry text values, including the duration 1d 4h and the boolean true,
		// which must come back unchanged.
		root.getAttribute("custom.attribute.effort").setValue("1d 4h");
		// Calls the three-argument private createNewWorkItem directly.
		RepositoryResponse response = (RepositoryResponse) behindCheck("createNewWorkItem", repository, data, MONITOR);
		assertEquals(RepositoryResponse.ResponseKind.TASK_CREATED, response.getReposonseKind());
		return response.getTaskId();
	}

	static TaskData open(String taskId) throws Exception {
		// Reads through the client rather than connector.getTaskData, which licenceCheckRefuses
		// shows is refused.
		return client().getTaskData(taskId, repository, MONITOR);
	}

	static String value(TaskData data, String key) {
		return data.getRoot().getAttribute(key).getValue();
	}

	@Test
	void validateLogin() throws Exception {
		// The correct password must both log in and leave the client logged in. The wrong one must
		// throw PolarionAuthenticationException rather than return false.
		PolarionSoapClient good = connector.getClientManager().createTemporaryClient(repository).getSoapClient();
		assertTrue(good.login(MONITOR));
		assertTrue(good.isLoggedIn());
		TaskRepository wrong = repository("http://localhost/polarion-jobs", "wrong");
		PolarionSoapClient bad = connector.getClientManager().createTemporaryClient(wrong).getSoapClient();
		assertThrows(PolarionAuthenticationException.class, () -> bad.login(MONITOR));
	}

	@Test
	void updateRepositoryConfiguration() {
		// These counts reflect the server's data as loaded in setUp: 2 projects, 3 types in
		// elibrary, and for defect 4 statuses and 10 custom field types.
		assertTrue(client().getRepositoryConfiguration().isInitialized());
		assertEquals(2, client().getRepositoryConfiguration().getProjects().length);
		assertEquals(3, client().getRepositoryConfiguration().getTypes("elibrary").size());
		assertEquals(4, client().getRepositoryConfiguration().getStatuses("elibrary", "defect").size());
		assertEquals(10, client().getRepositoryConfiguration().getCustomFieldTypes("elibrary", "defect").size());
	}

	@Test
	void createAndOpenWorkItem() throws Exception {
		TaskData data = open(create("Printer jams"));
		assertEquals("Printer jams", value(data, TaskAttribute.SUMMARY));
		assertEquals("major", value(data, TaskAttribute.SEVERITY));
		assertEquals("70.0", value(data, TaskAttribute.PRIORITY));
		assertEquals(PriorityLevel.P2, connector.getTaskMapping(data).getPriorityLevel());
		// A new defect reads back with status Open even though none was set.
		assertEquals("Open", value(data, TaskAttribute.STATUS));
		assertEquals("<p>The <b>printer</b> jams</p>", value(data, TaskAttribute.DESCRIPTION));
		assertEquals("high", value(data, "custom.attribute.risk"));
		assertEquals("true", value(data, "custom.attribute.reproducible"));
		assertEquals("1d 4h", value(data, "custom.attribute.effort"));
		String url = connector.getTaskUrl(repository.getRepositoryUrl(), data.getTaskId());
		// The task URL is the repository URL followed by /#/project/elibrary/workitem?id=EL- and
		// digits, and parsing it must give back the same task id.
		assertTrue(url.matches("http://localhost/polarion-jobs/#/project/elibrary/workitem\\?id=EL-\\d+"), url);
		assertEquals(data.getTaskId(), connector.getTaskIdFromTaskUrl(url));
	}

	@Test
	void performQueries() throws Exception {
		create("Scanner misses pages");
		RepositoryQuery simple = new RepositoryQuery(PolarionCoreConstants.CONNECTOR_KIND, "simple");
		// A raw Lucene query. Exactly one summary is expected, so it must match only the item just
		// created.
		simple.setAttribute(PolarionCoreConstants.QUERY_LUCENE_RAW_STRING, "title:scanner AND severity:major");
		assertEquals(List.of("Scanner misses pages"), summaries(simple));

		RepositoryQuery complex = new RepositoryQuery(PolarionCoreConstants.CONNECTOR_KIND, "complex");
		complex.setAttribute(PolarionCoreConstants.QUERY_COMPLEX, "true");
		complex.setAttribute(PolarionCoreConstants.QUERY_SEARCH_STRING, "misses");
		complex.setAttribute(PolarionCoreConstants.QUERY_SEARCH_TITLE, "true");
		// Multi-valued query attributes list each value followed by the separator ||.
		complex.setAttribute(PolarionCoreConstants.QUERY_PROJECT, "elibrary||drive||");
		complex.setAttribute(PolarionCoreConstants.QUERY_STATUS, "open||");
		complex.setAttribute(PolarionCoreConstants.QUERY_RESOLUTION, "##NONE##||");
		assertEquals(List.of("Scanner misses pages"), summaries(complex));
		// Through the connector the same query gives a WARNING status, the severity
		// licenceCheckRefuses also sees.
		assertEquals(IStatus.WARNING, connector.performQuery(repository, simple, null, null, MONITOR).getSeverity());
	}

	private static List<String> summaries(RepositoryQuery query) throws Exception {
		List<String> summaries = new ArrayList<String>();
		client().performQuery(repository, query, new TaskDataCollector() {
			@Override
			public void accept(TaskData taskData) {
				// Query hits arrive as partial task data. Only the summary is collected, in the
				// order the client delivers it.
				assertTrue(taskData.isPartial());
				summaries.add(value(taskData, TaskAttribute.SUMMARY));
			}
		}, MONITOR);
		return summaries;
	}

	@Test
	void validateQuery() throws Exception {
		RepositoryQuery query = new RepositoryQuery(PolarionCoreConstants.CONNECTOR_KIND, "q");
		query.setAttribute(PolarionCoreConstants.QUERY_LUCENE_RAW_STRING, "type:defect OR NOT status:open");
		// A well-formed query returns normally, while an unbalanced parenthesis throws
		// InvalidPolarionQueryException.
		client().validateQuery(repository, query, MONITOR);
		query.setAttribute(PolarionCoreConstants.QUERY_LUCENE_RAW_STRING, "(type:defect OR");
		assertThrows(InvalidPolarionQueryException.class, () -> client().validateQuery(repository, query, MONITOR));
	}

	@Test
	void updateWorkItem() throws Exception {
		String taskId = create("Catalogue search is slow");
		String other = create("Index rebuild");
		TaskData data = open(taskId);
		// old holds deep copies of the four attributes taken before the edits below, so later
		// setValue calls on data leave them untouched; updateWorkItem receives these copies as the
		// changed set.
		TaskData old = new TaskData(data.getAttributeMapper(), data.getConnectorKind(), data.getRepositoryUrl(), taskId);
		Set<TaskAttribute> oldAttributes = new HashSet<TaskAttribute>();
		TaskAttribute root = data.getRoot();
		for (String key : new String[] { TaskAttribute.SUMMARY, TaskAttribute.RESOLUTION, TaskAttribute.USER_ASSIGNED,
				"planningConstraint" }) {
			old.getRoot().deepAddCopy(root.getAttribute(key));
			oldAttributes.add(old.getRoot().getAttribute(key));
		}
		root.getAttribute(TaskAttribute.SUMMARY).setValue("Catalogue search is very slow");
		root.getAttribute(TaskAttribute.RESOLUTION).setValue("fixed");
		// With resolution fixed, operation 2 is expected to end in status Resolved.
		root.getAttribute(TaskAttribute.OPERATION).setValue("2");
		root.getAttribute(TaskAttribute.USER_ASSIGNED).setValue("alice");
		root.getAttribute(TaskAttribute.COMMENT_NEW).setValue("Reproduced with 10k titles");
		root.getAttribute("planningConstraint").getAttribute("planningConstraint.constraint").setValue("start");
		data.getAttributeMapper().setDateValue(
				root.getAttribute("planningConstraint").getAttribute("planningConstraint.date"), new Date());
		// New approvals, hyperlinks and links are created with marker values (approval.new,
		// hyperlink.is.new, linkedWorkitem.isnew), and approvals and hyperlinks also get a
		// metadata type.
		TaskAttribute approval = root.createAttribute("approvals.1");
		approval.getMetaData().setType("type.approval");
		approval.setValue("approval.new");
		approval.createAttribute("approval.user").setValue("bob");
		TaskAttribute hyperlink = root.createAttribute("hyperlinks.new");
		hyperlink.getMetaData().setType("type.hyperlink");
		hyperlink.setValue("hyperlink.is.new");
		hyperlink.createAttribute("hyperlink.uri").setValue("http://example.org/spec");
		hyperlink.createAttribute("hyperlink-role").setValue("ref_ext");
		TaskAttribute link = root.getAttribute("linked.workitems").createAttribute("linkedWorkitem_new");
		link.setValue("linkedWorkitem.isnew");
		// The target is the other item's task id, which reads back as PolarionUtil.decode(other)
		// after saving.
		link.createAttribute("linkedWorkitemUri").setValue(other);
		link.createAttribute("role").setValue("depends_on");

		behindCheck("updateWorkItem", repository, data, oldAttributes, MONITOR);

		TaskData updated = open(taskId);
		assertEquals("Catalogue search is very slow", value(updated, TaskAttribute.SUMMARY));
		assertEquals("Resolved", value(updated, TaskAttribute.STATUS));
		assertEquals("fixed", value(updated, TaskAttribute.RESOLUTION));
		assertEquals("alice", value(updated, TaskAttribute.USER_ASSIGNED));
		assertEquals("Reproduced with 10k titles", updated.getRoot().getAttribute(TaskAttribute.PREFIX_COMMENT + "1")
				.getAttribute(TaskAttribute.COMMENT_TEXT).getValue());
		assertEquals("start", updated.getRoot().getAttribute("planningConstraint")
				.getAttribute("planningConstraint.constraint").getValue());
		assertEquals("bob", updated.getRoot().getAttribute("approvals.1").getAttribute("approval.user").getValue());
		assertEquals(1, updated.getAttributeMapper().getAttributesByType(updated, "type.hyperlink").size());
		assertEquals(PolarionUtil.decode(other), updated.getRoot().getAttribute("linked.workitems")
				.getAttribute("linkedWorkitem_1").getAttribute("linkedWorkitemUri").getValue());
		// The new link must also show up as one relation when the other item is opened.
		assertEquals(1, connector.getTaskRelations(open(other)).size());

		// a second save without planning changes does not add the constraint again
		behindCheck("updateWorkItem", repository, updated, new HashSet<TaskAttribute>(), MONITOR);
		// After a second save with an empty changed set, the item still holds exactly one planning
		// constraint.
		assertEquals(1, client().getSoapClient().getWorkItem(PolarionUtil.decode(taskId),
				new String[] { "planningConstraints" }, MONITOR).getPlanningConstraints().length);
	}

	@Test
	void workRecordsAndRevisions() throws Exception {
		String taskId = create("Overdue notices");
		String uri = PolarionUtil.decode(taskId);
		PolarionSoapClient soap = client().getSoapClient();
		soap.createWorkRecord(MONITOR, uri, "alice", "development", "2h 30m", "Analysis");
		// The call with false must return no internal commits; each revision's name is the failure
		// message.
		Revision[] public_ = soap.getAllRevisions(MONITOR, false);
		for (Revision revision : public_) {
			assertFalse(revision.getInternalCommit(), revision.getName());
		}
		// The first public revision is attached, so the server must return at least one.
		soap.addRevision(MONITOR, uri, public_[0].getName());
		TaskData data = open(taskId);
		TaskAttribute record = data.getAttributeMapper().getAttributesByType(data, "type.workrecord").get(0);
		assertEquals("2h 30m", record.getAttribute("workrecord.timespent").getValue());
		assertEquals(1, data.getAttributeMapper().getAttributesByType(data, "type.revision").size());
		soap.removeWorkRecord(MONITOR, uri, record.getAttribute("workrecord.uri").getValue());
		// Both reads are fresh, so the removal must already be visible on the server.
		assertTrue(open(taskId).getAttributeMapper().getAttributesByType(open(taskId), "type.workrecord").isEmpty());
	}

	@Test
	void attachments() throws Exception {
		String taskId = create("Label printout");
		String uri = PolarionUtil.decode(taskId);
		// UTF-8 bytes that must come back byte for byte from the attachment URL.
		byte[] content = "label;copies\nA4;2\n".getBytes("UTF-8");
		client().getSoapClient().postAttachment(MONITOR, uri, "labels.csv", "Label list", content);
		TaskAttribute attachment = open(taskId).getRoot().getAttribute(TaskAttribute.PREFIX_ATTACHMENT + "1");
		String url = attachment.getAttribute(TaskAttribute.ATTACHMENT_URL).getValue();
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(content, in.readAllBytes());
		}
		// The attachment handler refuses with the authentication message, even though the plain
		// URL read above succeeded.
		CoreException refused = assertThrows(CoreException.class, () -> connector.getTaskAttachmentHandler()
				.getContent(repository, null, attachment, MONITOR));
		assertEquals(PolarionAuthenticationUtil.getAuthenticationMessage(), refused.getStatus().getMessage());
		client().getSoapClient().removeAttachment(MONITOR, uri, attachment.getValue());
		// After removal the first attachment key is gone from the reopened task.
		assertFalse(open(taskId).getRoot().getAttributes().containsKey(TaskAttribute.PREFIX_ATTACHMENT + "1"));
	}

	@Test
	void licenceCheckRefuses() {
		// In this environment the check fails, so getTaskData throws with WARNING severity before
		// the id any matters.
		assertFalse(PolarionAuthenticationUtil.isAuthenticated(MONITOR, repository));
		CoreException refused = assertThrows(CoreException.class,
				() -> connector.getTaskData(repository, "any", MONITOR));
		assertEquals(IStatus.WARNING, refused.getStatus().getSeverity());
	}

}
