package com.selvovo.internal.polarion.ui.tasktop;

import org.eclipse.mylyn.internal.tasks.ui.editors.SingleSelectionAttributeEditor;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelEvent;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A single selection editor that shows its attribute's options and read-only flag again whenever the
 * model reports a change of that attribute, e.g. when the page makes the resolution editable.
 */
public class DynamicSingleSelectionAttributeEditor extends SingleSelectionAttributeEditor {

	private final TaskDataModelListener listener = new TaskDataModelListener() {
		@Override
		public void attributeChanged(TaskDataModelEvent event) {
			if (event.getTaskAttribute() == getTaskAttribute()) {
				setReadOnly(getTaskAttribute().getMetaData().isReadOnly());
				refresh();
			}
		}
	};

	public DynamicSingleSelectionAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		super.createControl(parent, toolkit);
		getModel().addModelListener(listener);
		getControl().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				getModel().removeModelListener(listener);
			}
		});
	}

}
