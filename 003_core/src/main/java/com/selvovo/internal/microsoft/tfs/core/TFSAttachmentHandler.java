/*
 * Moves attachments between Mylyn tasks and TFS work items. Both directions first fetch the work
 * item through the client that the plugin's registered connector keeps for the repository. A
 * download writes the attachment to a temporary file and returns a stream over that file. An
 * upload stages the source bytes in a fresh temporary directory, adds them with the description,
 * optionally writes a history comment, and saves the work item. Failures are wrapped in a
 * CoreException whose RepositoryStatus code tells network, I/O and other errors apart.
 */
package com.selvovo.internal.microsoft.tfs.core;

import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.clients.workitem.files.Attachment;
import com.microsoft.tfs.core.clients.workitem.files.AttachmentFactory;
import com.microsoft.tfs.core.clients.workitem.files.DownloadException;
import com.microsoft.tfs.util.temp.TempStorageService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentHandler;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.osgi.util.NLS;

public class TFSAttachmentHandler extends AbstractTaskAttachmentHandler {

	/**
	 * No check is made against the repository or the task, so content retrieval is offered for
	 * every task.
	 */
	@Override
	public boolean canGetContent(TaskRepository repository, ITask task) {
		return true;
	}

	@Override
	public boolean canPostContent(TaskRepository repository, ITask task) {
		return true;
	}

	@Override
	public InputStream getContent(TaskRepository repository, ITask task, TaskAttribute attachmentAttribute,
			IProgressMonitor progress) throws CoreException {
		// Policy.monitorFor substitutes a null monitor when progress is null, so the monitor calls
		// below need no null checks.
		IProgressMonitor monitor = Policy.monitorFor(progress);
		monitor.beginTask(Messages.TFSAttachmentHandler_download_attachment, 3);
		WorkItem workItem = getWorkItem(repository, task, monitor);
		TaskAttachmentMapper taskAttachment = TaskAttachmentMapper.createFrom(attachmentAttribute);
		// NumberUtils.toInt yields -1 when the mapped id is null or not numeric. For example "42"
		// becomes 42 and "abc" becomes -1, and that value is what the lookup below receives.
		int attachmentId = NumberUtils.toInt(taskAttachment.getAttachmentId(), -1);

		try {
			// The whole attachment is downloaded to local disk before any stream is returned, so
			// the caller reads from the temporary file, not from the server.
			Attachment attachment = workItem.getAttachments().getAttachmentByFileID(attachmentId);
			File tempFile = TempStorageService.getInstance().createTempFile();
			attachment.downloadTo(tempFile);
			monitor.done();
			return new FileInputStream(tempFile);
		} catch (DownloadException e) {
			throw new CoreException(new RepositoryStatus(repository, IStatus.ERROR,
					TFSCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_NETWORK, NLS.bind(
							Messages.TFSAttachmentHandler_error_downloading_attachment, String.valueOf(attachmentId),
							task.getTaskId()), e));
		} catch (IOException e) {
			throw new CoreException(new RepositoryStatus(repository, IStatus.ERROR,
					TFSCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_IO, NLS.bind(
							Messages.TFSAttachmentHandler_error_downloading_attachment, String.valueOf(attachmentId),
							task.getTaskId()), e));
		} catch (Exception e) {
			throw new CoreException(new RepositoryStatus(repository, IStatus.ERROR,
					TFSCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_REPOSITORY, NLS.bind(
							Messages.TFSAttachmentHandler_error_downloading_attachment, String.valueOf(attachmentId),
							task.getTaskId()), e));
		}

	}

	/**
	 * The work item is reached through TFSCorePlugin's static connector, so it depends on a
	 * TFSRepositoryConnector having been constructed, since that constructor is what registers it.
	 */
	private WorkItem getWorkItem(TaskRepository repository, ITask task, IProgressMonitor monitor) throws CoreException {
		return TFSCorePlugin.getRepositoryConnector().getClient(repository).getWorkItem(repository, task, monitor);
	}

	@Override
	public void postContent(TaskRepository repository, ITask task, AbstractTaskAttachmentSource source, String comment,
			TaskAttribute attachmentAttribute, IProgressMonitor progress) throws CoreException {
		IProgressMonitor monitor = Policy.monitorFor(progress);
		// Authentication is checked before the work item is fetched, so an unauthenticated user
		// fails before any temporary files are created.
		monitor.beginTask(Messages.TFSAttachmentHandler_uploading_attachment, 6);
		TFSUtil.checkAuthenticated(monitor);

		WorkItem workItem = getWorkItem(repository, task, monitor);

		FileOutputStream out = null;
		InputStream in = null;
		File tempDirectory = null;
		// The description falls back to an empty string when there is no attachment attribute or
		// it has no description child.
		String description = (attachmentAttribute != null && attachmentAttribute.getAttribute(TaskAttribute.ATTACHMENT_DESCRIPTION) != null) ? attachmentAttribute.getAttribute(
				TaskAttribute.ATTACHMENT_DESCRIPTION).getValue() : "";
		try {
			tempDirectory = TempStorageService.getInstance().createTempDirectory();
			// Because each upload gets its own directory, the staged file can keep the source's
			// own name, and that name is what the attachment is created from.
			File tempFile = new File(tempDirectory, source.getName());
			out = new FileOutputStream(tempFile);
			in = source.createInputStream(monitor);
			// The source is copied to disk in full before the attachment is built from the file.
			IOUtils.copy(in, out);
			monitor.worked(1);

			Attachment attachment = AttachmentFactory.newAttachment(tempFile, description);

			// add
			workItem.getAttachments().add(attachment);

			// comment?
			if (comment != null && StringUtils.isNotBlank(comment)) {
				// set comment
				if (workItem.getFields() != null) {
					// A null or blank comment is skipped. Otherwise the comment goes into
					// System.History only when the work item has fields and that field exists, and
					// it is silently dropped when either is missing.
					if (workItem.getFields().getField("System.History") != null) {
						workItem.getFields().getField("System.History").setValue(comment);
					}
				}
			}

			// save
			workItem.save();

			monitor.worked(1);
			monitor.done();

		} catch (IOException e) {
			throw new CoreException(new RepositoryStatus(repository, IStatus.ERROR,
					TFSCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_IO, NLS.bind(
							Messages.TFSAttachmentHandler_error_uploading, task.getTaskId()), e));
		} catch (Exception e) {
			throw new CoreException(new RepositoryStatus(IStatus.ERROR,
					TFSCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_REPOSITORY, NLS.bind(
							Messages.TFSAttachmentHandler_error_uploading, task.getTaskId()), e));
		} finally {
			// Both streams are closed whether the copy succeeded or not. closeQuietly accepts
			// null, which covers a failure before either stream was opened. The staged file and
			// its directory are removed after that, once save() has returned or failed.
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
			// tempDirectory is still null when createTempDirectory itself failed, so there is
			// nothing to clean up in that case.
			if (tempDirectory != null) {
				TempStorageService.getInstance().cleanUpItem(tempDirectory);
			}
		}
	}

}
