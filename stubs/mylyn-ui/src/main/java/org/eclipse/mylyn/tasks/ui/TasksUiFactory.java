/*
 * Stand-in of Mylyn's TasksUiFactory (org.eclipse.mylyn.tasks.ui): person proposals for a repository.
 */
package org.eclipse.mylyn.tasks.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.mylyn.internal.provisional.commons.ui.CommonImages;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.graphics.Image;

/**
 * Proposes the repository's user and the owners of the repository's tasks in the task list.
 */
class TasksUiFactory implements ITasksUiFactory {

	public IContentProposalProvider createPersonContentProposalProvider(final TaskRepository repository) {
		return new IContentProposalProvider() {
			public IContentProposal[] getProposals(String contents, int position) {
				TreeSet<String> people = new TreeSet<String>();
				if (repository.getUserName() != null) {
					people.add(repository.getUserName());
				}
				for (ITask task : TasksUiPlugin.getTaskList().getAllTasks()) {
					if (repository.getRepositoryUrl().equals(task.getRepositoryUrl()) && task.getOwner() != null) {
						people.add(task.getOwner());
					}
				}
				String prefix = contents.substring(0, position).toLowerCase();
				List<IContentProposal> proposals = new ArrayList<IContentProposal>();
				for (String person : people) {
					if (person.toLowerCase().startsWith(prefix)) {
						proposals.add(new ContentProposal(person));
					}
				}
				return proposals.toArray(new IContentProposal[proposals.size()]);
			}
		};
	}

	public ILabelProvider createPersonContentProposalLabelProvider(TaskRepository repository) {
		return new LabelProvider() {
			@Override
			public String getText(Object element) {
				return (element instanceof IContentProposal) ? ((IContentProposal) element).getLabel() : super
						.getText(element);
			}

			@Override
			public Image getImage(Object element) {
				return CommonImages.getImage(CommonImages.PERSON);
			}
		};
	}

}
