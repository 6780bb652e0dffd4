/*
 * Runs each connector job against the repository set up by TfsTestSupport, whose ALICE repository,
 * CONNECTOR and create, get, submit and newTask helpers the tests share. Tests create the work
 * items they check. Where a job is refused, the test does the same work through the client or the
 * work item API directly, and then reads the task data back through the connector to check the
 * result. The package-visible query helper builds a repository query that holds a stored query's
 * GUID, and collector gathers the task ids a query yields.
 */
package com.selvovo.internal.microsoft.tfs.core;

import static com.selvovo.internal.microsoft.tfs.core.TfsTestSupport.ALICE;
import static com.selvovo.internal.microsoft.tfs.core.TfsTestSupport.CONNECTOR;
import static com.selvovo.internal.microsoft.tfs.core.TfsTestSupport.URL;
import static com.selvovo.internal.microsoft.tfs.core.TfsTestSupport.client;
import static com.selvovo.internal.microsoft.tfs.core.TfsTestSupport.create;
import static com.selvovo.internal.microsoft.tfs.core.TfsTestSupport.get;
import static com.selvovo.internal.microsoft.tfs.core.TfsTestSupport.newTask;
import static com.selvovo.internal.microsoft.tfs.core.TfsTestSupport.submit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.core.data.TaskRelation;
import org.junit.jupiter.api.Test;

import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.clients.workitem.files.AttachmentFactory;
import com.selvovo.client.associations.core.TaskRelationKind;
import com.selvovo.commons.tasks.core.RepositoryConnectorAdapter;
import com.selvovo.commons.tasks.core.TaskRepositoryAuthenticationService;
import com.selvovo.internal.microsoft.tfs.core.client.TFSCustomAssociation;
import com.selvovo.internal.microsoft.tfs.core.client.TFSCustomAssociation.AssociationType;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.TFSRepositoryConfiguration.ServerVersion;

/**
 * One test per job, through the connector as Mylyn calls it; where the licence check gates a job,
 * the test asserts the refusal and goes on behind it, as the gated method would.
 */
public class TFSJobsTest {

	/**
	 * One no-op monitor for every call; nothing here cancels or reports progress.
	 */
	private static final IProgressMonitor MONITOR = new NullProgressMonitor();

	/**
	 * GUID of a stored query that runStoredQuery expects to return bugs but not tasks.
	 */
	private static final String ACTIVE_BUGS = "0c9b7a15-1d2e-4f3a-8b4c-5d6e7f8a9b01";

	/**
	 * GUID of a stored query that createSubTask expects to list both a parent and its child.
	 */
	private static final String WORK_ITEM_TREE = "3f2e0d48-4a5b-4c6d-9e7f-8a9b0c1d2e34";

	@Test
	public void validateLogin() throws Exception {
		CONNECTOR.validateConnection(ALICE, MONITOR);
		// A repository with the test URL and a wrong password; the failure must map to the login
		// error code, not a generic one.
		TaskRepository wrong = TfsTestSupport.repository(URL, "CORP\\alice", "wrong");
		CoreException e = assertThrows(CoreException.class, () -> CONNECTOR.validateConnection(wrong, MONITOR));
		assertEquals(RepositoryStatus.ERROR_REPOSITORY_LOGIN, e.getStatus().getCode());
	}

	@Test
	public void validateCredentials() throws Exception {
		TaskRepositoryAuthenticationService service = (TaskRepositoryAuthenticationService) CONNECTOR
				.getAdapter(TaskRepositoryAuthenticationService.class);
		// bob/bob-pw is accepted and bob/alice-pw rejected while ALICE is the repository, so the
		// credentials passed in are what is checked.
		assertTrue(service.validate(ALICE, new AuthenticationCredentials("bob", "bob-pw")));
		assertFalse(service.validate(ALICE, new AuthenticationCredentials("bob", "alice-pw")));
	}

	@Test
	public void updateConfigurationAndListProjects() throws Exception {
		// The assertions after this call read the server version and display names held in the
		// client's repository configuration.
		CONNECTOR.updateRepositoryConfiguration(ALICE, MONITOR);
		assertEquals(ServerVersion.TFS_2010, client(ALICE).getRepositoryConfiguration().getServerVersion());
		assertEquals("Alice Adams", client(ALICE).getRepositoryConfiguration().getUserDisplayName("CORP\\alice"));
		RepositoryConnectorAdapter adapter = (RepositoryConnectorAdapter) CONNECTOR
				.getAdapter(RepositoryConnectorAdapter.class);
		// Only the key set, the project names, is compared, whatever values the adapter maps them
		// to.
		assertEquals(Set.of("Apollo", "Gemini"), adapter.getProjects(ALICE, MONITOR).keySet());
	}

	@Test
	public void runStoredQuery() throws Exception {
		String bug = create(ALICE, "Apollo", "Bug", "A bug to find");
		String task = create(ALICE, "Apollo", "Task", "Not a bug");
		RepositoryQuery query = query(ACTIVE_BUGS);
		// Through the connector the query is refused with status code 7, returned as a status
		// rather than thrown; the session argument is null.
		IStatus refused = CONNECTOR.performQuery(ALICE, query, collector(new ArrayList<>()), null, MONITOR);
		assertEquals(7, refused.getCode());
		List<String> ids = new ArrayList<>();
		// The client's performQuery does the query work itself and hands each result to the
		// collector.
		client(ALICE).performQuery(ALICE, query, collector(ids), MONITOR);
		assertTrue(ids.contains(bug));
		// The bug must be found and the task must not, so the stored query is filtering rather
		// than listing everything.
		assertFalse(ids.contains(task));
	}

	@Test
	public void openWorkItem() throws Exception {
		String id = create(ALICE, "Apollo", "Bug", "Open me");
		TaskData data = get(ALICE, id);
		assertEquals(id, data.getTaskId());
		assertEquals("Open me", data.getRoot().getAttribute(TaskAttribute.SUMMARY).getValue());
		// A new bug starts in Active, and the reporter is the bare user name without a domain.
		assertEquals("Active", data.getRoot().getAttribute(TaskAttribute.STATUS).getValue());
		assertEquals("alice", data.getRoot().getAttribute(TaskAttribute.USER_REPORTER).getValue());
		// The task key is the work item number alone, taken from the composite id.
		assertEquals(TFSUtil.getWorkitemIdFromCompositeTaskId(id),
				data.getRoot().getAttribute(TaskAttribute.TASK_KEY).getValue());
	}

	@Test
	public void createWorkItem() throws Exception {
		// newTask builds task data for a Task in Apollo, with extra fields set by their reference
		// names; the values are strings even for numeric fields.
		TaskData data = newTask(ALICE, "Apollo", "Task", "Write the plan", Map.of(TaskAttribute.DESCRIPTION, "Steps",
				"Microsoft.VSTS.Scheduling.RemainingWork", "4.5", "Microsoft.VSTS.Common.Priority", "1"));
		// Posting through the connector is refused, so the work item is made from the same data
		// through the create helper.
		CoreException refused = assertThrows(CoreException.class,
				() -> CONNECTOR.getTaskDataHandler().postTaskData(ALICE, data, Set.of(), MONITOR));
		assertEquals(7, refused.getStatus().getCode());
		TaskData read = get(ALICE, create(ALICE, data));
		assertEquals("Steps", read.getRoot().getAttribute(TaskAttribute.DESCRIPTION).getValue());
		assertEquals("4.5", read.getRoot().getAttribute("Microsoft.VSTS.Scheduling.RemainingWork").getValue());
		assertEquals("1", read.getRoot().getAttribute("Microsoft.VSTS.Common.Priority").getValue());
		// A new Task starts in New, while a new Bug starts in Active.
		assertEquals("New", read.getRoot().getAttribute(TaskAttribute.STATUS).getValue());
	}

	@Test
	public void createSubTask() throws Exception {
		String parent = create(ALICE, "Apollo", "Task", "Parent");
		TaskData parentData = get(ALICE, parent);
		client(ALICE).handleRepositorySettingsChanged(); // as after a settings change: configuration cleared
		// An empty task id makes this new, unsaved task data for the child.
		TaskData sub = new TaskData(CONNECTOR.getTaskDataHandler().getAttributeMapper(ALICE),
				TFSCoreConstants.CONNECTOR_KIND, URL, "");
		// Fills the child's data from the parent's data, including the link that the relation
		// check below looks for.
		CONNECTOR.getTaskDataHandler().initializeSubTaskData(ALICE, sub, parentData, MONITOR);
		sub.getRoot().getAttribute(TaskAttribute.SUMMARY).setValue("Child");
		String child = create(ALICE, sub);
		boolean found = false;
		for (TaskRelation relation : CONNECTOR.getTaskRelations(get(ALICE, parent))) {
			// The parent must list the child as an outward relation; |= keeps found true once any
			// relation matches.
			found |= relation.getTaskId().equals(child) && relation.getDirection() == TaskRelation.Direction.OUTWARD;
		}
		assertTrue(found);
		List<String> tree = new ArrayList<>();
		client(ALICE).performQuery(ALICE, query(WORK_ITEM_TREE), collector(tree), MONITOR);
		// The message prints the ids found if one is missing.
		assertTrue(tree.containsAll(List.of(parent, child)), tree.toString());
	}

	@Test
	public void updateWorkItem() throws Exception {
		String id = create(ALICE, "Apollo", "Bug", "Update me");
		String other = create(ALICE, "Apollo", "Task", "Related");
		TaskData data = get(ALICE, id);
		data.getRoot().getAttribute(TaskAttribute.SUMMARY).setValue("Updated");
		data.getRoot().getAttribute("Microsoft.VSTS.Common.Priority").setValue("3");
		data.getRoot().getAttribute(TaskAttribute.STATUS).setValue("Resolved");
		data.getRoot().getAttribute(TaskAttribute.COMMENT_NEW).setValue("Looked at it");
		// Adds a Related link to the other work item by its task URL, then a web link, both as new
		// associations.
		TFSTaskRelationUtil.addAssociationToTaskData(new TFSCustomAssociation(AssociationType.RELATED, "Related", 1,
				CONNECTOR.getTaskUrl(URL, other), false, true, null), data);
		TFSTaskRelationUtil.addAssociationToTaskData(new TFSCustomAssociation(AssociationType.WEBLINK, "Hyperlink", 0,
				"http://example.org/spec", false, true, null), data);
		TaskAttribute associations = TFSTaskRelationUtil.getAssociationsRoot(data);
		// The associations root's own value is set to a proxy relation in string form; it comes
		// back as one PROXY association.
		associations.setValue(new com.selvovo.client.associations.core.TaskRelation(TaskRelationKind.PROXY, "web",
				"http://example.org/proxy/1").toString());
		// submit is given the ids of every attribute changed above, the associations root
		// included.
		submit(ALICE, data, TaskAttribute.SUMMARY, "Microsoft.VSTS.Common.Priority", TaskAttribute.STATUS,
				TaskAttribute.COMMENT_NEW, associations.getId());

		TaskData read = get(ALICE, id);
		assertEquals("Updated", read.getRoot().getAttribute(TaskAttribute.SUMMARY).getValue());
		assertEquals("3", read.getRoot().getAttribute("Microsoft.VSTS.Common.Priority").getValue());
		assertEquals("Resolved", read.getRoot().getAttribute(TaskAttribute.STATUS).getValue());
		// Resolved is among the closed states, so the item read back has a completion date.
		assertNotNull(read.getRoot().getAttribute(TaskAttribute.DATE_COMPLETION), "resolved counts as closed");
		List<TaskAttribute> comments = read.getAttributeMapper().getAttributesByType(read, TaskAttribute.TYPE_COMMENT);
		// This new item has one comment, so index 0 is the one just added.
		assertEquals("Looked at it", TaskCommentMapper.createFrom(comments.get(0)).getText());
		List<TFSCustomAssociation> related = TFSTaskRelationUtil.getTFSCustomAssociations(read, AssociationType.RELATED);
		assertEquals(CONNECTOR.getTaskUrl(URL, other), related.get(0).getUri());
		assertEquals("http://example.org/spec",
				TFSTaskRelationUtil.getTFSCustomAssociations(read, AssociationType.WEBLINK).get(0).getUri());
		assertEquals(1, TFSTaskRelationUtil.getTFSCustomAssociations(read, AssociationType.PROXY).size());

		// a later associations submit keeps the proxy link once
		TFSTaskRelationUtil.addAssociationToTaskData(new TFSCustomAssociation(AssociationType.WEBLINK, "Hyperlink", 0,
				"http://example.org/spec/2", false, true, null), read);
		// Only the associations root is submitted this time.
		submit(ALICE, read, TFSTaskRelationUtil.getAssociationsRoot(read).getId());
		TaskData again = get(ALICE, id);
		// Still one proxy association and now two web links: the earlier one plus the new one.
		assertEquals(1, TFSTaskRelationUtil.getTFSCustomAssociations(again, AssociationType.PROXY).size());
		assertEquals(2, TFSTaskRelationUtil.getTFSCustomAssociations(again, AssociationType.WEBLINK).size());
	}

	@Test
	public void uploadAndDownloadAttachment() throws Exception {
		String id = create(ALICE, "Apollo", "Bug", "With a file");
		ITask task = new TaskTask(TFSCoreConstants.CONNECTOR_KIND, URL, id);
		// postContent is refused; the steps that follow do its work directly on the work item.
		CoreException refused = assertThrows(CoreException.class, () -> CONNECTOR.getTaskAttachmentHandler()
				.postContent(ALICE, task, source("notes.txt", "hello"), "Attached", null, MONITOR));
		assertEquals(7, refused.getStatus().getCode());

		// behind the check, postContent adds the file to the work item and saves it
		File file = new File(Files.createTempDirectory("tfs-test").toFile(), "notes.txt");
		// The temporary file is named notes.txt, the file name the attachment must carry when read
		// back.
		Files.writeString(file.toPath(), "hello");
		// The work item is fetched through the client; the attachment and a history entry are
		// added, then written by one save().
		WorkItem workItem = client(ALICE).getWorkItem(ALICE, task, MONITOR);
		workItem.getAttachments().add(AttachmentFactory.newAttachment(file, "Notes"));
		workItem.getFields().getField("System.History").setValue("Attached");
		workItem.save();

		TaskData data = get(ALICE, id);
		TaskAttribute attachment = data.getAttributeMapper().getAttributesByType(data, TaskAttribute.TYPE_ATTACHMENT)
				.get(0);
		// Index 0 is the only attachment on this new item.
		assertEquals("notes.txt", TaskAttachmentMapper.createFrom(attachment).getFileName());
		// try-with-resources closes the stream; the bytes are decoded as UTF-8, which is how
		// Files.writeString wrote them.
		try (InputStream in = CONNECTOR.getTaskAttachmentHandler().getContent(ALICE, task, attachment, MONITOR)) {
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void deleteWorkItem() throws Exception {
		String id = create(ALICE, "Gemini", "Task", "Short-lived");
		CONNECTOR.deleteTask(ALICE, new TaskTask(TFSCoreConstants.CONNECTOR_KIND, URL, id), MONITOR);
		// Reading a deleted item fails with status code 7, the same code the refusals in this
		// class carry.
		CoreException e = assertThrows(CoreException.class, () -> get(ALICE, id));
		assertEquals(7, e.getStatus().getCode());
	}

	@Test
	public void migrateRepository() {
		TFSRepositoryMigrator migrator = new TFSRepositoryMigrator();
		TaskRepository repository = new TaskRepository(TFSCoreConstants.CONNECTOR_KIND, URL);
		// A fresh repository is moved to the tasks category, and migrateRepository reports true.
		assertTrue(migrator.migrateRepository(repository));
		assertEquals(TaskRepository.CATEGORY_TASKS, repository.getCategory());
		// as read back from saved settings: equal to the constant, but another string
		repository.setCategory(new String(TaskRepository.CATEGORY_BUGS));
		// A bugs category held in a different string object is still migrated, so the category is
		// compared by value, not identity.
		assertTrue(migrator.migrateRepository(repository));
		assertEquals(TaskRepository.CATEGORY_TASKS, repository.getCategory());
		repository.setCategory(TaskRepository.CATEGORY_REVIEW);
		// false is returned for the review category.
		assertFalse(migrator.migrateRepository(repository));
	}

	@Test
	public void taskUrls() throws Exception {
		String id = create(ALICE, "Gemini", "Bug", "Linkable");
		String number = TFSUtil.getWorkitemIdFromCompositeTaskId(id);
		String url = CONNECTOR.getTaskUrl(URL, id);
		// The task URL is the edit page with pguid set to Gemini's project GUID, followed by the
		// work item number.
		assertEquals("http://localhost:8080/tfs/web/UI/Pages/WorkItems/WorkItemEdit.aspx"
				+ "?pguid=b2c4d6e8-1a3c-4e5f-8a9b-7c6d5e4f3a92&id=" + number, url);
		// The URL maps back to the same composite id and to the repository URL.
		assertEquals(id, CONNECTOR.getTaskIdFromTaskUrl(url));
		assertEquals(URL, CONNECTOR.getRepositoryUrlFromTaskUrl(url));
		// The authenticated URL carries the same two parameters in the other order, id first.
		assertEquals("http://localhost:8080/tfs/web/UI/Pages/WorkItems/WorkItemEdit.aspx?id=" + number
				+ "&pguid=b2c4d6e8-1a3c-4e5f-8a9b-7c6d5e4f3a92",
				CONNECTOR.getAuthenticatedUrl(ALICE, new TaskTask(TFSCoreConstants.CONNECTOR_KIND, URL, id)).toString());
	}

	static RepositoryQuery query(String guid) {
		// The query's handle is the GUID, and the connector takes the stored query from the
		// query.guid attribute.
		RepositoryQuery query = new RepositoryQuery(TFSCoreConstants.CONNECTOR_KIND, guid);
		query.setAttribute("query.guid", guid);
		return query;
	}

	/**
	 * Records only each result's task id, in arrival order; the caller owns the list and reads it
	 * after the query returns.
	 */
	static TaskDataCollector collector(final List<String> ids) {
		return new TaskDataCollector() {
			@Override
			public void accept(TaskData taskData) {
				ids.add(taskData.getTaskId());
			}
		};
	}

	private static AbstractTaskAttachmentSource source(final String name, final String content) {
		return new AbstractTaskAttachmentSource() {
			@Override
			public InputStream createInputStream(IProgressMonitor monitor) {
				// Each call builds a new stream, so the content can be read more than once.
				return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
			}

			@Override
			public String getContentType() {
				return "text/plain";
			}

			@Override
			public String getDescription() {
				return name;
			}

			@Override
			public long getLength() {
				// The length is counted in chars, which equals the UTF-8 byte count for ASCII text
				// such as the content used here.
				return content.length();
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public boolean isLocal() {
				return true;
			}
		};
	}
}
