/*
 * Stand-in of Mylyn's NewAttachmentWizardDialog (org.eclipse.mylyn.internal.tasks.ui.wizards).
 */
package org.eclipse.mylyn.internal.tasks.ui.wizards;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog of the attachment wizard; modeless unless asked otherwise.
 */
public class NewAttachmentWizardDialog extends WizardDialog {

	public NewAttachmentWizardDialog(Shell parentShell, TaskAttachmentWizard wizard, boolean modal) {
		super(parentShell, wizard);
		setShellStyle(SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.TITLE | SWT.BORDER
				| (modal ? SWT.APPLICATION_MODAL : SWT.MODELESS));
	}

}
