/*
 * Wizard for creating a Polarion work item: it adds a page where the user picks project and type,
 * feeds those choices into the initial task data, and records them on the repository when
 * finishing.
 */
package com.selvovo.internal.polarion.ui;

import com.selvovo.internal.polarion.core.PolarionTaskMapping;
import com.selvovo.internal.polarion.ui.wizard.NewPolarionWorkItemPage;

import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.wizards.NewTaskWizard;

/**
 * Provides wizard pages for creating new WorkItem
 */
public class PolarionNewTaskWizard extends NewTaskWizard {

	private NewPolarionWorkItemPage newWorkItemPage;

	public PolarionNewTaskWizard(TaskRepository taskRepository,
			ITaskMapping taskSelection) {
		super(taskRepository, taskSelection);
		setWindowTitle("New Polarion Work Item");
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		super.addPages();

		// The page is appended after the inherited pages; getInitializationData, canFinish and
		// performFinish all read it, so they rely on addPages having run first.
		newWorkItemPage = new NewPolarionWorkItemPage(getTaskRepository(),
				getTaskSelection());
		addPage(newWorkItemPage);
	}

	@Override
	protected ITaskMapping getInitializationData() {
		return new PolarionTaskMapping(newWorkItemPage.getProjectId(),
				newWorkItemPage.getTypeId());
	}

	@Override
	public boolean canFinish() {
		// Finishing stays disabled until the work item page has been shown, so project and type
		// are never taken from a page the user never saw.
		if (!super.canFinish() || !newWorkItemPage.wasShownToUser()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean performFinish() {
		// Stores the chosen project and type as repository properties before the inherited finish
		// runs.
		getTaskRepository().setProperty(
				"repository.project",
				newWorkItemPage.getProjectId());

		getTaskRepository().setProperty(
				"repository.type",
				newWorkItemPage.getTypeId());

		return super.performFinish();
	}

}
