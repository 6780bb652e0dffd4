/*
 * Edits a planning constraint made of two child attributes, a kind ("start" or "end") and a date,
 * shown side by side as a read-only drop-down and a date picker. createControl builds both widgets
 * and fills them from the attribute mapper through getConstraintValue and getDateValue. It then
 * attaches one selection listener to both widgets, which calls updateAttributeValue to write both
 * children back only when a date is picked and the combo has text. decorateIncoming tints both
 * widgets, so it relies on createControl having run first.
 */
package com.selvovo.internal.polarion.ui.editor;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.mylyn.internal.provisional.commons.ui.DatePicker;
import org.eclipse.mylyn.internal.tasks.ui.editors.EditorUtil;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Editor for a planning constraint.
 */
public class PlanningConstraintAttributeEditor extends AbstractAttributeEditor {
	/**
	 * Both widgets stay null until createControl builds them, so updateAttributeValue and
	 * decorateIncoming only work after that call.
	 */
	private DatePicker datePicker;
	private CCombo combo;
	private final TaskAttribute dateAttribute;
	private final TaskAttribute constraintAttribute;

	/**
	 * Both child attributes are looked up once by key. A task whose data lacks either child leaves
	 * that field null, and the editor then shows no value for it and writes nothing.
	 */
	public PlanningConstraintAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
		dateAttribute = taskAttribute.getAttribute("planningConstraint.date");
		constraintAttribute = taskAttribute.getAttribute("planningConstraint.constraint");
		// Lets this editor span several rows and columns in the attributes area instead of one
		// cell.
		setLayoutHint(new LayoutHint(LayoutHint.RowSpan.MULTIPLE, LayoutHint.ColumnSpan.MULTIPLE));

	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		Composite composite = toolkit.createComposite(parent);
		// Two columns of unequal width: the combo fills the first cell and the date picker the
		// second.
		GridLayout layout = new GridLayout(2, false);
		layout.marginTop = 8;
		composite.setLayout(layout);
		combo = new CCombo(composite, SWT.FLAT | SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		combo.setVisibleItemCount(10);
		toolkit.adapt(combo, false, false);
		combo.setFont(EditorUtil.TEXT_FONT);
		combo.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TREE_BORDER);
		toolkit.paintBordersFor(composite);
		// A read-only constraint gets no drop-down items, so the user has no choice to make. Only
		// the stored value set below is shown. The container itself is flagged read-only.
		if (constraintAttribute != null && !constraintAttribute.getMetaData().isReadOnly()) {
			combo.setItems(new String[] { "start", "end" });
		}

		// A null here means the constraint child is missing, and the combo is then left empty.
		if (getConstraintValue() != null) {
			combo.setText(getConstraintValue());
		}
		datePicker = new DatePicker(composite, SWT.FLAT, "", false, SWT.NONE);
		datePicker.setFont(EditorUtil.TEXT_FONT);
		// The date shows in the default locale's medium date style.
		datePicker.setDateFormat(DateFormat.getDateInstance(DateFormat.MEDIUM));
		if (getDateValue() != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(getDateValue());
			datePicker.setDate(cal);
		}

		GridDataFactory.fillDefaults().grab(false, false).align(SWT.LEFT, SWT.CENTER).applyTo(datePicker);
		datePicker.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TREE_BORDER);
		toolkit.adapt(datePicker, false, false);

		toolkit.adapt(combo, false, false);

		// One listener serves both widgets, so a change in either one retries writing both values
		// together.
		SelectionAdapter updateListener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateAttributeValue();
			}
		};

		combo.addSelectionListener(updateListener);
		datePicker.addPickerSelectionListener(updateListener);

		setControl(composite);

	}

	public Date getDateValue() {
		return dateAttribute == null ? null : getAttributeMapper().getDateValue(dateAttribute);
	}

	public String getConstraintValue() {
		return constraintAttribute == null ? null : getAttributeMapper().getValue(constraintAttribute);
	}

	private void updateAttributeValue() {
		Calendar date = datePicker.getDate();
		// Nothing is written until both parts are chosen. For example, picking a date while the
		// combo is still empty changes no attribute, and the later combo choice writes the date
		// and the constraint in one step before notifying the model.
		if (date != null && combo.getText().length() > 0 && dateAttribute != null) {
			getAttributeMapper().setDateValue(dateAttribute, date.getTime());
			constraintAttribute.setValue(combo.getText());
			attributeChanged();
		}
	}

	/**
	 * Incoming changes are shown by giving both widgets the supplied background color.
	 */
	@Override
	protected void decorateIncoming(Color color) {
		datePicker.setBackground(color);
		combo.setBackground(color);
	}

}
