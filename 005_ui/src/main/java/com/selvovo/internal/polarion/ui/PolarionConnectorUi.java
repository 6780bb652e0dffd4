/*
 * Connects the Polarion repository to the Mylyn task UI: it supplies the connector kind, per-type
 * overlay icons and a legend, readable type labels, and the wizards and pages for new work items,
 * queries, search and repository settings. The constructor installs a UI location factory on the
 * client manager reached through PolarionCorePlugin, so the setting lives on that shared manager
 * and not on this object. Type icons come from this UI bundle under /icons/ovr16/. Type labels are
 * looked up in the repository client's per-project configuration, and the raw task kind is the
 * fallback.
 */
package com.selvovo.internal.polarion.ui;

import com.selvovo.commons.tasks.ui.RestTaskRepositoryLocationUiFactory;
import com.selvovo.internal.polarion.core.PolarionCoreConstants;
import com.selvovo.internal.polarion.core.PolarionCorePlugin;
import com.selvovo.internal.polarion.core.PolarionRepositoryConnector;
import com.selvovo.internal.polarion.core.PolarionUtil;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.model.WorkItemType;
import com.selvovo.internal.polarion.ui.wizard.PolarionComplexQueryPage;
import com.selvovo.internal.polarion.ui.wizard.PolarionQueryTypeWizardPage;
import com.selvovo.internal.polarion.ui.wizard.PolarionRepositorySettingsPage;
import com.selvovo.internal.polarion.ui.wizard.PolarionSimpleQueryPage;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.mylyn.tasks.core.IRepositoryManager;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskComment;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.AbstractRepositoryConnectorUi;
import org.eclipse.mylyn.tasks.ui.LegendElement;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.mylyn.tasks.ui.wizards.ITaskRepositoryPage;
import org.eclipse.mylyn.tasks.ui.wizards.ITaskSearchPage;
import org.eclipse.mylyn.tasks.ui.wizards.RepositoryQueryWizard;

public class PolarionConnectorUi extends AbstractRepositoryConnectorUi {

	public PolarionConnectorUi() {
		super();
		PolarionCorePlugin.getRepositoryConnector().getClientManager()
				.setTaskRepositoryLocationFactory(new RestTaskRepositoryLocationUiFactory());
	}

	@Override
	public String getConnectorKind() {
		// Must equal the kind stored on tasks; PolarionPageFactory compares against the same
		// literal.
		return "com.selvovo.polarion";
	}

	@Override
	public ImageDescriptor getTaskKindOverlay(ITask task) {
		String taskKind = task.getTaskKind();
		return getTypeImageDescriptor(taskKind);
	}

	/**
	 * Builds the bundle path from the kind, e.g. kind "requirement" resolves to
	 * /icons/ovr16/requirement.png; returns null when the bundle has no such entry, so that kind
	 * gets no image.
	 */
	private ImageDescriptor getTypeImageDescriptor(String taskKind) {
		final String WI_TYPE_DIR = "/icons/ovr16/";
		URL url = PolarionUiPlugin.getDefault().getBundle()
				.getEntry(WI_TYPE_DIR + taskKind + ".png");
		if (url != null) {
			return ImageDescriptor.createFromURL(url);
		}
		return null;
	}

	@Override
	public List<LegendElement> getLegendElements() {
		// Adds one legend entry per default type: the map value is the label shown, and the map
		// key is the kind used to find the icon.
		List<LegendElement> elements = new ArrayList<LegendElement>();
		for (Map.Entry<String, String> type : PolarionCoreConstants.DEFAULT_TYPES
				.entrySet()) {
			elements.add(LegendElement.createTask(type.getValue(),
					getTypeImageDescriptor(type.getKey())));
		}
		return elements;
	}

	@Override
	public String getTaskKindLabel(ITask task) {
		// Resolves the repository from the task's connector kind and URL, then its client, to read
		// the per-project type configuration.
		IRepositoryManager repMgr = TasksUi.getRepositoryManager();
		TaskRepository repository = repMgr.getRepository(
				task.getConnectorKind(), task.getRepositoryUrl());
		PolarionRepositoryConnector polarionConnector = PolarionCorePlugin
				.getRepositoryConnector();
		PolarionClient client = polarionConnector
				.getClientManager().getClient(repository);

		// The task id is decoded before the project id is extracted from it; when no project id
		// results, the raw kind is returned unchanged.
		String taskId = PolarionUtil.decode(task.getTaskId());
		String projectId = PolarionUtil.extractProjectIdFromUri(taskId);
		if (projectId != null) {
			List<WorkItemType> types = client.getRepositoryConfiguration()
					.getTypes(projectId);
			// Without a type list for the project, the raw kind is shown instead of a name.
			if (types == null) {
				return task.getTaskKind();
			}
			// The first type whose id equals the task kind supplies the display name; if no id
			// matches, the loop ends and the raw kind is returned.
			for (WorkItemType workItemType : types) {
				if (workItemType.getTypeId().equals(task.getTaskKind())) {
					return workItemType.getTypeName();
				}
			}
		}
		return task.getTaskKind();
	}

	@Override
	public IWizard getNewTaskWizard(TaskRepository taskRepository,
			ITaskMapping selection) {
		return new PolarionNewTaskWizard(taskRepository, selection);
	}

	@Override
	public IWizard getQueryWizard(TaskRepository repository,
			IRepositoryQuery query) {
		// performFinish is overridden so that a simple query page holding an invalid query keeps
		// the wizard open; every other page finishes as usual.
		RepositoryQueryWizard wizard = new RepositoryQueryWizard(repository) {

			@Override
			public boolean performFinish() {
				if (getContainer().getCurrentPage() instanceof PolarionSimpleQueryPage) {
					PolarionSimpleQueryPage queryPage = (PolarionSimpleQueryPage) getContainer()
							.getCurrentPage();
					if (!queryPage.isValidQuery()) {
						return false;
					}
				}
				return super.performFinish();
			}

		};
		wizard.setNeedsProgressMonitor(true);
		// A new query starts at the query type page; an existing query carrying the
		// "query.lucence.raw.string" attribute reopens in the simple page, and any other reopens
		// in the complex page.
		if (query == null) {
			wizard.addPage(new PolarionQueryTypeWizardPage(repository));
		} else if (query.getAttribute("query.lucence.raw.string") != null) {
			wizard.addPage(new PolarionSimpleQueryPage(repository, query));
		} else {
			wizard.addPage(new PolarionComplexQueryPage(repository, query));
		}
		return wizard;
	}

	@Override
	public ITaskRepositoryPage getSettingsPage(TaskRepository taskRepository) {
		return new PolarionRepositorySettingsPage(taskRepository);
	}

	@Override
	public boolean hasSearchPage() {
		return true;
	}

	@Override
	public ITaskSearchPage getSearchPage(TaskRepository repository,
			IStructuredSelection selection) {
		// Search uses the complex query page, created without an existing query.
		return new PolarionComplexQueryPage(repository);
	}

	@Override
	public String getReplyText(TaskRepository taskRepository, ITask task,
			ITaskComment taskComment, boolean includeTask) {
		// No comment to reply to yields empty text. Example: task key ABC-7, comment 3 and
		// includeTask give "In reply to ABC-7 comment #3".
		if (taskComment == null) {
			return "";
		}
		if (includeTask) {
			return "In reply to " + task.getTaskKey() + " comment #"
					+ taskComment.getNumber();
		} else {
			return "In reply to comment #" + taskComment.getNumber();
		}
	}
}
