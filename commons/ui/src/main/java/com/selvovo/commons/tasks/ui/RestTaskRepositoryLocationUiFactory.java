/*
 * Makes web locations for task repositories that ask the user in a modal dialog when a request
 * needs credentials. requestCredentials may be called off the UI thread: it runs the dialog
 * through Display.syncExec, which blocks the caller until the dialog closes, and passes the result
 * out through a one-element array. Cancelling throws UnsupportedRequestException. OK stores the
 * entered user and password in the repository for the requested authentication type, with false as
 * the last argument to setCredentials. The dialog pre-fills the repository's user name, leaves the
 * password empty and shows the request message, or the repository URL when the message is null.
 */
package com.selvovo.commons.tasks.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.commons.net.UnsupportedRequestException;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryLocation;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.selvovo.commons.tasks.core.RestTaskRepositoryLocationFactory;

/**
 * Makes locations that ask the user for missing or rejected credentials in a dialog and keep what the user
 * enters in the repository (without saving the password).
 */
public class RestTaskRepositoryLocationUiFactory extends RestTaskRepositoryLocationFactory {

	@Override
	public AbstractWebLocation createWebLocation(TaskRepository taskRepository) {
		return new TaskRepositoryLocation(taskRepository) {
			@Override
			public void requestCredentials(AuthenticationType type, String message, IProgressMonitor monitor)
					throws UnsupportedRequestException {
				final Display display = Display.getDefault();
				// A final one-slot array is used because the runnable cannot assign a local
				// variable; the slot stays null if the user cancels.
				final AuthenticationCredentials[] result = new AuthenticationCredentials[1];
				display.syncExec(new Runnable() {
					public void run() {
						CredentialsDialog dialog = new CredentialsDialog(display.getActiveShell(), taskRepository,
								message);
						if (dialog.open() == Window.OK) {
							result[0] = dialog.credentials;
						}
					}
				});
				if (result[0] == null) {
					// Without credentials the request cannot continue, and the exception tells the
					// caller that the request was not satisfied.
					throw new UnsupportedRequestException();
				}
				taskRepository.setCredentials(type, result[0], false);
			}
		};
	}

	private static class CredentialsDialog extends Dialog {

		private final TaskRepository repository;

		private final String message;

		private Text userText;

		private Text passwordText;

		private AuthenticationCredentials credentials;

		CredentialsDialog(Shell parent, TaskRepository repository, String message) {
			super(parent);
			this.repository = repository;
			this.message = message;
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText(repository.getRepositoryLabel());
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);
			composite.setLayout(new GridLayout(2, false));
			Label messageLabel = new Label(composite, SWT.WRAP);
			messageLabel.setText(message != null ? message : repository.getRepositoryUrl());
			messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			new Label(composite, SWT.NONE).setText(Messages.RestTaskRepositoryLocationUiFactory_User);
			userText = new Text(composite, SWT.BORDER);
			userText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			if (repository.getUserName() != null) {
				userText.setText(repository.getUserName());
			}
			new Label(composite, SWT.NONE).setText(Messages.RestTaskRepositoryLocationUiFactory_Password);
			passwordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
			passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			return composite;
		}

		@Override
		protected void buttonPressed(int buttonId) {
			if (buttonId == IDialogConstants.OK_ID) {
				// Read here, before super.buttonPressed closes the dialog and disposes the text
				// widgets; Cancel leaves credentials null.
				credentials = new AuthenticationCredentials(userText.getText(), passwordText.getText());
			}
			super.buttonPressed(buttonId);
		}

	}

}
