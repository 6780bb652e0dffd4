package com.selvovo.example.ui;

import java.util.List;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.TaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.AbstractRepositoryConnectorUi;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.mylyn.tasks.ui.wizards.ITaskRepositoryPage;
import org.eclipse.ui.PlatformUI;

/**
 * Opens a connector's screen for a repository the way Mylyn does, with the connector's real UI classes:
 * <ul>
 * <li><code>settings</code>: the repository settings page in a wizard dialog; finishing applies the settings to
 * the repository;</li>
 * <li><code>query</code>: the new query wizard;</li>
 * <li><code>newtask</code>: the new task wizard, which opens the new task in the task editor;</li>
 * <li><code>task &lt;id&gt;</code>: the task editor on the repository's task.</li>
 * </ul>
 * Screens open without blocking, so that several can be open at once.
 */
public final class Screens {

	private Screens() {
	}

	/**
	 * Opens a screen; must run on the UI thread of a running workbench.
	 * 
	 * @param args
	 *            the screen's name and its arguments
	 * @return false when the screen name is unknown
	 */
	public static boolean open(final TaskRepository repository, List<String> args) {
		AbstractRepositoryConnectorUi connectorUi = TasksUi.getRepositoryConnectorUi(repository.getConnectorKind());
		if (connectorUi == null) {
			throw new IllegalStateException("no connector UI for " + repository.getConnectorKind()); //$NON-NLS-1$
		}
		String screen = args.get(0);
		if ("settings".equals(screen)) { //$NON-NLS-1$
			final ITaskRepositoryPage page = connectorUi.getSettingsPage(repository);
			Wizard wizard = new Wizard() {
				@Override
				public void addPages() {
					addPage(page);
				}

				@Override
				public boolean performFinish() {
					if (!page.preFinish(repository)) {
						return false;
					}
					page.performFinish(repository);
					TasksUiPlugin.getRepositoryManager().notifyRepositorySettingsChanged(repository);
					return true;
				}
			};
			wizard.setWindowTitle("Task Repository Settings"); //$NON-NLS-1$
			wizard.setNeedsProgressMonitor(true);
			openWizard(wizard);
		} else if ("query".equals(screen)) { //$NON-NLS-1$
			openWizard(connectorUi.getQueryWizard(repository, null));
		} else if ("newtask".equals(screen)) { //$NON-NLS-1$
			openWizard(connectorUi.getNewTaskWizard(repository, new TaskMapping()));
		} else if ("task".equals(screen)) { //$NON-NLS-1$
			TasksUiUtil.openTask(repository, args.get(1));
		} else {
			return false;
		}
		return true;
	}

	private static void openWizard(IWizard wizard) {
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

}
