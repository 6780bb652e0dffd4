/*
 * Stand-in of Mylyn's AbstractRepositoryQueryPage (org.eclipse.mylyn.tasks.ui.wizards): only the members the
 * connectors and the stand-in's query pages use.
 */
package org.eclipse.mylyn.tasks.ui.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * A page that edits a repository query; also usable as a search page.
 */
public abstract class AbstractRepositoryQueryPage extends WizardPage implements ITaskSearchPage {

	private final TaskRepository taskRepository;

	private final IRepositoryQuery query;

	private ITaskSearchPageContainer searchContainer;

	public AbstractRepositoryQueryPage(String pageName, TaskRepository taskRepository, IRepositoryQuery query) {
		super(pageName);
		this.taskRepository = taskRepository;
		this.query = query;
	}

	public abstract void applyTo(IRepositoryQuery query);

	public abstract String getQueryTitle();

	public IRepositoryQuery getQuery() {
		return query;
	}

	public TaskRepository getTaskRepository() {
		return taskRepository;
	}

	/**
	 * Creates a new query of this repository and applies the page's settings to it.
	 */
	public IRepositoryQuery createQuery() {
		RepositoryQuery newQuery = new RepositoryQuery(taskRepository.getConnectorKind(), TasksUiPlugin
				.getTaskList().getUniqueHandleIdentifier());
		newQuery.setRepositoryUrl(taskRepository.getRepositoryUrl());
		applyTo(newQuery);
		return newQuery;
	}

	public void setContainer(ITaskSearchPageContainer container) {
		this.searchContainer = container;
	}

	public boolean inSearchContainer() {
		return searchContainer != null;
	}

	/**
	 * Runs the page's query: it is added to the task list and synchronized, as a search result.
	 */
	public boolean performSearch() {
		if (!isPageComplete()) {
			return false;
		}
		RepositoryQuery newQuery = (RepositoryQuery) createQuery();
		TasksUiPlugin.getTaskList().addQuery(newQuery);
		TasksUiPlugin.getTaskJobFactory().createSynchronizeQueriesJob(
				TasksUiPlugin.getRepositoryManager().getRepositoryConnector(taskRepository.getConnectorKind()),
				taskRepository, java.util.Collections.singleton(newQuery)).schedule();
		return true;
	}

}
