/*
 * Stand-in of Mylyn's AbstractAttributeEditor (org.eclipse.mylyn.tasks.ui.editors): only the members the
 * connectors and the stand-in's parts use.
 */
package org.eclipse.mylyn.tasks.ui.editors;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Edits one task attribute; writes changes back to the task data and tells the model.
 */
public abstract class AbstractAttributeEditor {

	private final TaskDataModel manager;

	private final TaskAttribute taskAttribute;

	private Control control;

	private Label labelControl;

	private LayoutHint layoutHint;

	private boolean readOnly;

	public AbstractAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		this.manager = manager;
		this.taskAttribute = taskAttribute;
		this.readOnly = taskAttribute.getMetaData().isReadOnly();
	}

	public abstract void createControl(Composite parent, FormToolkit toolkit);

	public void createLabelControl(Composite composite, FormToolkit toolkit) {
		labelControl = toolkit.createLabel(composite, getLabel(), SWT.NONE);
	}

	/**
	 * Tells the model that the attribute has been changed by this editor.
	 */
	protected void attributeChanged() {
		getModel().attributeChanged(getTaskAttribute());
	}

	/**
	 * Colours the editor when its attribute has incoming changes.
	 */
	public void decorate(Color color) {
		if (getModel().hasIncomingChanges(getTaskAttribute())) {
			decorateIncoming(color);
		}
	}

	protected void decorateIncoming(Color color) {
		if (control != null && !control.isDisposed()) {
			control.setBackground(color);
		}
	}

	protected TaskAttributeMapper getAttributeMapper() {
		return getModel().getTaskData().getAttributeMapper();
	}

	public Control getControl() {
		return control;
	}

	protected void setControl(Control control) {
		this.control = control;
	}

	public String getLabel() {
		String label = getAttributeMapper().getLabel(getTaskAttribute());
		return label != null ? label.replace("&", "&&") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean hasLabel() {
		return getLabel() != null;
	}

	public LayoutHint getLayoutHint() {
		return layoutHint;
	}

	public void setLayoutHint(LayoutHint layoutHint) {
		this.layoutHint = layoutHint;
	}

	public TaskDataModel getModel() {
		return manager;
	}

	public TaskAttribute getTaskAttribute() {
		return taskAttribute;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Shows the attribute's current value again; editors that show values override it.
	 */
	public void refresh() {
	}

}
