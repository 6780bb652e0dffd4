/*
 * Stand-in of Mylyn's SingleSelectionAttributeEditor (org.eclipse.mylyn.internal.tasks.ui.editors).
 */
package org.eclipse.mylyn.internal.tasks.ui.editors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Picks one of the attribute's options; the option's key is stored, its label shown.
 */
public class SingleSelectionAttributeEditor extends AbstractAttributeEditor {

	private CCombo combo;

	private final List<String> keys = new ArrayList<String>();

	public SingleSelectionAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		combo = new CCombo(parent, SWT.FLAT | SWT.READ_ONLY);
		toolkit.adapt(combo, false, false);
		combo.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TEXT_BORDER);
		combo.addListener(SWT.Selection, e -> {
			int index = combo.getSelectionIndex();
			if (index >= 0) {
				getAttributeMapper().setValue(getTaskAttribute(), keys.get(index));
				attributeChanged();
			}
		});
		setControl(combo);
		refresh();
	}

	@Override
	public void refresh() {
		if (combo == null || combo.isDisposed()) {
			return;
		}
		combo.removeAll();
		keys.clear();
		Map<String, String> options = getAttributeMapper().getOptions(getTaskAttribute());
		String value = getAttributeMapper().getValue(getTaskAttribute());
		for (Map.Entry<String, String> option : options.entrySet()) {
			keys.add(option.getKey());
			combo.add(option.getValue());
		}
		if (value.length() > 0 && !keys.contains(value)) {
			keys.add(value);
			combo.add(value);
		}
		int index = keys.indexOf(value);
		if (index >= 0) {
			combo.select(index);
		}
		combo.setEnabled(!isReadOnly() && !getTaskAttribute().getMetaData().isReadOnly());
	}

}
