/*
 * Stand-in of Mylyn's DateAttributeEditor (org.eclipse.mylyn.internal.tasks.ui.editors).
 */
package org.eclipse.mylyn.internal.tasks.ui.editors;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.mylyn.internal.provisional.commons.ui.DatePicker;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Edits a date (and time, for date-time attributes) with a date picker.
 */
public class DateAttributeEditor extends AbstractAttributeEditor {

	private DatePicker picker;

	public DateAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		boolean includeTime = TaskAttribute.TYPE_DATETIME.equals(getTaskAttribute().getMetaData().getType());
		picker = new DatePicker(parent, SWT.FLAT, "", includeTime, 0); //$NON-NLS-1$
		picker.setEnabled(!isReadOnly());
		toolkit.adapt(picker, false, false);
		refresh();
		picker.addPickerSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Calendar date = picker.getDate();
				if (date != null) {
					getAttributeMapper().setDateValue(getTaskAttribute(), date.getTime());
				} else {
					getTaskAttribute().clearValues();
				}
				attributeChanged();
			}
		});
		setControl(picker);
	}

	@Override
	public void refresh() {
		Date value = getAttributeMapper().getDateValue(getTaskAttribute());
		Calendar date = null;
		if (value != null) {
			date = Calendar.getInstance();
			date.setTime(value);
		}
		picker.setDate(date);
	}

}
