/*
 * Stand-in of Mylyn's TaskEditorAttachmentPart (org.eclipse.mylyn.internal.tasks.ui.editors): the task's
 * attachments, with a context menu registered with the editor site so that contributed attachment actions
 * appear.
 */
package org.eclipse.mylyn.internal.tasks.ui.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.mylyn.internal.tasks.core.TaskAttachment;
import org.eclipse.mylyn.internal.tasks.ui.wizards.TaskAttachmentWizard;
import org.eclipse.mylyn.tasks.core.ITaskAttachment;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A table of the task's attachments and a button that attaches a file.
 */
public class TaskEditorAttachmentPart extends AbstractTaskEditorPart {

	public static final String ID_POPUP_MENU = "org.eclipse.mylyn.tasks.ui.editor.menu.attachments"; //$NON-NLS-1$

	private static final String[] COLUMNS = { "Name", "Description", "Type", "Size" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	public TaskEditorAttachmentPart() {
		setPartName("Attachments"); //$NON-NLS-1$
	}

	private List<ITaskAttachment> getAttachments() {
		List<ITaskAttachment> attachments = new ArrayList<ITaskAttachment>();
		for (TaskAttribute attribute : getTaskData().getAttributeMapper().getAttributesByType(getTaskData(),
				TaskAttribute.TYPE_ATTACHMENT)) {
			TaskAttachment attachment = new TaskAttachment(getModel().getTaskRepository(), getModel().getTask(),
					attribute);
			TaskAttachmentMapper.createFrom(attribute).applyTo(attachment);
			attachments.add(attachment);
		}
		return attachments;
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		List<ITaskAttachment> attachments = getAttachments();
		Section section = createSection(parent, toolkit, !attachments.isEmpty());
		section.setText(getPartName() + " (" + attachments.size() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		Composite composite = toolkit.createComposite(section);
		composite.setLayout(EditorUtil.createSectionClientLayout());
		Table table = toolkit.createTable(composite, SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		for (String column : COLUMNS) {
			TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
			tableColumn.setText(column);
			tableColumn.setWidth(140);
		}
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.heightHint = 80;
		table.setLayoutData(data);
		TableViewer viewer = new TableViewer(table);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new AttachmentLabelProvider());
		viewer.setInput(attachments);
		viewer.addSelectionChangedListener(getTaskEditorPage());

		MenuManager menuManager = new MenuManager();
		menuManager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		table.setMenu(menuManager.createContextMenu(table));
		IEditorSite site = getTaskEditorPage().getEditorSite();
		if (site != null) {
			site.registerContextMenu(ID_POPUP_MENU, menuManager, viewer, false);
		}

		if (!getTaskData().isNew()) {
			Button attach = toolkit.createButton(composite, "Attach File...", SWT.PUSH); //$NON-NLS-1$
			attach.addListener(SWT.Selection, e -> EditorUtil.openNewAttachmentWizard(getTaskEditorPage(),
					TaskAttachmentWizard.Mode.DEFAULT, null));
		}
		section.setClient(composite);
		setSection(toolkit, section);
	}

	private static class AttachmentLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			ITaskAttachment attachment = (ITaskAttachment) element;
			switch (columnIndex) {
			case 0:
				return attachment.getFileName();
			case 1:
				return attachment.getDescription();
			case 2:
				return attachment.getContentType();
			default:
				// This stub shows sizes as plain byte counts, whereas Mylyn's attachment table
				// formats them into readable units.
				return attachment.getLength() >= 0 ? String.valueOf(attachment.getLength()) : ""; //$NON-NLS-1$
			}
		}

	}

}
