/*
 * Deletes the attachment selected in the workbench from its Polarion work item, then schedules a
 * resynchronization of the task. run saves the active Polarion task editor page and marks it busy
 * on the UI thread. It then schedules a user job that resolves the repository's client and calls
 * the SOAP removeAttachment with the decoded work item URI and the attachment id. A listener on
 * that job returns to the display thread to show any failure on the editor and clear the busy
 * state. selectionChanged does nothing; run reads the selection from the active page itself.
 */
package com.selvovo.internal.polarion.ui.editor;

import com.selvovo.internal.polarion.core.PolarionCorePlugin;
import com.selvovo.internal.polarion.core.PolarionUtil;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.exceptions.PolarionException;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskAttachment;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.sync.SynchronizationJob;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.IFormPage;

public class PolarionDeleteAttachmentAction implements IActionDelegate {

	@Override
	public void run(IAction action) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		// The selection comes from the active page when the action runs, not from what
		// selectionChanged received.
		ISelection selection = page.getSelection();

		// save editor first
		final IEditorPart activeEditor = page.getActiveEditor();
		// Nothing happens, not even the delete, unless the active editor shows a Polarion page.
		if (activeEditor instanceof TaskEditor
				&& ((TaskEditor) activeEditor).getActivePageInstance() instanceof PolarionTaskEditorPage) {
			final TaskEditor taskEditor = (TaskEditor) activeEditor;
			final IFormPage activePageInstance = taskEditor.getActivePageInstance();
			if (activePageInstance instanceof AbstractTaskEditorPage) {
				AbstractTaskEditorPage taskPage = ((AbstractTaskEditorPage) activePageInstance);
				// Busy state set here is cleared only by the delete job's done listener.
				taskPage.showEditorBusy(true);
				// The save completes before the delete job is even created, so the page's edits
				// are stored before the later synchronization reloads the task.
				taskPage.doSave(new NullProgressMonitor());
			}

			// Delete selected attachment
			if (selection instanceof IStructuredSelection) {
				final IStructuredSelection structuredSelection = (IStructuredSelection) selection;
				// Only the first selected element is used; with several attachments selected, only
				// the first one is deleted.
				if (!structuredSelection.isEmpty() && structuredSelection.getFirstElement() instanceof ITaskAttachment) {
					Job deleteAttachmentJob = new Job("Deleting attachment") {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							ITaskAttachment attachment = (ITaskAttachment) structuredSelection.getFirstElement();
							TaskAttribute attribute = attachment.getTaskAttribute();
							// The attachment id is read from the attachment's task attribute
							// through the mapper, not from the ITaskAttachment object.
							TaskAttachmentMapper mapper = TaskAttachmentMapper.createFrom(attribute);
							String attachmentId = mapper.getAttachmentId();
							TaskRepository taskRepository = taskEditor.getTaskEditorInput().getTaskRepository();
							// The client comes from the connector's client manager for the
							// repository of the editor's input.
							PolarionClient client = PolarionCorePlugin.getRepositoryConnector()
									.getClientManager().getClient(taskRepository);
							// The task id is passed through PolarionUtil.decode to get the work
							// item URI that removeAttachment takes.
							String workItemUri = PolarionUtil.decode(attribute.getTaskData().getTaskId());
							try {
								client.getSoapClient().removeAttachment(monitor, workItemUri, attachmentId);
							} catch (PolarionException e) {
								// On failure the exception's status becomes the job result, no
								// synchronization is scheduled, and the done listener shows that
								// status's message as an error.
								return e.getStatus();
							}

							// Only this attachment's task is synchronized, as a separate job; this
							// job returns OK without waiting for it.
							Set<ITask> tasks = new HashSet<ITask>();
							tasks.add(attachment.getTask());
							SynchronizationJob synchronizeTasksJob = TasksUiPlugin.getTaskJobFactory()
									.createSynchronizeTasksJob(PolarionCorePlugin.getRepositoryConnector(),
											attribute.getTaskData().getAttributeMapper().getTaskRepository(), tasks);
							synchronizeTasksJob.schedule();

							return Status.OK_STATUS;
						}

					};
					// A user job, so the platform shows its progress to the user.
					deleteAttachmentJob.setUser(true);
					// The listener is added before schedule(), so the done event cannot be missed.
					deleteAttachmentJob.addJobChangeListener(new JobChangeAdapter() {

						@Override
						public void done(IJobChangeEvent event) {
							// The page made busy above, even when another editor tab is active now.
							final IFormPage formPage = activePageInstance;
							if (formPage instanceof PolarionTaskEditorPage) {
								final PolarionTaskEditorPage polarionPage = (PolarionTaskEditorPage) formPage;
								// done may be called on a worker thread, and SWT widgets may only
								// be touched on the display thread, hence asyncExec.
								PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
									@Override
									public void run() {
										// getResult is the status returned by run: OK, or the
										// PolarionException's status.
										if (!deleteAttachmentJob.getResult().isOK()) {
											polarionPage.getTaskEditor().setMessage(
													deleteAttachmentJob.getResult().getMessage(), IMessageProvider.ERROR);
										}
										// Cleared whether the delete succeeded or failed.
										polarionPage.showEditorBusy(false);
									}
								});
							}
						}
					});

					deleteAttachmentJob.schedule();
				}
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// we don't need anything here
	}
}
