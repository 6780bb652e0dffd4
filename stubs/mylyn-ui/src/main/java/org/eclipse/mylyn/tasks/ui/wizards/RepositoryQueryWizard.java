/*
 * Stand-in of Mylyn's RepositoryQueryWizard (org.eclipse.mylyn.tasks.ui.wizards): only the members the
 * connectors call or override.
 */
package org.eclipse.mylyn.tasks.ui.wizards;

import java.util.Collections;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * Creates or edits a query with the current query page, adds it to the task list and synchronizes it.
 */
public class RepositoryQueryWizard extends Wizard {

	private final TaskRepository repository;

	private IRepositoryQuery result;

	public RepositoryQueryWizard(TaskRepository repository) {
		this.repository = repository;
		setWindowTitle("Edit Query"); //$NON-NLS-1$
		setForcePreviousAndNextButtons(true);
	}

	@Override
	public boolean canFinish() {
		IWizardPage page = getContainer() == null ? null : getContainer().getCurrentPage();
		return page instanceof AbstractRepositoryQueryPage && page.isPageComplete();
	}

	@Override
	public boolean performFinish() {
		AbstractRepositoryQueryPage page = (AbstractRepositoryQueryPage) getContainer().getCurrentPage();
		IRepositoryQuery query = page.getQuery();
		if (query != null) {
			page.applyTo(query);
		} else {
			query = page.createQuery();
			TasksUiPlugin.getTaskList().addQuery((RepositoryQuery) query);
		}
		result = query;
		TasksUiPlugin.getTaskJobFactory().createSynchronizeQueriesJob(
				TasksUiPlugin.getRepositoryManager().getRepositoryConnector(repository.getConnectorKind()),
				repository, Collections.singleton((RepositoryQuery) query)).schedule();
		return true;
	}

	/**
	 * Returns the query the wizard created or edited; null before it finished.
	 */
	public IRepositoryQuery getQuery() {
		return result;
	}

}
