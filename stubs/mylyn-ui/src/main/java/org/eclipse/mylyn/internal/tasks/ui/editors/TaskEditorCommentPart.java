/*
 * Stand-in of Mylyn's TaskEditorCommentPart (org.eclipse.mylyn.internal.tasks.ui.editors): the task's comments.
 */
package org.eclipse.mylyn.internal.tasks.ui.editors;

import java.text.DateFormat;
import java.util.List;

import org.eclipse.mylyn.tasks.core.IRepositoryPerson;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Shows each comment with its number, author and date.
 */
public class TaskEditorCommentPart extends AbstractTaskEditorPart {

	public TaskEditorCommentPart() {
		setPartName("Comments"); //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		List<TaskAttribute> comments = getTaskData().getAttributeMapper().getAttributesByType(getTaskData(),
				TaskAttribute.TYPE_COMMENT);
		Section section = createSection(parent, toolkit, !comments.isEmpty());
		section.setText(getPartName() + " (" + comments.size() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		Composite composite = toolkit.createComposite(section);
		composite.setLayout(EditorUtil.createSectionClientLayout());
		for (TaskAttribute attribute : comments) {
			TaskCommentMapper comment = TaskCommentMapper.createFrom(attribute);
			IRepositoryPerson author = comment.getAuthor();
			StringBuilder header = new StringBuilder();
			header.append('#').append(comment.getNumber() != null ? comment.getNumber() : "?"); //$NON-NLS-1$
			if (author != null) {
				header.append(' ').append(author.getName() != null ? author.getName() : author.getPersonId());
			}
			if (comment.getCreationDate() != null) {
				header.append(", ").append(DateFormat.getDateTimeInstance().format(comment.getCreationDate())); //$NON-NLS-1$
			}
			toolkit.createLabel(composite, header.toString()).setFont(
					org.eclipse.jface.resource.JFaceResources.getBannerFont());
			Text text = toolkit.createText(composite, comment.getText(), SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
			GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
			data.widthHint = 300;
			text.setLayoutData(data);
		}
		section.setClient(composite);
		setSection(toolkit, section);
	}

}
