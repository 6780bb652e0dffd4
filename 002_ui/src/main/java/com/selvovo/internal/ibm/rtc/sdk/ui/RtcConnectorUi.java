/*
 * Supplies the Mylyn task UI for the connector. It reports the connector kind, labels tasks by
 * their task kind, and hands out the new-work-item wizard, the repository settings page and a
 * query wizard. That query wizard's single page picks a stored server query, and no search page is
 * offered.
 */
package com.selvovo.internal.ibm.rtc.sdk.ui;

import com.selvovo.internal.ibm.rtc.sdk.ui.query.RtcSdkStoredQueryPage;
import com.selvovo.internal.ibm.rtc.sdk.ui.wizard.NewRtcTaskWizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.AbstractRepositoryConnectorUi;
import org.eclipse.mylyn.tasks.ui.wizards.ITaskRepositoryPage;
import org.eclipse.mylyn.tasks.ui.wizards.RepositoryQueryWizard;

public class RtcConnectorUi extends AbstractRepositoryConnectorUi {

	@Override
	public String getConnectorKind() {
		// Must equal the kind string used by the settings page, the editor page and the page
		// factory, or tasks and repositories are not matched to this UI.
		return "com.selvovo.ibm.rtc.sdk";
	}

	@Override
	public String getTaskKindLabel(ITask task) {
		return task.getTaskKind();
	}

	@Override
	public IWizard getNewTaskWizard(TaskRepository taskRepository, ITaskMapping selection) {
		return new NewRtcTaskWizard(taskRepository, selection);
	}

	@Override
	public IWizard getQueryWizard(TaskRepository repository, IRepositoryQuery query) {
		RepositoryQueryWizard wizard = new RepositoryQueryWizard(repository);
		wizard.addPage(new RtcSdkStoredQueryPage(repository, query));
		return wizard;
	}

	@Override
	public ITaskRepositoryPage getSettingsPage(TaskRepository taskRepository) {
		return new RtcRepositorySettingsPage(taskRepository);
	}

	@Override
	public boolean hasSearchPage() {
		return false;
	}

}
