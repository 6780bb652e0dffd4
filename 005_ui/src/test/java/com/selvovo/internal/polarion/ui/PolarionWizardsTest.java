/*
 * Tests that open the connector UI's wizards and pages the way Mylyn does and drive them through
 * their widgets. Each test body runs on the workbench UI thread through UiThread.run, which
 * afterwards closes the editors and disposes the shells the test left open. Dialogs open without
 * blocking (PolarionUi.open), buttons are found by their label and clicked with PolarionUi.press,
 * and combos and lists get their selection events sent by hand. The results checked are page
 * messages, saved query attributes, repository settings and the editor that opens for a new task.
 */
package com.selvovo.internal.polarion.ui;

import static com.selvovo.internal.polarion.ui.PolarionUi.create;
import static com.selvovo.internal.polarion.ui.PolarionUi.find;
import static com.selvovo.internal.polarion.ui.PolarionUi.findAll;
import static com.selvovo.internal.polarion.ui.PolarionUi.open;
import static com.selvovo.internal.polarion.ui.PolarionUi.press;
import static com.selvovo.internal.polarion.ui.PolarionUi.repository;
import static com.selvovo.internal.polarion.ui.PolarionUi.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.AbstractRepositoryConnectorUi;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;
import org.eclipse.mylyn.tasks.ui.wizards.ITaskRepositoryPage;
import org.eclipse.mylyn.tasks.ui.wizards.RepositoryQueryWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.selvovo.internal.polarion.core.PolarionCoreConstants;
import com.selvovo.internal.polarion.ui.editor.PolarionTaskEditorPage;
import com.selvovo.internal.polarion.ui.wizard.PolarionComplexQueryPage;
import com.selvovo.internal.polarion.ui.wizard.PolarionSimpleQueryPage;

/**
 * The connector UI and its wizards as Mylyn opens them, against the stand-in server.
 */
public class PolarionWizardsTest {

	/**
	 * PolarionUi.repository() runs first, so the connector and repository are registered and the
	 * configuration is fetched before the UI is looked up by connector kind.
	 */
	private static AbstractRepositoryConnectorUi connectorUi() throws Exception {
		repository();
		return TasksUi.getRepositoryConnectorUi(PolarionCoreConstants.CONNECTOR_KIND);
	}

	@Test
	void connectorUiShowsKindsAndSearchPage() throws Throwable {
		// The defect is created before entering the UI thread, and only its task data is used
		// inside.
		TaskData data = create("Catalogue shows old covers");
		UiThread.run(() -> {
			AbstractRepositoryConnectorUi ui = connectorUi();
			ITask task = TasksUiPlugin.getRepositoryModel().createTask(repository(), data.getTaskId());
			// The kind label is read from the task after it is filled from the task data; the type
			// id "defect" shows as "Defect".
			PolarionUi.connector().updateTaskFromTaskData(repository(), task, data);
			assertEquals("Defect", ui.getTaskKindLabel(task));
			// With no query given, the search page is the complex query page.
			assertTrue(ui.getSearchPage(repository(), null) instanceof PolarionComplexQueryPage);
		});
	}

	@Test
	void settingsPageValidatesAndFinishes() throws Throwable {
		UiThread.run(() -> {
			// A fresh repository with the password "wrong", so the first validation fails to
			// authenticate.
			TaskRepository target = PolarionUi.repository("wrong");
			ITaskRepositoryPage page = connectorUi().getSettingsPage(target);
			WizardDialog dialog = open(new Wizard() {
				{
					setNeedsProgressMonitor(true);
				}

				@Override
				public void addPages() {
					addPage(page);
				}

				@Override
				public boolean performFinish() {
					// Finishing copies the page's settings into the target repository, which the
					// last assertion reads.
					page.performFinish(target);
					return true;
				}
			});
			WizardPage wizardPage = (WizardPage) page;
			// the repository location asks for other credentials
			PolarionUi.whenOpened(org.eclipse.swt.widgets.Label.class, "User:", "Cancel");
			press(dialog.getShell(), "Validate Settings");
			assertEquals(IMessageProvider.ERROR, wizardPage.getMessageType());
			assertEquals("Unable to authenticate with repository. Login credentials invalid.", wizardPage.getMessage());

			// The password field is the first Text with the SWT.PASSWORD style; get() fails the
			// test if there is none.
			findAll(dialog.getShell(), Text.class).stream().filter(text -> (text.getStyle() & SWT.PASSWORD) != 0)
					.findFirst().get().setText("admin");
			press(dialog.getShell(), "Validate Settings");
			assertEquals(IMessageProvider.INFORMATION, wizardPage.getMessageType());

			// A null text matches any Combo, so this takes the first one in creation order, the
			// location field.
			Combo url = find(dialog.getShell(), Combo.class, null);
			// An ftp URL makes the page incomplete.
			url.setText("ftp://localhost/polarion");
			assertTrue(!page.isPageComplete());
			url.setText(PolarionUi.URL);
			press(dialog.getShell(), "Finish");
			// A null shell shows that Finish closed the dialog.
			assertTrue(dialog.getShell() == null);
			// The settings page files the repository under the tasks category.
			assertEquals(TaskRepository.CATEGORY_TASKS, target.getCategory());
		});
	}

	@Test
	void simpleQueryIsValidatedOnFinish() throws Throwable {
		UiThread.run(() -> {
			RepositoryQueryWizard wizard = (RepositoryQueryWizard) connectorUi().getQueryWizard(repository(), null);
			// Mylyn puts its repository page in front of the connector's pages
			wizard.setForcePreviousAndNextButtons(true);
			WizardDialog dialog = open(wizard);
			// Pressing a radio button clears its siblings first, so only the lucene option is
			// selected when Next is pressed.
			press(dialog.getShell(), "Create query using lucene search string");
			press(dialog.getShell(), "Next >");
			PolarionSimpleQueryPage page = (PolarionSimpleQueryPage) dialog.getCurrentPage();
			// In creation order the first Text is the query title and the second the lucene
			// string.
			List<Text> texts = findAll((org.eclipse.swt.widgets.Composite) page.getControl(), Text.class);
			texts.get(0).setText("Open defects");
			// An unclosed parenthesis makes Finish report a parse error and keep the dialog open.
			texts.get(1).setText("(type:defect OR");
			press(dialog.getShell(), "Finish");
			assertEquals("Failed to parse query", page.getErrorMessage());
			texts.get(1).setText("type:defect AND status:open");
			press(dialog.getShell(), "Finish");
			IRepositoryQuery query = wizard.getQuery();
			// The lucene text is stored as it was typed, under the raw-string attribute.
			assertEquals("type:defect AND status:open", query.getAttribute(PolarionCoreConstants.QUERY_LUCENE_RAW_STRING));
			assertEquals("Open defects", query.getSummary());
			// Opening the wizard again with the saved query goes straight to the simple page.
			assertTrue(connectorUi().getQueryWizard(repository(), query).getPages()[0] instanceof PolarionSimpleQueryPage);
		});
	}

	@Test
	void complexQueryListsComeFromTheConfiguration() throws Throwable {
		UiThread.run(() -> {
			RepositoryQueryWizard wizard = (RepositoryQueryWizard) connectorUi().getQueryWizard(repository(), null);
			wizard.setForcePreviousAndNextButtons(true);
			WizardDialog dialog = open(wizard);
			press(dialog.getShell(), "Next >");
			PolarionComplexQueryPage page = (PolarionComplexQueryPage) dialog.getCurrentPage();
			org.eclipse.swt.widgets.Composite control = (org.eclipse.swt.widgets.Composite) page.getControl();
			// The page builds seven lists, each filled from the repository configuration.
			assertEquals(7, findAll(control, org.eclipse.swt.widgets.List.class).size());
			org.eclipse.swt.widgets.List projects = list(control, "Project:");
			// "Any" and "None" come before the projects' display names.
			assertEquals(Arrays.asList("Any", "None", "Drive Pilot", "E-Library"), Arrays.asList(projects.getItems()));
			assertTrue(Arrays.asList(list(control, "Type").getItems()).contains("Defect"));
			List<String> timePoints = Arrays.asList(list(control, "Time Point:").getItems());
			assertTrue(timePoints.contains("Beta"), timePoints.toString());
			projects.select(projects.indexOf("E-Library"));
			// List.select sends no Selection event in SWT, so the event is sent by hand to make
			// the page reload its project-dependent lists.
			projects.notifyListeners(SWT.Selection, new Event());
			// Once E-Library is chosen, the time points are reduced to those of that project, so
			// "Beta" is gone.
			assertTrue(!Arrays.asList(list(control, "Time Point:").getItems()).contains("Beta"));
			findAll(control, Text.class).get(0).setText("E-Library items");
			press(dialog.getShell(), "Finish");
			IRepositoryQuery query = wizard.getQuery();
			assertEquals("true", query.getAttribute(PolarionCoreConstants.QUERY_COMPLEX));
			// This is the stored form of the project attribute for a query on the elibrary
			// project.
			assertEquals("elibrary||", query.getAttribute(PolarionCoreConstants.QUERY_PROJECT));
			assertTrue(connectorUi().getQueryWizard(repository(), query).getPages()[0] instanceof PolarionComplexQueryPage);

			// the same page as the search page
			Shell shell = new Shell(PlatformUI.getWorkbench().getDisplay());
			PolarionComplexQueryPage search = (PolarionComplexQueryPage) connectorUi().getSearchPage(repository(), null);
			search.createControl(shell);
			search.setVisible(true);
			// As the search page, the first list, the project list, again holds four entries:
			// "Any", "None" and the two projects.
			assertEquals(4, findAll(shell, org.eclipse.swt.widgets.List.class).get(0).getItemCount());
			shell.dispose();
		});
	}

	/** The list beside the label. */
	private static org.eclipse.swt.widgets.List list(org.eclipse.swt.widgets.Composite control, String label) {
		// The list is looked up in the label's parent composite, so the label and its list must
		// share a parent; a missing label ends in a NullPointerException.
		return find(find(control, org.eclipse.swt.widgets.Label.class, label).getParent(),
				org.eclipse.swt.widgets.List.class, null);
	}

	@Test
	void newWorkItemWizardOpensTheNewTask() throws Throwable {
		UiThread.run(() -> {
			// An empty TaskMapping leaves the project and type for the wizard to choose.
			Wizard wizard = (Wizard) connectorUi().getNewTaskWizard(repository(), new TaskMapping());
			WizardDialog dialog = open(wizard);
			List<Combo> combos = findAll(dialog.getShell(), Combo.class);
			assertTrue(combos.get(0).getItemCount() == 2);
			// The type combo gets "Task" chosen and the Selection event sent by hand, since select
			// sends none.
			combos.get(1).select(Arrays.asList(combos.get(1).getItems()).indexOf("Task"));
			combos.get(1).notifyListeners(SWT.Selection, new Event());
			// waitFor handles UI events between checks and gives up after 10 seconds, returning
			// false.
			assertTrue(waitFor(wizard::canFinish));
			press(dialog.getShell(), "Finish");
			assertNull(dialog.getShell());
			// The chosen type is stored on the repository under "repository.type".
			assertEquals("task", repository().getProperty("repository.type"));
			TaskEditor editor = (TaskEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.getActiveEditor();
			PolarionTaskEditorPage page = (PolarionTaskEditorPage) editor.getActivePageInstance();
			// The editor opened after Finish shows new, unsubmitted task data of the chosen kind.
			assertTrue(page.getModel().getTaskData().isNew());
			assertEquals("task", page.getModel().getTaskData().getRoot().getAttribute("task.common.kind").getValue());
			// The editor is closed without saving.
			editor.close(false);
		});
	}

}
