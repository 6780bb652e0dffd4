/*
 * Stand-in of Mylyn's ITasksUiFactory (org.eclipse.mylyn.tasks.ui): only the members the connectors use.
 */
package org.eclipse.mylyn.tasks.ui;

import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * Creates shared UI helpers.
 */
public interface ITasksUiFactory {

	IContentProposalProvider createPersonContentProposalProvider(TaskRepository repository);

	ILabelProvider createPersonContentProposalLabelProvider(TaskRepository repository);

}
