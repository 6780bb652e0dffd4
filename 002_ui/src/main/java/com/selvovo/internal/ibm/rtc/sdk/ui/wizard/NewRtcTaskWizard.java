/*
 * Wizard for a new RTC task that holds one page where the user picks a project area and a work
 * item type. getInitializationData turns those picks into a Mylyn task mapping: the product is the
 * project area's UUID string and the task kind is the chosen type key.
 */
package com.selvovo.internal.ibm.rtc.sdk.ui.wizard;

import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskInitializationData;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.wizards.NewTaskWizard;
import org.eclipse.ui.INewWizard;

public class NewRtcTaskWizard extends NewTaskWizard implements INewWizard {

    private final RtcSdkNewTaskPage page;

    public NewRtcTaskWizard(TaskRepository taskRepository, ITaskMapping taskSelection) {
        super(taskRepository, taskSelection);
        setNeedsProgressMonitor(true);
        // The page is built in the constructor, so it already exists when addPages and
        // getInitializationData use it.
        page = createPage();
    }

    public RtcSdkNewTaskPage createPage() {
        return new RtcSdkNewTaskPage(getTaskRepository());
    }

    @Override
    public void addPages() {
        addPage(page);
    }

    @Override
    public ITaskMapping getInitializationData() {
        // The product is supplied by overriding getProduct, so it is read from the page each time
        // the mapping is asked for it.
        TaskInitializationData mapping = new TaskInitializationData() {

            @Override
            public String getProduct() {
                // Relies on a complete page, whose isPageComplete requires a selected project
                // area.
                return page.getSelectedProjectArea().getUuidValue();
            }
        };
        mapping.setTaskKind(page.getSelectedWorkItemType());
        return mapping;
    }
}
