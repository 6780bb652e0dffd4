/*
 * Wizard page with two combos: the project areas listed in the repository configuration, and the
 * work item types of the chosen area. Picking an area clears any chosen type, takes the area's
 * schema from the cached configuration or fetches it under the wizard's progress monitor, and
 * fills the type combo with the schema's type map entries. The entry key is what gets stored and
 * the value is the text shown. The page counts as complete only once both an area and a non-empty
 * type key are chosen, and each selection change asks the container to re-evaluate its buttons.
 */
package com.selvovo.internal.ibm.rtc.sdk.ui.wizard;

import com.ibm.team.repository.common.UUID;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcCorePlugin;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcSdkClientManager;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkProjectAreaSchema;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkRepositoryConfiguration;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkRepositoryConfigurationHandler;
import com.selvovo.internal.ibm.rtc.sdk.ui.Messages;
import com.selvovo.internal.ibm.rtc.sdk.ui.RtcSdkImages;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class RtcSdkNewTaskPage extends WizardPage {

    private final TaskRepository taskRepository;
    private ComboViewer projectAreaViewer;
    private ComboViewer workitemTypeViewer;

    /**
     * Both selections start as null and are set only by the combo listeners.
     */
    private UUID selectedProjectArea;
    private String selectedWorkItemType;

    public RtcSdkNewTaskPage(TaskRepository taskRepository) {
        super(Messages.RtcSdkUiWizard_New_IBM_RTC_WorkItem);
        setTitle(getName());
        setDescription(Messages.RtcSdkUiWizard_Creates_new_workItem);
        setImageDescriptor(RtcSdkImages.WIZARD_BANNER);
        this.taskRepository = taskRepository;
    }

    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridDataFactory.fillDefaults().applyTo(composite);
        // Two columns pair each label with the combo that follows it.
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(composite);

        new Label(composite, SWT.NONE).setText(Messages.RtcSdkUiWizard_Project_area);
        projectAreaViewer = createProjectAreaViewer(composite);
        GridDataFactory.fillDefaults().applyTo(projectAreaViewer.getControl());

        new Label(composite, SWT.NONE).setText(Messages.RtcSdkUiWizard_Work_item_type);
        workitemTypeViewer = createWorkitemTypeViewer(composite);
        GridDataFactory.fillDefaults().applyTo(workitemTypeViewer.getControl());
        setControl(composite);
    }

    private ComboViewer createWorkitemTypeViewer(Composite composite) {
        final ComboViewer viewer = new ComboViewer(composite);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(new LabelProvider() {

            @SuppressWarnings("unchecked")
            @Override
            public String getText(Object element) {
                // Elements are entries of the schema's type map; the value is shown while the key
                // is kept as the selected type.
                return ((Map.Entry<String, String>) element).getValue();
            }
        });
        viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {

            @SuppressWarnings("unchecked")
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
                // An empty selection (the types of another area were shown) leaves no type chosen.
                selectedWorkItemType = selection.isEmpty() ? null
                        : ((Map.Entry<String, String>) selection.getFirstElement()).getKey();
                // Makes the wizard call isPageComplete again so Finish follows the new selection.
                getContainer().updateButtons();

            }
        });
        return viewer;

    }

    private ComboViewer createProjectAreaViewer(Composite composite) {
        ComboViewer viewer = new ComboViewer(composite);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                // Project areas are held as UUIDs; their display names come from the repository
                // configuration.
                return getRepositoryConfiguration().getProjectAreaName((UUID) element);
            }
        });
        // The default sorter orders elements by label text, so areas appear sorted by name rather
        // than in configuration order.
        viewer.setSorter(new ViewerSorter());
        viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Ignores an empty selection, so the previous area and types stay in place.
                if (getCurrentProjectArea() != null) {
                    selectedProjectArea = getCurrentProjectArea();
                    // A type chosen for the previous area does not carry over.
                    selectedWorkItemType = null;
                    RtcSdkProjectAreaSchema schema = getOrFetchSchema(selectedProjectArea);
                    // the schema is null when fetching it failed or was cancelled
                    if (schema != null) {
                        // A schema with no types gives an empty combo, and the page stays
                        // incomplete.
                        workitemTypeViewer.setInput(schema.getWorkitemTypes().entrySet());
                    } else {
                        // Clears the type combo so no types from the previous area stay
                        // selectable.
                        workitemTypeViewer.setInput(null);
                    }
                    getContainer().updateButtons();

                }
            }

            private UUID getCurrentProjectArea() {
                IStructuredSelection selection = (IStructuredSelection) projectAreaViewer.getSelection();
                // Returns null when nothing is selected.
                return (UUID) selection.getFirstElement();
            }
        });
        // Input is set after the listener is attached; the first area selection then triggers the
        // schema lookup.
        viewer.setInput(getRepositoryConfiguration().getProjectAreas());
        return viewer;
    }

    public RtcSdkRepositoryConfiguration getRepositoryConfiguration() {
        RtcSdkClientManager clientManager = RtcCorePlugin.getConnector().getClientManager();
        return clientManager.getClient(taskRepository).getRepositoryConfiguration();
    }

    public ComboViewer getProjectAreaViewer() {
        return projectAreaViewer;
    }

    public ComboViewer getWorkitemTypeViewer() {
        return workitemTypeViewer;
    }

    public UUID getSelectedProjectArea() {
        return selectedProjectArea;
    }

    public String getSelectedWorkItemType() {
        return selectedWorkItemType;
    }

    @Override
    public boolean isPageComplete() {
        // Example: with an area chosen but a null or empty type key, hasSelections is false and
        // Finish stays disabled.
        boolean hasSelections = getSelectedProjectArea() != null && StringUtils.isNotEmpty(selectedWorkItemType);
        if (super.isPageComplete() && hasSelections) {
            return true;
        }
        return false;
    }

    protected RtcSdkProjectAreaSchema getOrFetchSchema(final UUID projectAreaUuid) {
        RtcSdkRepositoryConfiguration config = getRepositoryConfiguration();
        // Served from the configuration cache when available, avoiding a server round trip.
        RtcSdkProjectAreaSchema schema = config.getSchemaForProjectArea(projectAreaUuid);
        if (schema == null) {
            // Schema isn't cached in repos config. Fetch it explicitly.
            schema = fetchSchema(projectAreaUuid);
        }
        return schema;
    }

    private RtcSdkProjectAreaSchema fetchSchema(final UUID projectAreaUuid) {
        // Carries the result out of the runnable, which runs in a forked thread when the container
        // forks.
        final AtomicReference<RtcSdkProjectAreaSchema> schemaReference = new AtomicReference<RtcSdkProjectAreaSchema>();
        try {
            // fork=true and cancelable=true: the work runs off the UI thread under a cancelable
            // monitor, and this call returns once it finishes.
            getContainer().run(true, true, new IRunnableWithProgress() {

                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    RtcSdkClientManager clientManager = RtcCorePlugin.getConnector().getClientManager();
                    RtcSdkRepositoryConfigurationHandler handler = clientManager
                            .getRepositoryConfigurationHandler(taskRepository);
                    try {
                        // Reads the field rather than the parameter; the project area listener
                        // sets the field to the same UUID just before it calls this method.
                        RtcSdkProjectAreaSchema schema = handler.getOrFetchProjectAreaDetails(selectedProjectArea,
                                monitor);
                        schemaReference.set(schema);
                    } catch (CoreException e) {
                        throw new InvocationTargetException(e);
                    }
                }
            });
        } catch (InvocationTargetException e) {
            // The cause's message is shown on the page and the failure is also logged with the
            // cause attached.
            setErrorMessage(e.getCause().getMessage());
            StatusHandler.log(new Status(IStatus.ERROR, "com.selvovo.ibm.rtc.sdk.core",
                    Messages.RtcSdkUiWizard_Could_not_fetch_configuration, e.getCause()));
        } catch (InterruptedException e) {
            // Do nothing
        }
        // Returns null when the fetch failed or was cancelled, because the reference was never
        // set.
        return schemaReference.get();
    }
}
