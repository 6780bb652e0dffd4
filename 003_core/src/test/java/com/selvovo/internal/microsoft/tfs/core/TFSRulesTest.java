/*
 * Checks the rules the jobs depend on, one test per area. Some tests build task data in memory.
 * Others create work items on the repository set up by TfsTestSupport and read them back through
 * the connector. Where a test turns URLs into task ids, it first loads the client's base
 * configuration.
 */
package com.selvovo.internal.microsoft.tfs.core;

import static com.selvovo.internal.microsoft.tfs.core.TfsTestSupport.ALICE;
import static com.selvovo.internal.microsoft.tfs.core.TfsTestSupport.CONNECTOR;
import static com.selvovo.internal.microsoft.tfs.core.TfsTestSupport.URL;
import static com.selvovo.internal.microsoft.tfs.core.TfsTestSupport.client;
import static com.selvovo.internal.microsoft.tfs.core.TfsTestSupport.create;
import static com.selvovo.internal.microsoft.tfs.core.TfsTestSupport.get;
import static com.selvovo.internal.microsoft.tfs.core.TfsTestSupport.submit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.junit.jupiter.api.Test;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.workitem.link.LinkFactory;
import com.selvovo.client.associations.core.TaskRelation;
import com.selvovo.client.associations.core.TaskRelationKind;
import com.selvovo.internal.microsoft.tfs.core.client.TFSCustomAssociation;
import com.selvovo.internal.microsoft.tfs.core.client.TFSCustomAssociation.AssociationType;
import com.selvovo.internal.microsoft.tfs.core.client.TFSTaskDataUtil;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.ConfigurationReader;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.ProjectConfiguration;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.TFSIdentity;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.WorkItemField;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.WorkItemTypeConfiguration;

/** The rules the jobs rest on: ids and URLs, closed states, configuration, associations, errors. */
public class TFSRulesTest {

	/**
	 * GUID of the Apollo project, as configurationOfSeededTypes reads it from the configuration.
	 */
	private static final String APOLLO = "6a1d3f5e-2b7c-4e1a-9c3d-0f4a5b6c7d81";

	/**
	 * GUID of the Gemini project, looked for in the URI of a cross-project link.
	 */
	private static final String GEMINI = "b2c4d6e8-1a3c-4e5f-8a9b-7c6d5e4f3a92";

	@Test
	public void compositeIdsAndTaskUrls() throws Exception {
		CONNECTOR.validateConnection(ALICE, new NullProgressMonitor());
		client(ALICE).ensureBaseConfiguration(ALICE, new NullProgressMonitor());
		// Composite id of work item 12 in Apollo; both parts come back out of it.
		String id = TFSUtil.getCompositeTaskIdFromWorkitemId(12, APOLLO);
		assertEquals("12", TFSUtil.getWorkitemIdFromCompositeTaskId(id));
		assertEquals(APOLLO, TFSUtil.getProjectIdFromCompositeTaskId(id));
		// A bare number is accepted as a composite id: its work item part is the number itself and
		// its project part is null.
		assertEquals("12", TFSUtil.getWorkitemIdFromCompositeTaskId("12"));
		assertNull(TFSUtil.getProjectIdFromCompositeTaskId("12"));
		String url2012 = URL + "/Apollo/_workitems#id=12&_a=edit";
		String url2010 = "http://localhost:8080/tfs/web/UI/Pages/WorkItems/WorkItemEdit.aspx?pguid=" + APOLLO + "&id=12";
		// Both URL forms give 12: the newer one has the project name with the id in the fragment,
		// and the older edit page has pguid and id parameters.
		assertEquals(12, TFSUtil.getWorkitemIdFromTaskUrl(url2012));
		assertEquals(12, TFSUtil.getWorkitemIdFromTaskUrl(url2010));
		// A URL of neither form gives 0, even though it has an id parameter.
		assertEquals(0, TFSUtil.getWorkitemIdFromTaskUrl("http://localhost:8080/tfs/somewhere?id=12"));
		// Apollo named in the URL or given by pguid resolves to the same composite id; an unknown
		// project name gives null.
		assertEquals(id, TFSUtil.getTaskIdFromTaskUrl(url2012));
		assertEquals(id, TFSUtil.getTaskIdFromTaskUrl(url2010));
		assertNull(TFSUtil.getTaskIdFromTaskUrl(URL + "/Nowhere/_workitems#id=12"));
		assertEquals(URL + "/Services/v3.0/LocationService.asmx", TFSUtil.appendServicePath(URL));
	}

	@Test
	public void closedStates() {
		// With no repository, the default states are returned, all lower case.
		assertEquals(List.of("resolved", "closed", "done", "removed"), TFSUtil.getClosedStates(null));
		TaskRepository repository = TfsTestSupport.repository("http://localhost:8080/tfs/Closed", "u", "p");
		TFSUtil.saveClosedStates(repository, List.of("Fixed", "Won't Fix"));
		// Saved states are read back lower-cased.
		assertEquals(List.of("fixed", "won't fix"), TFSUtil.getClosedStates(repository));

		TaskData data = new TaskData(CONNECTOR.getTaskDataHandler().getAttributeMapper(repository),
				TFSCoreConstants.CONNECTOR_KIND, repository.getRepositoryUrl(), "1");
		// STATUS holds the current state, Active, while System.State holds the state being set.
		data.getRoot().createAttribute(TaskAttribute.STATUS).setValue("Active");
		TaskAttribute operation = data.getRoot().createAttribute("System.State");
		operation.setValue("Fixed");
		// Active to Fixed counts as a completion change because this repository saved Fixed as
		// closed; setting System.State back to Active does not count.
		assertTrue(TFSTaskDataUtil.completionStateChanged(data, repository));
		operation.setValue("Active");
		assertFalse(TFSTaskDataUtil.completionStateChanged(data, repository));
	}

	@Test
	public void configurationOfSeededTypes() throws Exception {
		// Reads Apollo with details straight from the connection, apart from the client's cached
		// configuration.
		TFSTeamProjectCollection connection = client(ALICE).getConnection(ALICE, new NullProgressMonitor());
		ProjectConfiguration project = ConfigurationReader.getProjectConfigurationWithDetails("Apollo",
				connection.getWorkItemClient(), connection, ALICE, new NullProgressMonitor());
		assertEquals(APOLLO, project.getGuid());
		WorkItemTypeConfiguration bug = project.getWorkItemConfigurations().get("Bug");
		Map<String, WorkItemField> fields = bug.getWorkItemFields();
		// A field counts as visible when it is on the form, whether inside a column or at top
		// level; System.Id is not.
		assertTrue(fields.get("Microsoft.VSTS.Common.Severity").isVisible(), "in a form column");
		assertTrue(fields.get("System.Title").isVisible(), "a top-level control");
		assertFalse(fields.get("System.Id").isVisible());
		assertEquals("dateTime", fields.get("System.CreatedDate").getAttributeType());
		// Initial fields carry defaults and initial options; read-only fields and fields not on
		// the form are left out.
		Map<String, WorkItemField> initial = bug.getInitialWorkItemFields();
		assertEquals("2", initial.get("Microsoft.VSTS.Common.Priority").getDefaultValue());
		assertEquals("3 - Medium", initial.get("Microsoft.VSTS.Common.Severity").getDefaultValue());
		assertEquals(List.of("Active"), initial.get("System.State").getInitialOptions());
		assertFalse(initial.containsKey("System.CreatedBy"), "read-only");
		assertFalse(initial.containsKey("System.AreaPath"), "not on the form");
		// Map.copyOf lets the options compare by value; both key and label are the type name.
		assertEquals(Map.of("Bug", "Bug", "Task", "Task"), Map.copyOf(client(ALICE).getRepositoryConfiguration()
				.getOptions(typeAttribute("Apollo"))));
	}

	@Test
	public void identitiesMatchByNameAndUser() {
		TFSIdentity alice = new TFSIdentity(new WindowsCredentials("alice", "CORP"), "Alice Adams");
		assertEquals(alice, new TFSIdentity(new WindowsCredentials("alice", "CORP"), "alice adams"));
		assertNotEquals(alice, new TFSIdentity(new WindowsCredentials("alice2", "CORP"), "Alice Adams"));
		assertNotEquals(alice, new TFSIdentity(new WindowsCredentials("alice", "CORP"), "Alice Archer"));
	}

	/**
	 * Loads the project's details, then returns a fresh kind attribute beside a project attribute
	 * set to that project, so the options are read for it.
	 */
	private static TaskAttribute typeAttribute(String project) throws CoreException {
		TaskData data = new TaskData(CONNECTOR.getTaskDataHandler().getAttributeMapper(ALICE),
				TFSCoreConstants.CONNECTOR_KIND, URL, "");
		client(ALICE).ensureProjectHasDetails(project, ALICE, new NullProgressMonitor());
		data.getRoot().createAttribute("task.tfs.team.project").setValue(project);
		return data.getRoot().createAttribute("task.common.kind");
	}

	@Test
	public void associationsWrittenAndReadBack() throws Exception {
		// Task data with id 1, built in memory and not created on the repository.
		TaskData data = new TaskData(CONNECTOR.getTaskDataHandler().getAttributeMapper(ALICE),
				TFSCoreConstants.CONNECTOR_KIND, URL, "1");
		// The child link points at work item 7 in Apollo through its task URL.
		String childUrl = CONNECTOR.getTaskUrl(URL, TFSUtil.getCompositeTaskIdFromWorkitemId(7, APOLLO));
		TFSCustomAssociation child = new TFSCustomAssociation(AssociationType.CHILD, "Child", 2, childUrl, false, true,
				null);
		TFSTaskRelationUtil.addAssociationToTaskData(child, data);
		TFSCustomAssociation read = TFSTaskRelationUtil.getTFSCustomAssociations(data, AssociationType.CHILD).get(0);
		// equalsIgnoreFlags compares all but the flags, so the match holds although the copy read
		// back is marked new.
		assertTrue(read.equalsIgnoreFlags(child));
		assertTrue(read.isNewAssociation());
		TaskRelation relation = TFSTaskRelationUtil.getTaskRelationFromAssociation(read);
		// A child association becomes a DEPENDENCY relation that keeps the task URL.
		assertEquals(TaskRelationKind.DEPENDENCY, relation.getKind());
		assertEquals(childUrl, relation.getUrl());

		// The relation's string form is what the hyperlink comment carries after the
		// com.selvovo.association- prefix.
		String requirement = new TaskRelation(TaskRelationKind.REQUIREMENT, "web", "http://example.org/req/4").toString();
		TFSCustomAssociation fromLink = TFSCustomAssociation.createCustomAssociation(URL,
				LinkFactory.newHyperlink("http://example.org/req/4", "com.selvovo.association-" + requirement, false));
		// The prefixed comment sets the association type, and the relation string comes back
		// unchanged.
		assertEquals(AssociationType.REQUIREMENT, fromLink.getType());
		assertEquals(requirement, TFSTaskRelationUtil.getTaskRelationFromAssociation(fromLink).toString());
		TFSCustomAssociation web = TFSCustomAssociation.createCustomAssociation(URL,
				LinkFactory.newHyperlink("http://example.org/page", null, false));
		// A hyperlink with no comment becomes a plain LINK relation.
		assertEquals(TaskRelationKind.LINK, TFSTaskRelationUtil.getTaskRelationFromAssociation(web).getKind());
		// The base configuration is loaded before getTaskRelations turns the child URL back into a
		// composite id.
		client(ALICE).ensureBaseConfiguration(ALICE, new NullProgressMonitor());
		assertEquals(TFSUtil.getCompositeTaskIdFromWorkitemId(7, APOLLO),
				CONNECTOR.getTaskRelations(data).iterator().next().getTaskId());
	}

	@Test
	public void relatedLinkAcrossProjectsNamesTheTargetProject() throws Exception {
		// Two work items in different projects; the Apollo one links to the Gemini one.
		String apollo = create(ALICE, "Apollo", "Bug", "Source");
		String gemini = create(ALICE, "Gemini", "Task", "Target");
		TaskData data = get(ALICE, apollo);
		TFSTaskRelationUtil.addAssociationToTaskData(new TFSCustomAssociation(AssociationType.RELATED, "Related", 1,
				CONNECTOR.getTaskUrl(URL, gemini), false, true, null), data);
		submit(ALICE, data, TFSTaskRelationUtil.getAssociationsRoot(data).getId());
		String uri = TFSTaskRelationUtil.getTFSCustomAssociations(get(ALICE, apollo), AssociationType.RELATED).get(0)
				.getUri();
		// The stored URI resolves to the Gemini item and names Gemini's GUID, so the target's
		// project is not taken from the source item.
		assertEquals(gemini, CONNECTOR.getTaskIdFromTaskUrl(uri));
		assertTrue(uri.contains(GEMINI));
	}

	@Test
	public void errorsMapToRepositoryStatusCodes() throws Exception {
		// A collection path that does not exist fails validation with the not-found code.
		TaskRepository nowhere = TfsTestSupport.repository("http://localhost:8080/tfs/Nowhere", "CORP\\alice",
				"alice-pw");
		CoreException e = assertThrows(CoreException.class,
				() -> CONNECTOR.validateConnection(nowhere, new NullProgressMonitor()));
		assertEquals(RepositoryStatus.ERROR_REPOSITORY_NOT_FOUND, e.getStatus().getCode());

		String id = create(ALICE, "Apollo", "Bug", "Read only for carol");
		TaskRepository carol = TfsTestSupport.repository(URL, "CORP\\carol", "carol-pw");
		// The second user can read the item, but their submit is denied.
		TaskData data = get(carol, id);
		data.getRoot().getAttribute(TaskAttribute.SUMMARY).setValue("Carol was here");
		e = assertThrows(CoreException.class, () -> submit(carol, data, TaskAttribute.SUMMARY));
		assertEquals(RepositoryStatus.ERROR_PERMISSION_DENIED, e.getStatus().getCode());

		// Two reads of the same item; once one copy is submitted, submitting the other is reported
		// as a collision.
		TaskData stale = get(ALICE, id);
		TaskData fresh = get(ALICE, id);
		fresh.getRoot().getAttribute(TaskAttribute.SUMMARY).setValue("First");
		submit(ALICE, fresh, TaskAttribute.SUMMARY);
		stale.getRoot().getAttribute(TaskAttribute.SUMMARY).setValue("Second");
		e = assertThrows(CoreException.class, () -> submit(ALICE, stale, TaskAttribute.SUMMARY));
		assertEquals(RepositoryStatus.REPOSITORY_COLLISION, e.getStatus().getCode());
	}
}
