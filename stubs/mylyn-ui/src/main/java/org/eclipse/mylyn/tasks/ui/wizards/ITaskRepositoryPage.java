/*
 * Stand-in of Mylyn's ITaskRepositoryPage (org.eclipse.mylyn.tasks.ui.wizards).
 */
package org.eclipse.mylyn.tasks.ui.wizards;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * A page that edits the settings of a task repository.
 */
public interface ITaskRepositoryPage extends IWizardPage {

	void applyTo(TaskRepository repository);

	String getRepositoryUrl();

	boolean preFinish(TaskRepository repository);

	void performFinish(TaskRepository repository);

}
