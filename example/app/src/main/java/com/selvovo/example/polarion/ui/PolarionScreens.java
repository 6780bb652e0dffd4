package com.selvovo.example.polarion.ui;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiInternal;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.ui.PlatformUI;

import com.selvovo.internal.polarion.core.PolarionCorePlugin;

/**
 * The Polarion screens that Mylyn opens in a way the generic screens can't here:
 * <ul>
 * <li><code>task &lt;id&gt;</code>: the task editor on a work item, read behind the licence check (the connector's
 * own <code>getTaskData</code> refuses without a licence);</li>
 * <li><code>query</code>: the new query wizard with Next and Back buttons, as Mylyn shows it behind its repository
 * page, so the query type page leads to the simple or the complex page.</li>
 * </ul>
 */
public final class PolarionScreens {

	private PolarionScreens() {
	}

	/**
	 * Opens the screen; must run on the UI thread of a running workbench.
	 * 
	 * @return false when the screen is not one of these
	 */
	public static boolean open(TaskRepository repository, List<String> args) throws Exception {
		if ("task".equals(args.get(0))) { //$NON-NLS-1$
			TaskData data = PolarionCorePlugin.getRepositoryConnector().getClientManager().getClient(repository)
					.getTaskData(args.get(1), repository, new NullProgressMonitor());
			TasksUiInternal.openTask(repository, data);
			return true;
		}
		if ("query".equals(args.get(0))) { //$NON-NLS-1$
			Wizard wizard = (Wizard) TasksUi.getRepositoryConnectorUi(repository.getConnectorKind()).getQueryWizard(
					repository, null);
			wizard.setForcePreviousAndNextButtons(true);
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					wizard);
			dialog.setBlockOnOpen(false);
			dialog.open();
			return true;
		}
		return false;
	}

}
