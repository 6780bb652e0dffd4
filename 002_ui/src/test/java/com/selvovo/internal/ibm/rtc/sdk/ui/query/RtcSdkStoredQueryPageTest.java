/*
 * Drives the stored-query wizard page through the shared UI fixture. The page starts with the
 * project areas listed and the query list disabled. Choosing an area enables and fills the list,
 * and choosing a query sets the page title. Finish then writes the summary and the query
 * attributes into the wizard's repository query. The fixture is set up once for the class, before
 * any wizard is built.
 */
package com.selvovo.internal.ibm.rtc.sdk.ui.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.ui.wizards.RepositoryQueryWizard;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.selvovo.internal.ibm.rtc.sdk.ui.RtcUiFixture;

class RtcSdkStoredQueryPageTest {

	/**
	 * Runs once before the test, so the fixture's repository and connector UI exist when the
	 * wizard is requested.
	 */
	@BeforeAll
	static void setUp() throws CoreException {
		RtcUiFixture.setUp();
	}

	@Test
	void choosingAProjectAreaListsItsStoredQueriesAndFinishWritesTheChosenQuery() {
		RepositoryQueryWizard wizard = (RepositoryQueryWizard) RtcUiFixture.connectorUi().getQueryWizard(
				RtcUiFixture.repository, null);
		// The dialog wrapper supplies the finish() call used at the end of the test.
		RtcUiFixture.Dialog dialog = new RtcUiFixture.Dialog(wizard);
		RtcSdkStoredQueryPage page = (RtcSdkStoredQueryPage) wizard.getPages()[0];
		// The combo shows area names, Alpha then Beta, while its elements are UUIDs, which the
		// cast below relies on.
		assertEquals(Arrays.asList("Alpha", "Beta"), Arrays.asList(page.projectAreaViewer.getCombo().getItems())); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(page.getQueryViewer().getControl().isEnabled());

		UUID alpha = (UUID) page.projectAreaViewer.getElementAt(0);
		page.projectAreaViewer.setSelection(new StructuredSelection(alpha));
		// the list is usable once the area's stored queries are fetched
		assertTrue(page.getQueryViewer().getControl().isEnabled());
		// The items are read only after the fixture's dispatch() has run.
		RtcUiFixture.dispatch();
		List<String> names = Arrays.asList(page.getQueryViewer().getList().getItems());
		// containsAll rather than equality, so other stored queries of the area do not fail the
		// test; the message lists the names found.
		assertTrue(names.containsAll(Arrays.asList("Open defects", "Resolved defects")), names.toString()); //$NON-NLS-1$ //$NON-NLS-2$

		// The test relies on the viewer's elements following the list's order, so the index of the
		// name picks the matching element.
		page.getQueryViewer().setSelection(new StructuredSelection(page.getQueryViewer().getElementAt(
				names.indexOf("Open defects")))); //$NON-NLS-1$
		// Kept so its item id can be compared with the attribute written on Finish.
		IQueryDescriptor chosen = page.getSelectedQueryDescriptor();
		assertEquals("Open defects", page.getQueryTitle()); //$NON-NLS-1$

		assertTrue(dialog.finish());
		IRepositoryQuery query = wizard.getQuery();
		assertEquals("Open defects", query.getSummary()); //$NON-NLS-1$
		// Finish marks the query as stored and records the area's UUID and the chosen descriptor's
		// item UUID as strings.
		assertEquals("true", query.getAttribute("isStoredQuery")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(alpha.getUuidValue(), query.getAttribute("projectArea")); //$NON-NLS-1$
		assertEquals(chosen.getItemId().getUuidValue(), query.getAttribute("com.selvovo.ibm.rtc.query.uuid")); //$NON-NLS-1$
	}

}
