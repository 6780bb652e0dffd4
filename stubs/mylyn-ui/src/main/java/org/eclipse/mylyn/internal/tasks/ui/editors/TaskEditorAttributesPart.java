/*
 * Stand-in of Mylyn's stock attribute sections (org.eclipse.mylyn.internal.tasks.ui.editors): summary,
 * attributes, description, new comment and people, each a section of attribute editors.
 */
package org.eclipse.mylyn.internal.tasks.ui.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A section showing one attribute (by id, without a label) or all root attributes of a kind (with labels)
 * through the page's attribute editor factory.
 */
public class TaskEditorAttributesPart extends AbstractTaskEditorPart {

	private final String attributeId;

	private final String kind;

	public TaskEditorAttributesPart(String name, String attributeId, String kind) {
		this.attributeId = attributeId;
		this.kind = kind;
		setPartName(name);
	}

	private List<TaskAttribute> getAttributes() {
		List<TaskAttribute> attributes = new ArrayList<TaskAttribute>();
		TaskAttribute root = getTaskData().getRoot();
		if (attributeId != null) {
			TaskAttribute attribute = root.getMappedAttribute(attributeId);
			if (attribute != null) {
				attributes.add(attribute);
			}
		} else {
			for (TaskAttribute attribute : root.getAttributes().values()) {
				if (kind.equals(attribute.getMetaData().getKind())) {
					attributes.add(attribute);
				}
			}
		}
		return attributes;
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		Section section = createSection(parent, toolkit, true);
		Composite composite = toolkit.createComposite(section);
		GridLayout layout = new GridLayout(attributeId != null ? 1 : 4, false);
		layout.horizontalSpacing = 10;
		composite.setLayout(layout);
		int column = 0;
		for (TaskAttribute attribute : getAttributes()) {
			AbstractAttributeEditor editor;
			try {
				editor = createAttributeEditor(attribute);
			} catch (IllegalArgumentException e) {
				continue;
			}
			boolean labelled = attributeId == null && editor.hasLabel();
			LayoutHint hint = editor.getLayoutHint();
			boolean wide = attributeId != null || (hint != null && hint.columnSpan == LayoutHint.ColumnSpan.MULTIPLE);
			boolean tall = hint != null && hint.rowSpan == LayoutHint.RowSpan.MULTIPLE;
			if (attributeId == null && (wide || tall) && column > 0) {
				// a wide or tall editor starts a new row, so that each label stays beside its own editor
				GridData rest = new GridData();
				rest.horizontalSpan = 4 - column;
				toolkit.createLabel(composite, "").setLayoutData(rest); //$NON-NLS-1$
				column = 0;
			}
			if (labelled) {
				editor.createLabelControl(composite, toolkit);
			}
			editor.createControl(composite, toolkit);
			GridData data = new GridData(SWT.FILL, tall ? SWT.FILL : SWT.CENTER, true, false);
			data.horizontalSpan = attributeId != null ? 1 : (wide ? (labelled ? 3 : 4) : (labelled ? 1 : 2));
			data.widthHint = 150;
			if (tall) {
				data.heightHint = 80;
			}
			editor.getControl().setLayoutData(data);
			column = (column + (labelled ? 1 : 0) + data.horizontalSpan) % 4;
			getTaskEditorPage().getAttributeEditorToolkit().adapt(editor);
		}
		toolkit.paintBordersFor(composite);
		section.setClient(composite);
		setSection(toolkit, section);
	}

}
