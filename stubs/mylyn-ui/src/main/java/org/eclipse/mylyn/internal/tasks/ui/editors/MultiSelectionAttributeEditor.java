/*
 * Stand-in of Mylyn's MultiSelectionAttributeEditor (org.eclipse.mylyn.internal.tasks.ui.editors).
 */
package org.eclipse.mylyn.internal.tasks.ui.editors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Picks any number of the attribute's options with check boxes; the keys of the checked options are stored.
 */
public class MultiSelectionAttributeEditor extends AbstractAttributeEditor {

	private Table table;

	public MultiSelectionAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
		setLayoutHint(new LayoutHint(LayoutHint.RowSpan.MULTIPLE, LayoutHint.ColumnSpan.SINGLE));
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		table = toolkit.createTable(parent, SWT.CHECK | SWT.V_SCROLL | SWT.FLAT);
		table.setEnabled(!isReadOnly());
		table.addListener(SWT.Selection, e -> {
			if (e.detail == SWT.CHECK) {
				List<String> values = new ArrayList<String>();
				for (TableItem item : table.getItems()) {
					if (item.getChecked()) {
						values.add((String) item.getData());
					}
				}
				getAttributeMapper().setValues(getTaskAttribute(), values);
				attributeChanged();
			}
		});
		setControl(table);
		refresh();
	}

	@Override
	public void refresh() {
		table.removeAll();
		List<String> values = getAttributeMapper().getValues(getTaskAttribute());
		for (Map.Entry<String, String> option : getAttributeMapper().getOptions(getTaskAttribute()).entrySet()) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(option.getValue());
			item.setData(option.getKey());
			item.setChecked(values.contains(option.getKey()));
		}
	}

}
