/*
 * Wizard page where the user picks a project and a work item type from the repository
 * configuration held by the Polarion client. The two combo viewers are chained: choosing a project
 * reloads the type combo with that project's types. Both selections feed isPageComplete through
 * the container's updateButtons. setVisible fills the project combo, fetching the configuration
 * first if it is not initialized, then selects the first project and any project and type
 * remembered in the repository properties. The refresh button and the uninitialized case both run
 * a cancellable background fetch, and its viewer updates are posted back to the display thread.
 */
package com.selvovo.internal.polarion.ui.wizard;

import com.polarion.alm.ws.client.types.projects.Project;
import com.selvovo.internal.polarion.core.PolarionCorePlugin;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.client.PolarionRepositoryConfiguration;
import com.selvovo.internal.polarion.core.exceptions.PolarionException;
import com.selvovo.internal.polarion.core.model.WorkItemType;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class NewPolarionWorkItemPage extends WizardPage {

	private final TaskRepository repository;
	private ComboViewer typeViewer;
	private ComboViewer projectViewer;
	private final PolarionClient client;
	private Button updateButton;
	/**
	 * Set only inside the runnable that setVisible(true) queues, so it turns true once the display
	 * thread runs it, not when setVisible returns.
	 */
	private boolean wasShownToUser = false;

	public NewPolarionWorkItemPage(TaskRepository taskRepository, ITaskMapping taskSelection) {
		super("");
		setTitle("New Polarion Work Item");
		setDescription("Please select a project and a type for the new work item.");
		this.repository = taskRepository;
		// The client is looked up once, and the page asks it for its current configuration each
		// time one is needed.
		this.client = PolarionCorePlugin.getRepositoryConnector().getClientManager()
				.getClient(this.repository);
	}

	public void createControl(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(2, false));

		// The project listener below reads types from this configuration instance, the one fetched
		// when the controls were built.
		final PolarionRepositoryConfiguration config = client.getRepositoryConfiguration();

		// project label
		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label.setText("Project:");

		// project field
		projectViewer = new ComboViewer(composite);
		projectViewer.setContentProvider(new ArrayContentProvider());
		projectViewer.setLabelProvider(new PolarionAttributeLabelProvider());
		projectViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				Project project = (Project) selection.getFirstElement();
				typeViewer.setInput(config.getTypes(project.getId()));

				// The type input has just changed, so the container asks isPageComplete again to
				// re-enable or disable Next and Finish.
				getWizard().getContainer().updateButtons();
			}
		});
		// A width hint of 200 sets the combo's preferred width instead of sizing it to its longest
		// entry.
		GridDataFactory.swtDefaults().hint(200, SWT.DEFAULT).applyTo(projectViewer.getControl());

		// type label
		Label typeLabel = new Label(composite, SWT.NONE);
		typeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		typeLabel.setText("Type:");

		// type field
		typeViewer = new ComboViewer(composite);
		typeViewer.setContentProvider(new ArrayContentProvider());
		typeViewer.setLabelProvider(new PolarionAttributeLabelProvider());
		typeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				getWizard().getContainer().updateButtons();
			}
		});
		GridDataFactory.swtDefaults().hint(200, SWT.DEFAULT).applyTo(typeViewer.getControl());

		createUpdateButton(composite);

		setControl(composite);
	}

	private Control createUpdateButton(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout(2, false);
		composite.setLayout(layout);
		// Spanning both columns of the parent grid puts the button row under the label and combo
		// pairs, and grab with bottom alignment pushes it to the bottom.
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BOTTOM).grab(true, true).span(2, 1).applyTo(composite);
		updateButton = new Button(composite, SWT.PUSH);
		updateButton.setText("Refresh from Repository"); //$NON-NLS-1$
		updateButton.setLayoutData(new GridData());
		updateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				if (repository != null) {
					updateRepositoryConfiguration();
				}
			}
		});

		return composite;
	}

	/**
	 * Reapplies the ids stored under the repository properties "repository.project" and
	 * "repository.type". A missing property or an id that matches nothing leaves the current
	 * selection as it is. Selecting the project fires the project listener, which loads that
	 * project's types before the type loop searches them.
	 */
	private void restoreState(final PolarionRepositoryConfiguration config) {
		final Project[] projects = config.getProjects();

		final String rememberedProject = repository.getProperty("repository.project");
		if (rememberedProject == null) {
			return;
		}

		for (Project project : projects) {
			if (!project.getId().equals(rememberedProject)) {
				continue;
			}
			projectViewer.setSelection(new StructuredSelection(project));
		}

		final String rememberedType = repository.getProperty("repository.type");
		// getTypes may return null for a project, so the loop below is skipped in that case.
		if (rememberedType == null || config.getTypes(rememberedProject) == null) {
			return;
		}
		for (WorkItemType type : config.getTypes(rememberedProject)) {
			if (!type.getTypeId().equals(rememberedType)) {
				continue;
			}
			typeViewer.setSelection(new StructuredSelection(type));
		}

	}

	/**
	 * @return the projectId
	 */
	public String getProjectId() {
		IStructuredSelection selection = (IStructuredSelection) projectViewer.getSelection();
		Project project = (Project) selection.getFirstElement();
		// An empty selection gives null, which isPageComplete treats as incomplete.
		if (project == null) {
			return null;
		}
		return project.getId();
	}

	/**
	 * @return the typeId
	 */
	public String getTypeId() {
		IStructuredSelection selection = (IStructuredSelection) typeViewer.getSelection();
		WorkItemType workItemType = (WorkItemType) selection.getFirstElement();
		if (workItemType == null) {
			return null;
		}
		return workItemType.getTypeId();
	}

	@Override
	public boolean isPageComplete() {
		// Both combos need a selection; e.g. a project whose type list is empty leaves the type id
		// null and the page incomplete.
		return getTypeId() != null && getProjectId() != null;
	}

	@Override
	public void setVisible(boolean visible) {
		// setVisible runs both when the page is shown and when it is hidden; only the deferred
		// step at the end is limited to the visible case.
		super.setVisible(visible);
		PolarionRepositoryConfiguration config = client.getRepositoryConfiguration();
		if (!config.isInitialized()) {
			// The fetch runs through the container before the projects are read below, so an
			// uninitialized configuration is filled first.
			updateRepositoryConfiguration();
		}
		final Project[] projects = config.getProjects();
		projectViewer.setInput(projects);
		// initial selection
		if (projects != null && projects.length > 0) {
			// Selecting the first project gives a fallback when no remembered project matches, and
			// through the listener it also loads that project's types.
			projectViewer.setSelection(new StructuredSelection(projects[0]));
			restoreState(config);
		}
		((Composite) getControl()).layout();
		if (visible) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					wasShownToUser = true;
					// The page may be closed or disposed before the queued runnable runs, so
					// buttons are updated only while the control still exists.
					if (getContainer() != null && getControl() != null && !getControl().isDisposed()) {
						getContainer().updateButtons();
					}
				}
			});
		}
	}

	private void updateRepositoryConfiguration() {
		setErrorMessage(null);
		try {
			// Passing true twice runs the fetch off the display thread and lets the user cancel it
			// while the container shows progress.
			getContainer().run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						client.updateRepositoryConfiguration(repository, monitor);
						// Widget updates are posted to the display thread because this code runs
						// on the worker thread; the configuration is read from the client again
						// after the update.
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								PolarionRepositoryConfiguration config = client.getRepositoryConfiguration();
								if (config != null) {
									Project[] projects = config.getProjects();
									if (projects != null) {
										projectViewer.setInput(projects);
										// initial selection
										if (projects.length > 0) {
											final Project project = projects[0];
											projectViewer.setSelection(new StructuredSelection(project));
											// The type input is set here directly as well as
											// through the project listener.
											typeViewer.setInput(config.getTypes(project.getId()));
										}
									}
								}
							}
						});
					} catch (PolarionException e) {
						// The error message is posted to the display thread for the same reason,
						// while the exception's own status is logged straight from the worker
						// thread.
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								setErrorMessage("Could not update repository configuration. See error log for details.");
							}
						});
						StatusHandler.log(e.getStatus());
					}
					// Reached after success or a PolarionException; any other exception leaves
					// run, and the container reports it as one of the exceptions caught below.
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			showAndLogError(e);
		} catch (InterruptedException e) {
			// Both failure kinds share one message and one log entry.
			showAndLogError(e);
		}
	}

	private void showAndLogError(Exception e) {
		setErrorMessage("Could not update repository configuration. See error log for details.");
		// The log entry uses the exception's message as its text and keeps the exception as its
		// cause.
		StatusHandler.log(new Status(IStatus.ERROR, "com.selvovo.polarion.core", e.getMessage(), e));
	}

	public boolean wasShownToUser() {
		return wasShownToUser;
	}
}
