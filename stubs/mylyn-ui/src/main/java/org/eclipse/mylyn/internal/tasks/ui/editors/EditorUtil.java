/*
 * Stand-in of Mylyn's EditorUtil (org.eclipse.mylyn.internal.tasks.ui.editors): only the members the
 * connectors use.
 */
package org.eclipse.mylyn.internal.tasks.ui.editors;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.mylyn.internal.tasks.ui.wizards.NewAttachmentWizardDialog;
import org.eclipse.mylyn.internal.tasks.ui.wizards.TaskAttachmentWizard;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentSource;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridLayout;

/**
 * Task editor helpers.
 */
public final class EditorUtil {

	public static final Font TEXT_FONT = JFaceResources.getDefaultFont();

	private EditorUtil() {
	}

	/**
	 * Returns the layout of a section's client area.
	 */
	public static GridLayout createSectionClientLayout() {
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginTop = 5;
		layout.marginBottom = 5;
		return layout;
	}

	/**
	 * Opens the attachment wizard for the page's task without blocking; when it finishes with OK the editor's
	 * pages are read again.
	 */
	public static NewAttachmentWizardDialog openNewAttachmentWizard(final AbstractTaskEditorPage page,
			TaskAttachmentWizard.Mode mode, AbstractTaskAttachmentSource source) {
		TaskAttachmentWizard wizard = new TaskAttachmentWizard(page.getTaskRepository(), page.getTask(), source);
		wizard.setMode(mode);
		final NewAttachmentWizardDialog dialog = new NewAttachmentWizardDialog(page.getSite().getShell(), wizard,
				false);
		dialog.setBlockOnOpen(false);
		dialog.create();
		dialog.getShell().addDisposeListener(e -> {
			if (dialog.getReturnCode() == Window.OK) {
				page.getTaskEditor().refreshPages();
			}
		});
		dialog.open();
		return dialog;
	}

}
