/*
 * Builds one collapsible task editor section holding an attribute editor for each root attribute
 * of a single kind, laid out in a four-column grid where a labelled editor takes a label column
 * and a control column, so two such editors share a row. Subclasses give only the section title
 * and the attribute kind.
 */
package com.selvovo.internal.polarion.ui.editor;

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
 * A section titled {@link #getLabel()} with a labelled attribute editor for every root attribute whose kind
 * is {@link #getAttributeKind()}.
 */
public abstract class AbstractTaskAttributePart extends AbstractTaskEditorPart {

	public AbstractTaskAttributePart() {
		// getLabel runs from this constructor, before a subclass's own fields are initialized, so
		// an override must not depend on them.
		setPartName(getLabel());
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		Section section = createSection(parent, toolkit, true);
		Composite composite = toolkit.createComposite(section);
		GridLayout layout = new GridLayout(4, false);
		layout.horizontalSpacing = 10;
		composite.setLayout(layout);
		for (TaskAttribute attribute : getTaskData().getRoot().getAttributes().values()) {
			if (!getAttributeKind().equals(attribute.getMetaData().getKind())) {
				continue;
			}
			AbstractAttributeEditor editor = createAttributeEditor(attribute);
			if (editor.hasLabel()) {
				editor.createLabelControl(composite, toolkit);
			}
			editor.createControl(composite, toolkit);
			LayoutHint hint = editor.getLayoutHint();
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			// A multi-column editor fills the rest of the row: three columns after its label, or
			// all four without one.
			if (hint != null && hint.columnSpan == LayoutHint.ColumnSpan.MULTIPLE) {
				data.horizontalSpan = editor.hasLabel() ? 3 : 4;
			} else if (!editor.hasLabel()) {
				// An unlabelled single-column editor takes two columns so it still lines up with
				// the label-plus-control pairs.
				data.horizontalSpan = 2;
			}
			editor.getControl().setLayoutData(data);
			// Adapting hooks the editor into the page's attribute editor toolkit; each editor is
			// adapted after its control exists.
			getTaskEditorPage().getAttributeEditorToolkit().adapt(editor);
		}
		// Borders are painted and the client set only after all editors are added.
		toolkit.paintBordersFor(composite);
		section.setClient(composite);
		setSection(toolkit, section);
	}

	/**
	 * Returns the title of the section.
	 */
	protected abstract String getLabel();

	/**
	 * Returns the kind of the root attributes the section shows.
	 */
	protected abstract String getAttributeKind();

}
