/*
 * Adds a toolbar push button to a rich text editor that puts an image reference into the task's
 * rich description. When the button runs, it first records the caret offset and then opens the
 * attachment wizard in screenshot mode. The rest happens later, when the wizard's shell is
 * disposed after an OK result: the action refreshes the editor page and picks the attachment whose
 * id sorts last. It then splices an img tag that names that attachment into the description at the
 * recorded offset. The offset is kept in a field because the wizard callback needs it after
 * execute has returned.
 */
package com.selvovo.internal.polarion.ui.tasktop;

import com.selvovo.internal.polarion.core.PolarionTaskSchema;
import com.selvovo.org.eclipse.epf.richtext.IRichText;
import com.selvovo.org.eclipse.epf.richtext.RichTextImages;
import com.selvovo.org.eclipse.epf.richtext.RichTextResources;
import com.selvovo.org.eclipse.epf.richtext.actions.RichTextAction;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.mylyn.internal.tasks.ui.editors.EditorUtil;
import org.eclipse.mylyn.internal.tasks.ui.wizards.NewAttachmentWizardDialog;
import org.eclipse.mylyn.internal.tasks.ui.wizards.TaskAttachmentWizard;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

public class PolarionAddImageAction extends RichTextAction {

	private final AbstractTaskEditorPage taskEditorPage;

	/**
	 * Written at the start of each execute and read when a wizard closes, so a second execute
	 * before the first wizard closes replaces the offset the first one will use.
	 */
	private int selectionStart;

	public PolarionAddImageAction(IRichText richText, AbstractTaskEditorPage taskFormPage) {
		super(richText, IAction.AS_PUSH_BUTTON);
		setImageDescriptor(RichTextImages.IMG_DESC_ADD_IMAGE);
		setDisabledImageDescriptor(RichTextImages.DISABLED_IMG_DESC_ADD_IMAGE);
		setToolTipText(RichTextResources.addImageAction_toolTipText);
		this.taskEditorPage = taskFormPage;
	}

	@Override
	public void execute(final IRichText richText) {
		selectionStart = richText.getSelected().getOffsetStart();
		final NewAttachmentWizardDialog wizard = EditorUtil.openNewAttachmentWizard(taskEditorPage,
				TaskAttachmentWizard.Mode.SCREENSHOT, null);
		// The dispose listener runs when the dialog closes, whether the user confirmed or
		// cancelled, so the return code check limits insertion to OK.
		wizard.getShell().addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (wizard.getReturnCode() == TitleAreaDialog.OK) {
					insertLastAttachment(richText);
				}
			}

		});
	}

	public boolean disableInSourceMode() {
		return false;
	}

	private void insertLastAttachment(IRichText richText) {
		// The page is refreshed before the attachment attributes are read, so the list reflects
		// the page's state after the wizard finished.
		taskEditorPage.refresh();
		final TaskData taskData = taskEditorPage.getModel().getTaskData();
		List<TaskAttribute> attachments = taskData.getAttributeMapper().getAttributesByType(taskData,
				TaskAttribute.TYPE_ATTACHMENT);
		// Ids end in the attachment's number, so a shorter id sorts first, e.g. "-9" before "-10".
		Collections.sort(attachments, new Comparator<TaskAttribute>() {
			public int compare(TaskAttribute o1, TaskAttribute o2) {
				int byLength = o1.getId().length() - o2.getId().length();
				// Ids of equal length fall back to plain text order, e.g. "-10" before "-11".
				return byLength != 0 ? byLength : o1.getId().compareTo(o2.getId());
			}
		});

		// After sorting, the last element is the newest by this order, e.g. ids ending "-9" and
		// "-10" give "-10"; with no attachment attributes, get(-1) throws
		// IndexOutOfBoundsException.
		TaskAttribute lastAttachment = attachments.get(attachments.size() - 1);
		final TaskAttachmentMapper image = TaskAttachmentMapper.createFrom(lastAttachment);
		String html = "<img src=\"workitemimg:" + image.getAttachmentId() + "\" />";
		TaskAttribute descriptionAttribute = taskData.getRoot().getAttribute(
				PolarionTaskSchema.RICH_DESCRIPTION.getKey());

		StringBuffer buffer = new StringBuffer(descriptionAttribute.getValue());
		// selectionStart is an offset into the stored description text; StringBuffer.insert throws
		// if it exceeds the text length.
		buffer.insert(selectionStart, html);
		descriptionAttribute.setValue(buffer.toString());
		// attributeChanged reports the new value to the task data model, and the refresh that
		// follows redisplays the page with it.
		taskEditorPage.getModel().attributeChanged(descriptionAttribute);
		taskEditorPage.refresh();
	}
}
