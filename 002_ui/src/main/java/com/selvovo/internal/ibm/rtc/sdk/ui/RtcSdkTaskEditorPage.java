/*
 * Task editor page for this connector's tasks, with the private section hidden and a submit
 * section and button shown. It installs an attribute editor factory that hands attributes of type
 * "long" to a DoubleAttributeEditor and leaves every other type to the default factory.
 */
package com.selvovo.internal.ibm.rtc.sdk.ui;

import org.eclipse.mylyn.internal.tasks.ui.editors.DoubleAttributeEditor;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.mylyn.tasks.ui.editors.AttributeEditorFactory;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;

/**
 * The Jazz task editor
 * 
 */
public class RtcSdkTaskEditorPage extends AbstractTaskEditorPage {


	public RtcSdkTaskEditorPage(TaskEditor editor) {
		// The kind string must match the one returned by the connector UI.
		super(editor, "com.selvovo.ibm.rtc.sdk");
		// disable private info section
		setNeedsPrivateSection(false);
		setNeedsSubmit(true);
		setNeedsSubmitButton(true);
	}

	@Override
	protected AttributeEditorFactory createAttributeEditorFactory() {
		return new AttributeEditorFactory(getModel(), getTaskRepository(), getEditorSite()) {
			@Override
			public AbstractAttributeEditor createEditor(String type, TaskAttribute taskAttribute) {
				// long values are edited as doubles
				if (type.equals("long")) {
					return new DoubleAttributeEditor(RtcSdkTaskEditorPage.this.getModel(), taskAttribute);
				}
				return super.createEditor(type, taskAttribute);
			}
		};
	}

}
