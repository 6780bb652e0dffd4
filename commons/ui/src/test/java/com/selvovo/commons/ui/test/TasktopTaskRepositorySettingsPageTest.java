/*
 * Tests that the repository settings page warns only connectors marked enterprise. It uses a
 * minimal page subclass with a fixed connector kind, no extra controls and a validator that does
 * nothing, created in a fresh shell for each test.
 */
package com.selvovo.commons.ui.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.selvovo.commons.tasks.core.auth.AuthenticationUtil;
import com.selvovo.commons.tasks.ui.wizards.TasktopTaskRepositorySettingsPage;

class TasktopTaskRepositorySettingsPageTest {

	private final Shell shell = new Shell(Display.getDefault());

	@AfterEach
	void dispose() {
		shell.dispose();
	}

	@Test
	void enterpriseConnectorIsWarnedThatTheLicenceIsNotPurchased() {
		SettingsPage page = new SettingsPage(true);
		page.createControl(shell);

		assertEquals(IMessageProvider.WARNING, page.getMessageType());
		// The warning ends with the licence's validation state message; this expects the test run
		// not to have an authorized, purchased licence.
		assertTrue(page.getMessage().endsWith(AuthenticationUtil.getValidationStateMessage()));
	}

	@Test
	void otherConnectorsAreNotWarned() {
		SettingsPage page = new SettingsPage(false);
		page.createControl(shell);

		// Without the enterprise flag no warning is set, whatever the licence.
		assertNotEquals(IMessageProvider.WARNING, page.getMessageType());
	}

	private static class SettingsPage extends TasktopTaskRepositorySettingsPage {

		private final boolean enterprise;

		SettingsPage(boolean enterprise) {
			super("Settings", "Enter the settings", null); //$NON-NLS-1$ //$NON-NLS-2$
			this.enterprise = enterprise;
		}

		@Override
		public boolean isEnterprise() {
			return enterprise;
		}

		@Override
		public String getConnectorKind() {
			return "test.kind"; //$NON-NLS-1$
		}

		@Override
		protected void createAdditionalControls(Composite parent) {
		}

		@Override
		protected Validator getValidator(TaskRepository repository) {
			// The validator does nothing when run, so no repository is contacted.
			return new Validator() {
				@Override
				public void run(IProgressMonitor monitor) {
				}
			};
		}

	}

}
