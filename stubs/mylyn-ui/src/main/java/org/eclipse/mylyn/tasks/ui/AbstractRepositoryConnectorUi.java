/*
 * Stand-in of Mylyn's AbstractRepositoryConnectorUi (org.eclipse.mylyn.tasks.ui): only the members the
 * connectors implement or override.
 */
package org.eclipse.mylyn.tasks.ui;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskComment;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.wizards.ITaskRepositoryPage;
import org.eclipse.mylyn.tasks.ui.wizards.ITaskSearchPage;

/**
 * The UI side of a repository connector: its settings page, query and new task wizards.
 */
public abstract class AbstractRepositoryConnectorUi {

	public AbstractRepositoryConnectorUi() {
	}

	public abstract String getConnectorKind();

	public abstract ITaskRepositoryPage getSettingsPage(TaskRepository taskRepository);

	public abstract IWizard getQueryWizard(TaskRepository taskRepository, IRepositoryQuery queryToEdit);

	public abstract IWizard getNewTaskWizard(TaskRepository taskRepository, ITaskMapping selection);

	public abstract boolean hasSearchPage();

	public ITaskSearchPage getSearchPage(TaskRepository repository, IStructuredSelection selection) {
		return null;
	}

	public String getTaskKindLabel(ITask task) {
		return "Task"; //$NON-NLS-1$
	}

	public ImageDescriptor getTaskKindOverlay(ITask task) {
		return null;
	}

	public List<LegendElement> getLegendElements() {
		return Collections.emptyList();
	}

	/**
	 * The includeTask flag is ignored in this stub, unlike Mylyn, where passing true also puts the
	 * task kind and key into the reply text.
	 */
	public String getReplyText(TaskRepository taskRepository, ITask task, ITaskComment taskComment,
			boolean includeTask) {
		if (taskComment == null) {
			return "In reply to description:"; //$NON-NLS-1$
		}
		return "In reply to comment #" + taskComment.getNumber() + ":"; //$NON-NLS-1$ //$NON-NLS-2$
	}

}
