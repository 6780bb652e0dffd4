/*
 * Stand-in of Mylyn's AbstractTaskEditorPart (org.eclipse.mylyn.tasks.ui.editors): only the members the
 * connectors and the stand-in's page use.
 */
package org.eclipse.mylyn.tasks.ui.editors;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A section of a task editor page.
 */
public abstract class AbstractTaskEditorPart extends AbstractFormPart {

	private AbstractTaskEditorPage taskEditorPage;

	private String partId;

	private String partName;

	private Control control;

	private boolean expandVertically;

	public AbstractTaskEditorPart() {
	}

	public abstract void createControl(Composite parent, FormToolkit toolkit);

	public void initialize(AbstractTaskEditorPage taskEditorPage) {
		this.taskEditorPage = taskEditorPage;
	}

	protected Section createSection(Composite parent, FormToolkit toolkit, boolean expandedState) {
		int style = ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE;
		if (expandedState) {
			style |= ExpandableComposite.EXPANDED;
		}
		Section section = toolkit.createSection(parent, style);
		section.setText(getPartName());
		return section;
	}

	protected void setSection(FormToolkit toolkit, Section section) {
		setControl(section);
	}

	/**
	 * Creates the attribute editor for the attribute through the page's factory; null for a null attribute.
	 */
	protected AbstractAttributeEditor createAttributeEditor(TaskAttribute attribute) {
		if (attribute == null) {
			return null;
		}
		// An attribute whose metadata has no type gets a short-text editor in this stub; Mylyn's
		// part creates no editor for it and returns null.
		String type = attribute.getMetaData().getType() != null ? attribute.getMetaData().getType()
				: TaskAttribute.TYPE_SHORT_TEXT;
		return getTaskEditorPage().getAttributeEditorFactory().createEditor(type, attribute);
	}

	public AbstractTaskEditorPage getTaskEditorPage() {
		return taskEditorPage;
	}

	public TaskDataModel getModel() {
		return getTaskEditorPage().getModel();
	}

	public TaskData getTaskData() {
		return getModel().getTaskData();
	}

	public Control getControl() {
		return control;
	}

	protected void setControl(Control control) {
		this.control = control;
	}

	public String getPartId() {
		return partId;
	}

	public void setPartId(String partId) {
		this.partId = partId;
	}

	public String getPartName() {
		return partName;
	}

	protected void setPartName(String partName) {
		this.partName = partName;
	}

	public boolean getExpandVertically() {
		return expandVertically;
	}

	public void setExpandVertically(boolean expandVertically) {
		this.expandVertically = expandVertically;
	}

	@Override
	public void setFocus() {
		if (control instanceof Section && !((Section) control).isExpanded()) {
			((Section) control).setExpanded(true);
		}
		if (control != null && !control.isDisposed()) {
			control.setFocus();
		}
	}

}
