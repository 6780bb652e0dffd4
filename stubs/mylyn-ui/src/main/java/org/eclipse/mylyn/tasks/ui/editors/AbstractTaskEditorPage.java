/*
 * Stand-in of Mylyn's AbstractTaskEditorPage (org.eclipse.mylyn.tasks.ui.editors): only the members the
 * connectors call or override, each doing what they need.
 */
package org.eclipse.mylyn.tasks.ui.editors;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiInternal;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorActionPart;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorAttachmentPart;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorAttributesPart;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorCommentPart;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorPlanningPart;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelEvent;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelListener;
import org.eclipse.mylyn.tasks.core.sync.SubmitJob;
import org.eclipse.mylyn.tasks.core.sync.SubmitJobEvent;
import org.eclipse.mylyn.tasks.core.sync.SubmitJobListener;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * A task editor page: builds its parts from {@link #createPartDescriptors()}, shows the task data through the
 * attribute editor factory, saves edits to the task data manager and submits through the connector.
 */
public abstract class AbstractTaskEditorPage extends FormPage implements ISelectionProvider,
		ISelectionChangedListener {

	public static final String ID_PART_ACTIONS = "org.eclipse.mylyn.tasks.ui.editors.parts.actions"; //$NON-NLS-1$

	public static final String ID_PART_ATTACHMENTS = "org.eclipse.mylyn.tasks.ui.editors.parts.attachments"; //$NON-NLS-1$

	public static final String ID_PART_ATTRIBUTES = "org.eclipse.mylyn.tasks.ui.editors.parts.attributes"; //$NON-NLS-1$

	public static final String ID_PART_COMMENTS = "org.eclipse.mylyn.tasks.ui.editors.parts.comments"; //$NON-NLS-1$

	public static final String ID_PART_DESCRIPTION = "org.eclipse.mylyn.tasks.ui.editors.parts.descriptions"; //$NON-NLS-1$

	public static final String ID_PART_NEW_COMMENT = "org.eclipse.mylyn.tasks.ui.editors.parts.newComment"; //$NON-NLS-1$

	public static final String ID_PART_PEOPLE = "org.eclipse.mylyn.tasks.ui.editors.parts.people"; //$NON-NLS-1$

	public static final String ID_PART_PLANNING = "org.eclipse.mylyn.tasks.ui.editors.parts.planning"; //$NON-NLS-1$

	public static final String ID_PART_SUMMARY = "org.eclipse.mylyn.tasks.ui.editors.parts.summary"; //$NON-NLS-1$

	public static final String PATH_HEADER = "header"; //$NON-NLS-1$

	public static final String PATH_ASSOCIATIONS = "associations"; //$NON-NLS-1$

	public static final String PATH_ATTRIBUTES = "attributes"; //$NON-NLS-1$

	public static final String PATH_ATTACHMENTS = "attachments"; //$NON-NLS-1$

	public static final String PATH_PLANNING = "planning"; //$NON-NLS-1$

	public static final String PATH_COMMENTS = "comments"; //$NON-NLS-1$

	public static final String PATH_ACTIONS = "actions"; //$NON-NLS-1$

	public static final String PATH_PEOPLE = "people"; //$NON-NLS-1$

	private static final String[] PATHS = { PATH_HEADER, PATH_ASSOCIATIONS, PATH_ATTRIBUTES, PATH_ATTACHMENTS,
			PATH_PLANNING, PATH_COMMENTS, PATH_ACTIONS, PATH_PEOPLE };

	private static final String ID_CONTRIBUTIONS = "org.eclipse.mylyn.tasks.ui.taskEditorPageContribution"; //$NON-NLS-1$

	private final String connectorKind;

	private TaskDataModel model;

	private TaskRepository taskRepository;

	private ITask task;

	private AttributeEditorFactory attributeEditorFactory;

	private AttributeEditorToolkit attributeEditorToolkit;

	private Composite editorComposite;

	private boolean needsPrivateSection;

	private boolean needsSubmit = true;

	private boolean needsSubmitButton;

	private ISelection lastSelection = StructuredSelection.EMPTY;

	private final ListenerList<ISelectionChangedListener> selectionChangedListeners = new ListenerList<ISelectionChangedListener>();

	private final TaskDataModelListener dirtyListener = new TaskDataModelListener() {
		@Override
		public void attributeChanged(TaskDataModelEvent event) {
			if (getEditor() != null) {
				getEditor().editorDirtyStateChanged();
			}
		}
	};

	public AbstractTaskEditorPage(TaskEditor editor, String connectorKind) {
		super(editor, "org.eclipse.mylyn.tasks.ui.editors.page." + connectorKind, "Task"); //$NON-NLS-1$ //$NON-NLS-2$
		this.connectorKind = connectorKind;
	}

	/**
	 * Builds the model over the task data manager's working copy of the input's task.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) {
		super.init(site, input);
		TaskEditorInput taskEditorInput = (TaskEditorInput) input;
		this.task = taskEditorInput.getTask();
		this.taskRepository = taskEditorInput.getTaskRepository();
		try {
			model = new TaskDataModel(taskRepository, task, TasksUiPlugin.getTaskDataManager().getWorkingCopy(task));
		} catch (CoreException e) {
			throw new IllegalStateException(e.getStatus().getMessage(), e);
		}
		model.addModelListener(dirtyListener);
	}

	@Override
	public void dispose() {
		if (model != null) {
			model.removeModelListener(dirtyListener);
		}
		super.dispose();
	}

	@Override
	public TaskEditor getEditor() {
		return (TaskEditor) super.getEditor();
	}

	public TaskEditor getTaskEditor() {
		return getEditor();
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		attributeEditorToolkit = new AttributeEditorToolkit(toolkit);
		attributeEditorFactory = createAttributeEditorFactory();
		editorComposite = form.getBody();
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 8;
		editorComposite.setLayout(layout);
		createParts();
		form.reflow(true);
	}

	private void createParts() {
		Set<TaskEditorPartDescriptor> descriptors = createPartDescriptors();
		for (String path : PATHS) {
			for (TaskEditorPartDescriptor descriptor : descriptors) {
				if (path.equals(descriptor.getPath())) {
					createPart(descriptor);
				}
			}
		}
	}

	private void createPart(TaskEditorPartDescriptor descriptor) {
		try {
			AbstractTaskEditorPart part = descriptor.createPart();
			part.setPartId(descriptor.getId());
			getManagedForm().addPart(part);
			part.initialize(this);
			part.createControl(editorComposite, getManagedForm().getToolkit());
			Control control = part.getControl();
			if (control != null) {
				control.setLayoutData(new GridData(SWT.FILL, part.getExpandVertically() ? SWT.FILL : SWT.TOP, true,
						part.getExpandVertically()));
			}
		} catch (RuntimeException e) {
			StatusHandler.log(new Status(IStatus.ERROR, TasksUiPlugin.ID_PLUGIN, "Failed to create part \"" //$NON-NLS-1$
					+ descriptor.getId() + "\"", e)); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the descriptors of the page's parts: the stock parts and the parts contributed to
	 * <code>org.eclipse.mylyn.tasks.ui.taskEditorPageContribution</code>.
	 */
	protected Set<TaskEditorPartDescriptor> createPartDescriptors() {
		Set<TaskEditorPartDescriptor> descriptors = new LinkedHashSet<TaskEditorPartDescriptor>();
		final boolean isNew = getModel().getTaskData().isNew();
		// The summary, description, new-comment and people parts are all built here from
		// TaskEditorAttributesPart. In Mylyn each of these parts has its own class:
		// TaskEditorSummaryPart, TaskEditorDescriptionPart, TaskEditorNewCommentPart and
		// TaskEditorPeoplePart.
		descriptors.add(new TaskEditorPartDescriptor(ID_PART_SUMMARY) {
			@Override
			public AbstractTaskEditorPart createPart() {
				return new TaskEditorAttributesPart("Summary", TaskAttribute.SUMMARY, null); //$NON-NLS-1$
			}
		}.setPath(PATH_HEADER));
		descriptors.add(new TaskEditorPartDescriptor(ID_PART_ATTRIBUTES) {
			@Override
			public AbstractTaskEditorPart createPart() {
				return new TaskEditorAttributesPart("Attributes", null, TaskAttribute.KIND_DEFAULT); //$NON-NLS-1$
			}
		}.setPath(PATH_ATTRIBUTES));
		descriptors.add(new TaskEditorPartDescriptor(ID_PART_ATTACHMENTS) {
			@Override
			public AbstractTaskEditorPart createPart() {
				return new TaskEditorAttachmentPart();
			}
		}.setPath(PATH_ATTACHMENTS));
		if (needsPrivateSection || isNew) {
			descriptors.add(new TaskEditorPartDescriptor(ID_PART_PLANNING) {
				@Override
				public AbstractTaskEditorPart createPart() {
					return new TaskEditorPlanningPart();
				}
			}.setPath(PATH_PLANNING));
		}
		descriptors.add(new TaskEditorPartDescriptor(ID_PART_DESCRIPTION) {
			@Override
			public AbstractTaskEditorPart createPart() {
				return new TaskEditorAttributesPart("Description", TaskAttribute.DESCRIPTION, null); //$NON-NLS-1$
			}
		}.setPath(PATH_COMMENTS));
		if (!isNew) {
			descriptors.add(new TaskEditorPartDescriptor(ID_PART_COMMENTS) {
				@Override
				public AbstractTaskEditorPart createPart() {
					return new TaskEditorCommentPart();
				}
			}.setPath(PATH_COMMENTS));
			if (getModel().getTaskData().getRoot().getMappedAttribute(TaskAttribute.COMMENT_NEW) != null) {
				descriptors.add(new TaskEditorPartDescriptor(ID_PART_NEW_COMMENT) {
					@Override
					public AbstractTaskEditorPart createPart() {
						return new TaskEditorAttributesPart("New Comment", TaskAttribute.COMMENT_NEW, null); //$NON-NLS-1$
					}
				}.setPath(PATH_COMMENTS));
			}
		}
		descriptors.add(new TaskEditorPartDescriptor(ID_PART_ACTIONS) {
			@Override
			public AbstractTaskEditorPart createPart() {
				return new TaskEditorActionPart();
			}
		}.setPath(PATH_ACTIONS));
		descriptors.add(new TaskEditorPartDescriptor(ID_PART_PEOPLE) {
			@Override
			public AbstractTaskEditorPart createPart() {
				return new TaskEditorAttributesPart("People", null, TaskAttribute.KIND_PEOPLE); //$NON-NLS-1$
			}
		}.setPath(PATH_PEOPLE));
		if (Platform.getExtensionRegistry() != null) {
			for (final IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(
					ID_CONTRIBUTIONS)) {
				if ("repositoryPart".equals(element.getName())) { //$NON-NLS-1$
					String path = element.getAttribute("path"); //$NON-NLS-1$
					descriptors.add(new TaskEditorPartDescriptor(element.getAttribute("id")) { //$NON-NLS-1$
						@Override
						public AbstractTaskEditorPart createPart() {
							try {
								return (AbstractTaskEditorPart) element.createExecutableExtension("class"); //$NON-NLS-1$
							} catch (CoreException e) {
								throw new IllegalStateException(e.getStatus().getMessage(), e);
							}
						}
					}.setPath(path != null ? path : "additions")); //$NON-NLS-1$
				}
			}
		}
		return descriptors;
	}

	protected AttributeEditorFactory createAttributeEditorFactory() {
		return new AttributeEditorFactory(getModel(), getTaskRepository(), getEditorSite());
	}

	public AttributeEditorFactory getAttributeEditorFactory() {
		return attributeEditorFactory;
	}

	public AttributeEditorToolkit getAttributeEditorToolkit() {
		return attributeEditorToolkit;
	}

	public AbstractTaskEditorPart getPart(String partId) {
		if (getManagedForm() != null) {
			for (IFormPart part : getManagedForm().getParts()) {
				if (part instanceof AbstractTaskEditorPart && partId.equals(((AbstractTaskEditorPart) part).getPartId())) {
					return (AbstractTaskEditorPart) part;
				}
			}
		}
		return null;
	}

	public String getConnectorKind() {
		return connectorKind;
	}

	public TaskDataModel getModel() {
		return model;
	}

	public TaskRepository getTaskRepository() {
		return taskRepository;
	}

	public ITask getTask() {
		return task;
	}

	public void setNeedsPrivateSection(boolean needsPrivateSection) {
		this.needsPrivateSection = needsPrivateSection;
	}

	public void setNeedsSubmit(boolean needsSubmit) {
		this.needsSubmit = needsSubmit;
	}

	public void setNeedsSubmitButton(boolean needsSubmitButton) {
		this.needsSubmitButton = needsSubmitButton;
	}

	public boolean needsSubmitButton() {
		return needsSubmitButton;
	}

	@Override
	public boolean isDirty() {
		return model != null && model.isDirty();
	}

	/**
	 * Lays out the page again after parts changed size.
	 */
	public void reflow() {
		if (getManagedForm() != null && !getManagedForm().getForm().isDisposed()) {
			getManagedForm().getForm().layout(true, true);
			getManagedForm().reflow(true);
		}
	}

	/**
	 * Saves the edits, reads the task data again and rebuilds the parts.
	 */
	public void refresh() {
		if (editorComposite == null || editorComposite.isDisposed()) {
			return;
		}
		doSave(new NullProgressMonitor());
		try {
			model.refresh(null);
		} catch (CoreException e) {
			StatusHandler.log(e.getStatus());
		}
		for (IFormPart part : getManagedForm().getParts()) {
			getManagedForm().removePart(part);
			part.dispose();
		}
		for (Control child : editorComposite.getChildren()) {
			child.dispose();
		}
		createParts();
		reflow();
	}

	public void showEditorBusy(boolean busy) {
		getTaskEditor().showBusy(busy);
		if (editorComposite != null && !editorComposite.isDisposed()) {
			editorComposite.setEnabled(!busy);
		}
	}

	/**
	 * Stores the edits in the task data manager.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		if (model == null || !model.isDirty()) {
			return;
		}
		if (getManagedForm() != null) {
			getManagedForm().commit(true);
		}
		try {
			model.save(monitor);
		} catch (CoreException e) {
			StatusHandler.log(e.getStatus());
			getTaskEditor().setMessage(e.getStatus().getMessage(), IMessageProvider.ERROR);
		}
		if (getEditor() != null) {
			getEditor().editorDirtyStateChanged();
		}
	}

	/**
	 * Posts the task data through the connector's task data handler in a background job, then shows the
	 * result: an error in the header, the updated task, or the created task in a new editor.
	 */
	public void doSubmit() {
		if (!needsSubmit) {
			return;
		}
		showEditorBusy(true);
		doSave(new NullProgressMonitor());
		AbstractRepositoryConnector connector = TasksUi.getRepositoryConnector(getConnectorKind());
		final SubmitJob job = TasksUiPlugin.getTaskJobFactory().createSubmitTaskJob(connector, getTaskRepository(),
				task, getModel().getTaskData(), getModel().getChangedOldAttributes());
		job.addSubmitJobListener(new SubmitJobListener() {
			@Override
			public void taskSubmitted(SubmitJobEvent event, IProgressMonitor monitor) {
			}

			@Override
			public void taskSynchronized(SubmitJobEvent event, IProgressMonitor monitor) {
			}

			@Override
			public void done(SubmitJobEvent event) {
				Display.getDefault().asyncExec(() -> submitDone(job));
			}
		});
		job.schedule();
	}

	private void submitDone(SubmitJob job) {
		if (editorComposite == null || editorComposite.isDisposed()) {
			return;
		}
		showEditorBusy(false);
		IStatus status = job.getStatus();
		if (status != null && !status.isOK()) {
			getTaskEditor().setMessage(status.getMessage(), IMessageProvider.ERROR);
		} else if (job.getTask() != null && !job.getTask().equals(task)) {
			TasksUiInternal.openTask(job.getTask());
			getTaskEditor().close(false);
		} else {
			getTaskEditor().setMessage("Task submitted", IMessageProvider.INFORMATION); //$NON-NLS-1$
			refresh();
		}
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.remove(listener);
	}

	public ISelection getSelection() {
		return lastSelection;
	}

	public void setSelection(ISelection selection) {
		lastSelection = selection;
		SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
		for (ISelectionChangedListener listener : selectionChangedListeners) {
			listener.selectionChanged(event);
		}
	}

	/**
	 * Takes over the selection of a viewer on the page.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		setSelection(event.getSelection());
	}

}
