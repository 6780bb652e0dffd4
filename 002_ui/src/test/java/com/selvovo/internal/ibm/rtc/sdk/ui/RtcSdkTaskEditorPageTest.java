package com.selvovo.internal.ibm.rtc.sdk.ui;

import static com.selvovo.internal.ibm.rtc.sdk.ui.RtcUiFixture.connector;
import static com.selvovo.internal.ibm.rtc.sdk.ui.RtcUiFixture.monitor;
import static com.selvovo.internal.ibm.rtc.sdk.ui.RtcUiFixture.repository;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiInternal;
import org.eclipse.mylyn.internal.tasks.ui.editors.DoubleAttributeEditor;
import org.eclipse.mylyn.tasks.core.TaskInitializationData;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.selvovo.internal.ibm.rtc.sdk.core.Messages;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcClient;

class RtcSdkTaskEditorPageTest {

	@BeforeAll
	static void setUp() throws CoreException {
		RtcUiFixture.setUp();
	}

	@Test
	void workItemIsShownWithItsEditorsAndASubmitIsRefusedByTheHandler() throws Exception {
		String taskId = createDefect("Editor shows me"); //$NON-NLS-1$
		// opened as the host opens a repository task: its data in the task data manager, the task editor on it
		TaskEditor editor = (TaskEditor) TasksUiInternal.openTask(repository, connector.getTaskData(repository,
				taskId, monitor()));
		RtcSdkTaskEditorPage page = (RtcSdkTaskEditorPage) editor.getActivePageInstance();
		assertNotNull(page.getPart(AbstractTaskEditorPage.ID_PART_ATTRIBUTES));
		Text summary = RtcUiFixture.find(page.getManagedForm().getForm().getBody(), Text.class).get(0);
		assertEquals("Editor shows me", summary.getText()); //$NON-NLS-1$
		TaskAttribute estimate = page.getModel().getTaskData().getRoot().getAttributes().values().stream().filter(
				a -> "long".equals(a.getMetaData().getType())).findFirst().get(); //$NON-NLS-1$
		assertTrue(page.getAttributeEditorFactory().createEditor("long", estimate) instanceof DoubleAttributeEditor); //$NON-NLS-1$

		summary.setText("Changed in the editor"); //$NON-NLS-1$
		// Submit posts through the connector's task data handler, whose licence check refuses
		page.doSubmit();
		ScrolledForm header = editor.getHeaderForm().getForm();
		for (long end = System.currentTimeMillis() + 10000; header.getMessage() == null
				&& System.currentTimeMillis() < end;) {
			RtcUiFixture.dispatch();
		}
		assertEquals(Messages.RtcSdkIRtcCoreConstants_Feature_Disabled_MSG, header.getMessage());
		editor.close(false);
	}

	/** Creates a work item behind the licence check, as postTaskData does after it. */
	private static String createDefect(String summary) throws CoreException {
		// the product as the new task wizard gives it: read from the mapping, not stored in it
		TaskInitializationData mapping = new TaskInitializationData() {
			@Override
			public String getProduct() {
				return "Alpha"; //$NON-NLS-1$
			}
		};
		mapping.setTaskKind("defect"); //$NON-NLS-1$
		mapping.setSummary(summary);
		TaskData data = new TaskData(connector.getTaskDataHandler().getAttributeMapper(repository),
				RtcUiFixture.KIND, RtcUiFixture.URL, ""); //$NON-NLS-1$
		connector.getTaskDataHandler().initializeTaskData(repository, data, mapping, monitor());
		RtcClient client = connector.getClient(repository);
		return client.createRtcTask(data, monitor());
	}

}
