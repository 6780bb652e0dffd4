/*
 * Lets Mylyn read and upload RTC work item attachments through the repository client. Both
 * directions first get the connector's client for the task repository and make sure it is logged
 * in before touching the team repository. Reading turns the attachment id in the Mylyn attachment
 * attribute into an item handle, fetches the attachment item and returns its content stream.
 * Posting opens the source stream, then runs a work item operation that stores the content as a
 * new attachment in the work item's project area and links it to the work item. The source stream
 * and the monitor are closed afterwards.
 */
package com.selvovo.internal.ibm.rtc.sdk.core;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.client.IContentManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.WorkItemOperation;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.commons.core.CoreUtil;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentHandler;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

public class RtcAttachmentHandler extends AbstractTaskAttachmentHandler {
    /**
     * Passed as the content encoding of every posted attachment, whatever the source's actual
     * encoding is.
     */
    private static final String DEFAULT_CHARACTER_ENCODING = "iso-8859-1";

    @Override
    public boolean canGetContent(TaskRepository repository, ITask task) {
        // Reported as always possible. Whether a fetch works is only known once getContent
        // contacts the server.
        return true;
    }

    @Override
    public boolean canPostContent(TaskRepository repository, ITask task) {
        return true;
    }

    @Override
    public InputStream getContent(TaskRepository repository, ITask task, TaskAttribute attachmentAttribute,
            IProgressMonitor monitor) throws CoreException {
        try {
            RtcClient client = RtcCorePlugin.getConnector().getClient(repository);
            client.ensureLoggedIn(monitor);
            ITeamRepository teamRepository = client.getTeamRepository();

            TaskAttachmentMapper mapper = TaskAttachmentMapper.createFrom(attachmentAttribute);
            // The attachment id is expected to be the attachment item's UUID string, which is
            // parsed into the handle below.
            String attachmentUuid = mapper.getAttachmentId();
            // FIXME extract into IRtcCoreConstants
            IItemHandle handle = IAttachment.ITEM_TYPE.createItemHandle(teamRepository, UUID.valueOf(attachmentUuid),
                    null);
            // FIXME reduce profile
            IAttachment srcAttachment = (IAttachment) (teamRepository.itemManager().fetchCompleteItem(handle,
                    1, monitor));

            IContentManager cm = teamRepository.contentManager();
            // The stream is returned open; the caller owns it and must close it.
            return cm.retrieveContentStream(srcAttachment.getContent(), monitor);
        } catch (TeamRepositoryException e) {
            // Repository failures during login, fetch or stream retrieval are wrapped into a
            // CoreException carrying a user-facing message.
            throw RtcUtil.asCoreException(Messages.RtcSdkAttachmentHandler_Attachment_not_retrieved, e);
        }
    }

    @Override
    public void postContent(TaskRepository repository, ITask task, AbstractTaskAttachmentSource source,
            String comment, TaskAttribute attachmentAttribute, IProgressMonitor monitor) throws CoreException {
        // Policy.monitorFor substitutes a no-op monitor for null, so the calls below need no null
        // check.
        monitor = Policy.monitorFor(monitor);
        // Three units in total: logging in, opening the source stream and running the work item
        // operation.
        monitor.beginTask(Messages.RtcSdkAttachmentHandler_Submitting_attachment, 3);

        RtcClient client = RtcCorePlugin.getConnector().getClient(repository);
        client.ensureLoggedIn(Policy.subMonitorFor(monitor, 1));
        ITeamRepository teamRepository = client.getTeamRepository();
        // The task id holds the encoded work item UUID. Decoding restores the plain UUID string
        // before the handle is built.
        String itemUuid = CoreUtil.decode(task.getTaskId());
        IWorkItemHandle handle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(teamRepository,
                UUID.valueOf(itemUuid), null);
        // Opened before the operation so the anonymous execute method can capture and read it. It
        // is final for that capture.
        final InputStream inStream = source.createInputStream(Policy.subMonitorFor(monitor, 1));
        // FULL_PROFILE loads the whole work item into the working copy that execute receives.
        WorkItemOperation workItemOperation = new WorkItemOperation(
                Messages.RtcSdkAttachmentHandler_Adding_attachment_WorkItem, IWorkItem.FULL_PROFILE) {

            @Override
            protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor)
                    throws TeamRepositoryException {
                ITeamRepository teamRepository = workingCopy.getTeamRepository();
                IWorkItemClient workItemClient = (IWorkItemClient) teamRepository
                        .getClientLibrary(IWorkItemClient.class);
                // These are:
                // IProjectAreaHandle projectArea
                // String fileName
                // String description
                // String content_type
                // String content_encoding
                // InputStream content
                IAttachment attachment = workItemClient.createAttachment(workingCopy.getWorkItem().getProjectArea(),
                        source.getName(), source.getDescription(), source.getContentType(),
                        DEFAULT_CHARACTER_ENCODING, inStream, Policy.subMonitorFor(monitor, 1));
                // A reference to the new attachment item, labelled with the source file name, is
                // what ties the attachment to the work item.
                IReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(attachment, source.getName());

                workingCopy.getReferences().add(WorkItemEndPoints.ATTACHMENT, reference);
            }
        };
        try {
            // Running the operation on the handle gives execute a working copy of that work item.
            // Its repository exceptions are turned into a CoreException below.
            workItemOperation.run(handle, Policy.subMonitorFor(monitor, 1));
        } catch (TeamRepositoryException e) {
            throw RtcUtil.asCoreException(Messages.RtcSdkAttachmentHandler_Error_posting_attachment, e);
        } finally {
            // Runs on success and failure so the source stream and the monitor are always closed.
            try {
                inStream.close();
            } catch (IOException e) {
                // the attachment was posted or has failed already
            }
            monitor.done();
        }
    }
}
