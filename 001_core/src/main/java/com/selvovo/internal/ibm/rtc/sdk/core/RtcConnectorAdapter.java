/*
 * Describes the RTC connector's capabilities to shared task tooling: project areas serve as
 * projects, comments and attachments use fixed settings, and external links are supported. Project
 * names are read from the repository configuration that the RtcClient loads, and a task's project
 * is resolved through the attribute mapper's options for its project area attribute.
 */
package com.selvovo.internal.ibm.rtc.sdk.core;

import com.ibm.team.repository.common.UUID;
import com.selvovo.commons.tasks.core.AttachmentSupport;
import com.selvovo.commons.tasks.core.AttachmentSupportAttribute;
import com.selvovo.commons.tasks.core.CommentSupport;
import com.selvovo.commons.tasks.core.ExternalLinkMapper;
import com.selvovo.commons.tasks.core.RepositoryConnectorAdapter;
import com.selvovo.commons.tasks.core.util.MediaTypeUtil;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkRepositoryConfiguration;
import com.selvovo.internal.ibm.rtc.sdk.core.markup.RtcHtmlMarkupLanguage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class RtcConnectorAdapter extends RepositoryConnectorAdapter {

	/**
	 * Comment support is enabled with the media type of the RTC HTML markup language, and one
	 * instance is shared by every task.
	 */
	private static final CommentSupport COMMENT_SUPPORT = new CommentSupport(true,
			MediaTypeUtil.forMarkupLanguage(new RtcHtmlMarkupLanguage()));

	/**
	 * File name and size are enabled as identifiers, description is enabled and title disabled;
	 * the same settings apply to every task.
	 */
	private static final AttachmentSupport ATTACHMENT_SUPPORT = new AttachmentSupport.Builder().setEnabled()
			.setFileName(AttachmentSupportAttribute.ENABLED_IDENTIFIER).setDescription(AttachmentSupportAttribute.ENABLED)
			.setFileSize(AttachmentSupportAttribute.ENABLED_IDENTIFIER).setTitle(AttachmentSupportAttribute.DISABLED)
			.build();

	public RtcConnectorAdapter(RtcConnector connector) {
		super(connector);
	}

	@Override
	public boolean hasProjects() {
		return true;
	}

	@Override
	public RtcConnector getConnector() {
		return (RtcConnector) super.getConnector();
	}

	@Override
	public Map<String, String> getProjects(TaskRepository taskRepository, IProgressMonitor monitor)
			throws CoreException {
		RtcClient client = getConnector().getClientManager().getClient(taskRepository);

		// Loads the configuration if needed, so getRepositoryConfiguration below has data to read.
		client.ensureConfiguration(monitor);
		RtcSdkRepositoryConfiguration config = client.getRepositoryConfiguration();
		Map<String, String> projectAreas = new HashMap<String, String>();

		Set<UUID> projectAreaIds = config.getProjectAreas();
		for (UUID projectAreaId : projectAreaIds) {
			String projectAreaName = config.getProjectAreaName(projectAreaId);

			// Names serve as both key and value, so project areas sharing a name collapse into one
			// entry.
			projectAreas.put(projectAreaName, projectAreaName);
		}
		return projectAreas;
	}

	@Override
	public String getProject(TaskData taskData) throws CoreException {
		TaskAttribute projectAreaAttribute = RtcCoreAttributes.PROJECT_AREA.getAttribute(taskData);
		if (projectAreaAttribute == null) {
			return null;
		}
		// The stored value is looked up in the options the attribute mapper supplies for the
		// attribute; a value with no matching option yields null.
		Map<String, String> projectAreaNameByUuid = projectAreaAttribute.getTaskData().getAttributeMapper()
				.getOptions(projectAreaAttribute);
		return projectAreaNameByUuid.get(projectAreaAttribute.getValue());
	}

	@Override
	public boolean supportsCommentsOnTaskCreation() {
		return true;
	}

	@Override
	public boolean supportsServerRename() {
		return true;
	}

	@Override
	public CommentSupport getCommentSupport(TaskData taskData) {
		return COMMENT_SUPPORT;
	}

	@Override
	public AttachmentSupport getAttachmentSupport(TaskData taskData) {
		return ATTACHMENT_SUPPORT;
	}

	@Override
	public boolean supportsExternalLinkMapper() {
		return true;
	}

	@Override
	@NonNull
	public ExternalLinkMapper createExternalLinkMapper(@NonNull TaskAttribute attribute) {
		// Each call returns a new mapper bound to the given attribute.
		return new ExternalLinkMapper(attribute);
	}
}
