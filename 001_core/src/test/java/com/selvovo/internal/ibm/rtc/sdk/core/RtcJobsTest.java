/*
 * Drives each connector job end to end through the shared connector and repository of RtcFixture,
 * logged in as alice: login checks, configuration refresh, project and stored-query listing,
 * querying, reading, creating, updating, attaching and deleting work items. Each test that touches
 * work items first makes its own with RtcFixture.create, which calls the client's createRtcTask
 * directly, and reads it back with the connector's getTaskData, so these tests do not depend on
 * each other's order. Where the connector's own entry point answers with a WARNING (performQuery,
 * postTaskData), the test asserts that answer and then does the same work through the client
 * method beneath it.
 */
package com.selvovo.internal.ibm.rtc.sdk.core;

import static com.selvovo.internal.ibm.rtc.sdk.core.RtcFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.mylyn.commons.core.CoreUtil;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.selvovo.commons.tasks.core.ExternalLink;
import com.selvovo.commons.tasks.core.ExternalLinkMapper;
import com.selvovo.commons.tasks.core.TaskRepositoryAuthenticationService;

/**
 * One test per job of the RTC connector, through its own classes, against the stand-in RTC server.
 */
public class RtcJobsTest {

	/**
	 * setUp returns at once once the connector exists, so this class and RtcRulesTest share one
	 * connector and repository instead of registering a second pair.
	 */
	@BeforeAll
	static void setUpConnector() {
		setUp();
	}

	/**
	 * ensureConfiguration runs first so that the lookup by name has a configuration to search; the
	 * returned UUID's string value is what the listing and query calls take as the project area
	 * id.
	 */
	private static UUID alpha() throws CoreException {
		client().ensureConfiguration(monitor());
		return client().getRepositoryConfiguration().getProjectAreaByName("Alpha");
	}

	@Test
	public void validateLogin() throws Exception {
		// validateLogin logs in with the repository's stored credentials; the logged-in
		// contributor then shows that the session is alice's.
		RtcUtil.validateLogin(repository, monitor());
		assertEquals("alice", client().getTeamRepository().loggedInContributor().getUserId());
		// The service checks the credentials passed to it, not the stored ones: with the same
		// user, only the password differs between the failing and the passing call.
		TaskRepositoryAuthenticationService service = (TaskRepositoryAuthenticationService) connector
				.getAdapter(TaskRepositoryAuthenticationService.class);
		assertFalse(service.validate(repository, new AuthenticationCredentials("alice", "wrong")));
		assertTrue(service.validate(repository, new AuthenticationCredentials("alice", "alice-pw")));
	}

	@Test
	public void updateRepositoryConfiguration() throws Exception {
		// After a refresh the configuration must report the bare config, the full server version
		// and exactly two project areas, the two that listProjects names.
		connector.updateRepositoryConfiguration(repository, monitor());
		assertTrue(client().getRepositoryConfiguration().hasBareConfig());
		assertEquals("7.0.2", client().getRepositoryConfiguration().getFullVersion());
		assertEquals(2, client().getRepositoryConfiguration().getProjectAreas().size());
	}

	@Test
	public void listProjects() throws Exception {
		// Only the key set, the project area names, is compared; the map's values are not checked.
		Map<String, String> projects = connector.getRepositoryConnectorAdapter().getProjects(repository, monitor());
		assertEquals(Set.of("Alpha", "Beta"), projects.keySet());
	}

	@Test
	public void listStoredQueries() throws Exception {
		// Names are kept in the order the client returns them, so the assertion also fixes that
		// order.
		List<String> names = new ArrayList<String>();
		for (IQueryDescriptor query : client().getRtcStoredQueries(alpha().getUuidValue(), monitor())) {
			names.add(query.getName());
		}
		assertEquals(Arrays.asList("High priority", "My tasks", "Open defects", "Resolved defects"), names);
	}

	@Test
	public void runStoredQuery() throws Exception {
		// A fresh defect in Alpha gives the Open defects query a hit that can be recognised by its
		// task id.
		String taskId = create("Alpha", "defect", "Found by the open defects query");
		IRepositoryQuery query = new RepositoryQuery(KIND, "q1");
		query.setAttribute("projectArea", alpha().getUuidValue());
		// The stored query is matched by its name; if none matched, the uuid attribute would stay
		// unset and the anyMatch assertion below would fail.
		for (IQueryDescriptor descriptor : client().getRtcStoredQueries(alpha().getUuidValue(), monitor())) {
			if (descriptor.getName().equals("Open defects")) {
				query.setAttribute("com.selvovo.ibm.rtc.query.uuid", descriptor.getItemId().getUuidValue());
			}
		}
		final List<TaskData> results = new ArrayList<TaskData>();
		// The collector only appends, so results holds exactly what the runs delivered.
		TaskDataCollector collector = new TaskDataCollector() {
			@Override
			public void accept(TaskData taskData) {
				results.add(taskData);
			}
		};
		// The connector's performQuery answers with a WARNING status and hands nothing to the
		// collector, so the same query is then run through the client.
		IStatus refused = connector.performQuery(repository, query, collector, null, monitor());
		assertEquals(IStatus.WARNING, refused.getSeverity());
		assertTrue(results.isEmpty());

		// Hits arrive as partial task data; the new defect must be among them and every hit must
		// be in state bug.state.new.
		client().performStoredQuery(query, collector, monitor());
		assertTrue(results.stream().anyMatch(data -> data.getTaskId().equals(taskId) && data.isPartial()));
		assertTrue(results.stream().allMatch(data -> "bug.state.new".equals(value(data, "internalState"))));
	}

	@Test
	public void openWorkItem() throws Exception {
		String taskId = create("Alpha", "task", "Open me");
		TaskData data = read(taskId);
		assertEquals("Open me", value(data, TaskAttribute.SUMMARY));
		assertEquals("task", value(data, TaskAttribute.TASK_KIND));
		assertEquals("alice", value(data, TaskAttribute.USER_REPORTER));
		// A new task starts in task.state.new, with alice as reporter because the fixture logs in
		// as alice.
		assertEquals("task.state.new", value(data, TaskAttribute.STATUS));
		assertEquals(connector.getTaskUrl(URL, taskId), value(data, TaskAttribute.TASK_URL));
		assertEquals("Alpha", connector.getRepositoryConnectorAdapter().getProject(data));
		// The custom attribute is present although the test never set it.
		assertNotNull(data.getRoot().getAttribute("com.example.approved"));
	}

	@Test
	public void createWorkItem() throws Exception {
		// The initialized data gets a severity literal, a custom string, a multi-valued custom
		// attribute and an owner before it is sent.
		TaskData data = newTaskData("Alpha", "defect", "Crash on start", "<p>It <b>crashes</b></p>");
		data.getRoot().getAttribute("internalSeverity").setValue("severity.literal.l4");
		data.getRoot().getAttribute("com.example.customer").setValue("ACME");
		data.getRoot().getAttribute("com.example.platforms").setValues(Arrays.asList("platform.literal.linux",
				"platform.literal.mac"));
		data.getRoot().getAttribute("owner").setValue("bob");

		// postTaskData with no old attributes throws a CoreException of WARNING severity instead
		// of creating the item; the same data then goes through createRtcTask.
		CoreException refused = assertThrows(CoreException.class,
				() -> connector.getTaskDataHandler().postTaskData(repository, data, null, monitor()));
		assertEquals(IStatus.WARNING, refused.getStatus().getSeverity());

		// Each value must come back unchanged: the HTML description as written and the two
		// platform literals in their order.
		TaskData created = read(client().createRtcTask(data, monitor()));
		assertEquals("Crash on start", value(created, TaskAttribute.SUMMARY));
		assertEquals("<p>It <b>crashes</b></p>", value(created, TaskAttribute.DESCRIPTION));
		assertEquals("severity.literal.l4", value(created, "internalSeverity"));
		assertEquals("ACME", value(created, "com.example.customer"));
		assertEquals(Arrays.asList("platform.literal.linux", "platform.literal.mac"),
				created.getRoot().getAttribute("com.example.platforms").getValues());
		assertEquals("bob", value(created, "owner"));
	}

	@Test
	public void updateWorkItem() throws Exception {
		// The data read here carries the current values; set records each edited attribute in
		// changed, the set updateRtcTask receives.
		String taskId = create("Alpha", "defect", "To be resolved");
		TaskData data = read(taskId);
		Set<TaskAttribute> changed = changes();
		set(data, changed, "internalState", "bug.state.resolved");
		set(data, changed, "internalResolution", "bug.res.fixed");
		set(data, changed, "internalPriority", "priority.literal.l11");
		set(data, changed, TaskAttribute.COMMENT_NEW, "Fixed in <b>build 7</b>");
		// The mapper writes into the related-artifact attribute, created if absent; that attribute
		// is not in changed, yet the link is read back after the update.
		ExternalLinkMapper links = connector.getRepositoryConnectorAdapter().createExternalLinkMapper(
				RtcCoreAttributes.getOrCreateExternalLinksAttribute(data));
		links.setExternalLinks(Arrays.asList(ExternalLink.create(URI.create("http://example.com/spec"), "Spec")));
		client().updateRtcTask(data, changed, monitor());

		TaskData updated = read(taskId);
		assertEquals("bug.state.resolved", value(updated, "internalState"));
		assertEquals("bug.res.fixed", value(updated, "internalResolution"));
		assertEquals("priority.literal.l11", value(updated, "internalPriority"));
		// The completion date is never set by the test; it must be filled after the move to the
		// resolved state.
		assertNotNull(updated.getAttributeMapper().getDateValue(updated.getRoot().getMappedAttribute(
				TaskAttribute.DATE_COMPLETION)));
		// The first new comment comes back under PREFIX_COMMENT, the decoded task id and the index
		// suffix "-0", with its HTML text kept.
		TaskAttribute comment = updated.getRoot().getAttribute(TaskAttribute.PREFIX_COMMENT
				+ CoreUtil.decode(taskId) + "-0");
		assertEquals("Fixed in <b>build 7</b>", comment.getAttribute(TaskAttribute.COMMENT_TEXT).getValue());
		List<ExternalLink> read = connector.getRepositoryConnectorAdapter().createExternalLinkMapper(
				updated.getRoot().getAttribute(RtcCoreAttributes.RELATED_ARTIFACT)).getExternalLinks();
		assertEquals(URI.create("http://example.com/spec"), read.get(0).getUri());
	}

	@Test
	public void uploadAndDownloadAttachment() throws Exception {
		String taskId = create("Alpha", "task", "With attachment");
		// ISO-8859-1 bytes, compared byte for byte after the download.
		final byte[] content = "line one\nline two\n".getBytes(StandardCharsets.ISO_8859_1);
		// createInputStream returns a new stream on each call, and getLength matches the bytes it
		// yields.
		AbstractTaskAttachmentSource source = new AbstractTaskAttachmentSource() {
			@Override
			public InputStream createInputStream(IProgressMonitor monitor) {
				return new ByteArrayInputStream(content);
			}

			@Override
			public String getContentType() {
				return "text/plain";
			}

			@Override
			public String getDescription() {
				return "Build log";
			}

			@Override
			public long getLength() {
				return content.length;
			}

			@Override
			public String getName() {
				return "build.log";
			}

			@Override
			public boolean isLocal() {
				return true;
			}
		};
		RtcAttachmentHandler handler = (RtcAttachmentHandler) connector.getTaskAttachmentHandler();
		// Both handler calls follow a logout of the team repository, so each must succeed without
		// an existing session.
		client().getTeamRepository().logout();
		handler.postContent(repository, task(taskId), source, null, null, monitor());

		TaskData data = read(taskId);
		// Exactly one attachment attribute must exist after a single upload.
		List<TaskAttribute> attachments = data.getAttributeMapper().getAttributesByType(data,
				TaskAttribute.TYPE_ATTACHMENT);
		assertEquals(1, attachments.size());
		client().getTeamRepository().logout();
		// The stream is closed by try-with-resources after its bytes are compared with the upload.
		try (InputStream in = handler.getContent(repository, task(taskId), attachments.get(0), monitor())) {
			assertArrayEquals(content, in.readAllBytes());
		}
	}

	@Test
	public void deleteWorkItem() throws Exception {
		// Beta is used here, so deletion is not tied to the Alpha project area.
		String taskId = create("Beta", "story", "Short-lived");
		assertTrue(connector.canDeleteTask(repository, task(taskId)));
		assertTrue(connector.deleteTask(repository, task(taskId), monitor()).isOK());
		// A deleted item is read as a CoreException whose message contains "not found", and a
		// second delete also throws rather than returning a status.
		CoreException gone = assertThrows(CoreException.class, () -> read(taskId));
		assertTrue(gone.getMessage().contains("not found"), gone.getMessage());
		assertThrows(CoreException.class, () -> connector.deleteTask(repository, task(taskId), monitor()));
	}
}
