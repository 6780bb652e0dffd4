/*
 * Walks the new-task wizard through its two combos, project area and then work item type. It
 * checks that Finish is allowed only while both hold a selection, and that changing the area drops
 * the chosen type. After Finish, the wizard's task data carries the area's UUID as the product and
 * the type's key as the kind. The task editor then opens on the connector's page, and the test
 * closes it again.
 */
package com.selvovo.internal.ibm.rtc.sdk.ui.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.mylyn.tasks.core.TaskMapping;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.team.repository.common.UUID;
import com.selvovo.internal.ibm.rtc.sdk.ui.RtcSdkTaskEditorPage;
import com.selvovo.internal.ibm.rtc.sdk.ui.RtcUiFixture;

class NewRtcTaskWizardTest {

	@BeforeAll
	static void setUp() throws CoreException {
		RtcUiFixture.setUp();
	}

	@Test
	void areaThenTypeLeadToInitializedTaskData() throws CoreException {
		NewRtcTaskWizard wizard = (NewRtcTaskWizard) RtcUiFixture.connectorUi().getNewTaskWizard(
				RtcUiFixture.repository, new TaskMapping());
		RtcUiFixture.Dialog dialog = new RtcUiFixture.Dialog(wizard);
		RtcSdkNewTaskPage page = (RtcSdkNewTaskPage) wizard.getPages()[0];
		// Nothing is selected yet, so Finish is not allowed.
		assertFalse(wizard.canFinish());

		ComboViewer areas = page.getProjectAreaViewer();
		// Alpha is found by name rather than by position, so the area order does not matter; its
		// index also picks the other area below.
		int alphaIndex = Arrays.asList(areas.getCombo().getItems()).indexOf("Alpha"); //$NON-NLS-1$
		UUID alpha = (UUID) areas.getElementAt(alphaIndex);
		areas.setSelection(new StructuredSelection(alpha));
		ComboViewer types = page.getWorkitemTypeViewer();
		assertTrue(Arrays.asList(types.getCombo().getItems()).contains("Defect"), //$NON-NLS-1$
				Arrays.toString(types.getCombo().getItems()));
		// Choosing an area fills the type list but selects no type, so Finish stays disabled.
		assertFalse(wizard.canFinish());
		selectDefect(types);
		assertTrue(wizard.canFinish());
		// the type list loses its selection: no type is chosen
		types.setSelection(StructuredSelection.EMPTY);
		assertFalse(wizard.canFinish());
		// another area: the type chosen for Alpha does not carry over
		selectDefect(types);
		// The other area is index 1 when Alpha is first and index 0 otherwise; Defect was selected
		// just before, so the check shows that the switch clears it.
		areas.setSelection(new StructuredSelection(areas.getElementAt(alphaIndex == 0 ? 1 : 0)));
		assertFalse(wizard.canFinish());
		// Back on Alpha, Defect must be chosen again, because the earlier choice did not survive
		// the switch.
		areas.setSelection(new StructuredSelection(alpha));
		selectDefect(types);
		assertTrue(wizard.canFinish());

		// the host's Finish: the connector initializes the task data, which opens in the task editor
		assertTrue(dialog.finish());
		TaskData data = wizard.getTaskData();
		// The product attribute holds the area's UUID string, not the name Alpha.
		assertEquals(alpha.getUuidValue(), data.getRoot().getMappedAttribute(TaskAttribute.PRODUCT).getValue());
		// The kind is the lower-case map key, while the combo shows Defect.
		assertEquals("defect", data.getRoot().getMappedAttribute(TaskAttribute.TASK_KIND).getValue()); //$NON-NLS-1$
		TaskEditor editor = (TaskEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.getActiveEditor();
		assertTrue(editor.getActivePageInstance() instanceof RtcSdkTaskEditorPage);
		// close(false) closes the editor without saving, so the unsubmitted new task does not stay
		// open.
		editor.close(false);
	}

	/**
	 * Selects the type whose key is "defect"; the type combo's elements are map entries.
	 */
	private static void selectDefect(ComboViewer types) {
		// getElementAt returns null past the last element, which ends the loop; the loop does not
		// stop at a match, so if several entries had the key, the last one would stay selected.
		for (int i = 0; types.getElementAt(i) != null; i++) {
			if ("defect".equals(((Map.Entry<?, ?>) types.getElementAt(i)).getKey())) { //$NON-NLS-1$
				types.setSelection(new StructuredSelection(types.getElementAt(i)));
			}
		}
	}

}
