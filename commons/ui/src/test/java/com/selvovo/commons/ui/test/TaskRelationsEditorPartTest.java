/*
 * Tests the task relations editor part on the fixture's page, both the part the page contributes
 * itself and parts built here over test providers. Each test gets a fresh fixture, may add
 * attributes to its task data before open, and disposes the shell afterwards. The test providers
 * keep relation URLs as values of the attribute "links", and the tests read results from the page
 * model through the fixture.
 */
package com.selvovo.commons.ui.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.selvovo.client.associations.core.CustomTaskRelation;
import com.selvovo.client.associations.core.TaskAssociationsUtil;
import com.selvovo.client.associations.core.TaskRelation;
import com.selvovo.client.associations.ui.AbstractCustomRelationsProvider;
import com.selvovo.client.associations.ui.TaskRelationsEditorPart;
import com.selvovo.client.associations.ui.TaskRelationsProvider;
import com.selvovo.client.core.TasktopCoreUtil;

class TaskRelationsEditorPartTest {

	/**
	 * JUnit creates a new instance per test, so each test gets its own fixture, task id and shell.
	 */
	private final TaskEditorFixture fixture = new TaskEditorFixture();

	@AfterEach
	void dispose() {
		fixture.dispose();
	}

	@Test
	void contributedPartAddsAndRemovesRelationsOfTheTask() throws Exception {
		fixture.open();
		// The page contributes the part under this id, and on this page only the kind "Related
		// Task" can be added.
		TaskRelationsEditorPart part = (TaskRelationsEditorPart) fixture.page
				.getPart("com.selvovo.client.associations"); //$NON-NLS-1$
		assertEquals(Arrays.asList("Related Task"), part.getAddableKinds()); //$NON-NLS-1$

		// Adding stores the relation as a string value of task_relations, which the core parses
		// back into a relation with the given URL.
		assertTrue(part.addRelation("Related Task", "http://example.com/page")); //$NON-NLS-1$ //$NON-NLS-2$
		TaskAttribute relations = fixture.attribute("task_relations"); //$NON-NLS-1$
		assertEquals(1, relations.getValues().size());
		TaskRelation relation = TaskAssociationsUtil.getRelationFromRelationString(relations.getValue());
		assertEquals("http://example.com/page", relation.getUrl()); //$NON-NLS-1$
		// The attribute must be among the model's changed attributes, so that the edit counts as
		// unsaved.
		assertTrue(fixture.page.getModel().getChangedAttributes().contains(relations));

		TaskRelationsProvider provider = new TaskRelationsProvider();
		provider.setModel(fixture.page.getModel());
		// A relations provider bound to the same model removes the relation, which leaves the
		// attribute without values.
		assertTrue(part.removeRelation(provider, relation));
		assertTrue(relations.getValues().isEmpty());
	}

	@Test
	void addGoesToTheProviderOfTheKindAndMarksItsChangedAttribute() throws Exception {
		// "links" must exist before open, since open stores taskData as the working copy and
		// LinkProvider reads the attribute without a null check.
		fixture.taskData.getRoot().createAttribute("links"); //$NON-NLS-1$
		fixture.open();
		LinkProvider readOnly = new LinkProvider("Back Link", false); //$NON-NLS-1$
		LinkProvider links = new LinkProvider("Link", true); //$NON-NLS-1$
		TaskRelationsEditorPart part = openPart(readOnly, links);

		// Only providers that can add custom relations offer their kind, so the read-only "Back
		// Link" is absent.
		assertEquals(Arrays.asList("Link"), part.getAddableKinds()); //$NON-NLS-1$
		// The refused kind returns false, and the check below shows that its URL was not stored.
		assertFalse(part.addRelation("Back Link", "http://example.com/1")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(part.addRelation("Link", "http://example.com/2")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Arrays.asList("http://example.com/2"), fixture.attribute("links").getValues()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(fixture.page.getModel().getChangedAttributes().contains(fixture.attribute("links"))); //$NON-NLS-1$
	}

	@Test
	void refusedAddLeavesTheModelUnchanged() throws Exception {
		fixture.taskData.getRoot().createAttribute("links"); //$NON-NLS-1$
		fixture.open();
		TaskRelationsEditorPart part = openPart(new LinkProvider("Link", true)); //$NON-NLS-1$

		// LinkProvider throws a CoreException for a URL not starting with http; the part reports
		// false, and the model stays clean.
		assertFalse(part.addRelation("Link", "not a url")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(fixture.attribute("links").getValues().isEmpty()); //$NON-NLS-1$
		assertFalse(fixture.page.getModel().isDirty());
	}

	@Test
	void pluginStartHandsTheRepositoryManagerToTheCore() {
		// Relies on the commons UI plug-in having started, since its start hands TasksUi's manager
		// to the core.
		assertSame(TasksUi.getRepositoryManager(), TasktopCoreUtil.getRepositoryManager());
	}

	/**
	 * Builds a part over the given providers, copied into an ArrayList, on the already opened
	 * page; initialize comes before createControl so that the part has its page.
	 */
	private TaskRelationsEditorPart openPart(AbstractCustomRelationsProvider... providers) {
		TaskRelationsEditorPart part = new TaskRelationsEditorPart(new ArrayList<>(Arrays.asList(providers)));
		part.initialize(fixture.page);
		part.createControl(fixture.shell, fixture.page.getManagedForm().getToolkit());
		return part;
	}

	/**
	 * Keeps the URLs of its relations as the values of the attribute "links"; refuses what is no URL.
	 */
	private static class LinkProvider extends AbstractCustomRelationsProvider {

		private final String label;

		private final boolean canAdd;

		/**
		 * canAdd decides what canAddCustomRelation answers, and label is both the category label
		 * and the only relation kind handled.
		 */
		LinkProvider(String label, boolean canAdd) {
			this.label = label;
			this.canAdd = canAdd;
		}

		/**
		 * The elements are the URL strings stored in "links".
		 */
		public Object[] getElements(Object inputElement) {
			return getTaskData().getRoot().getAttribute("links").getValues().toArray(); //$NON-NLS-1$
		}

		public boolean hasChildren(Object element) {
			// getElements ignores its argument, so any element has children whenever "links" has a
			// value.
			return getElements(element).length > 0;
		}

		@Override
		public String getRelationCategoryLabel(boolean plural) {
			return label;
		}

		@Override
		public boolean canHandleRelationKind(String relationKind) {
			return label.equals(relationKind);
		}

		@Override
		public boolean canAddCustomRelation() {
			return canAdd;
		}

		@Override
		public CustomTaskRelation addCustomRelation(String url) throws CoreException {
			// Any URL not starting with http, such as "not a url", is refused with a warning
			// status before the attribute is touched.
			if (!url.startsWith("http")) { //$NON-NLS-1$
				throw new CoreException(new Status(IStatus.WARNING, "test", "Not a URL")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			getTaskData().getRoot().getAttribute("links").addValue(url); //$NON-NLS-1$
			// Returns null instead of a relation; the tests read the result from the attribute.
			return null;
		}

		@Override
		public void removeCustomRelation(String url) {
			getTaskData().getRoot().getAttribute("links").removeValue(url); //$NON-NLS-1$
		}

	}


}
