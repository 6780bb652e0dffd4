/*
 * Drives the repository settings page of the connector UI in a wizard dialog that does not block,
 * as a user would: it fills URL, user and password, presses Validate, then Finish. Validation with
 * a wrong password still ends with the core's feature-disabled message as a WARNING. Finish then
 * stores a repository whose URL, user and properties come from the page.
 */
package com.selvovo.internal.ibm.rtc.sdk.ui;

import static com.selvovo.internal.ibm.rtc.sdk.ui.RtcUiFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.wizards.AbstractRepositorySettingsPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RtcRepositorySettingsPageTest {

	@BeforeAll
	static void setUp() throws CoreException {
		RtcUiFixture.setUp();
	}

	@Test
	void validateAnswersTheLicenceRefusalBeforeLoginAndFinishStoresTheRepository() throws Exception {
		// A null repository asks for the page used to create a new repository.
		final AbstractRepositorySettingsPage page = (AbstractRepositorySettingsPage) RtcUiFixture.connectorUi()
				.getSettingsPage(null);
		// The one-element array lets the anonymous wizard hand the stored repository back to the
		// test.
		final TaskRepository[] stored = new TaskRepository[1];
		// as Mylyn's new repository wizard: a repository of the page's URL with the page's settings
		Wizard wizard = new Wizard() {
			@Override
			public void addPages() {
				addPage(page);
			}

			@Override
			public boolean performFinish() {
				// As Mylyn's wizard does: a repository of the page's kind and URL, then the page
				// copies its settings into it.
				stored[0] = new TaskRepository(page.getConnectorKind(), page.getRepositoryUrl());
				page.performFinish(stored[0]);
				return true;
			}
		};
		wizard.setNeedsProgressMonitor(true);
		// Building the dialog opens it and dispatches events, which creates the page's controls
		// that getControl returns next.
		RtcUiFixture.Dialog dialog = new RtcUiFixture.Dialog(wizard);
		Composite control = (Composite) page.getControl();
		// find returns controls in creation order, so these indexes follow the order the page lays
		// out its fields.
		find(control, Combo.class).get(0).setText(RtcUiFixture.URL);
		List<Text> texts = find(control, Text.class);
		texts.get(1).setText("alice"); //$NON-NLS-1$
		texts.get(2).setText("wrong-pw"); //$NON-NLS-1$
		Button validate = find(control, Button.class).stream().filter(b -> b.getText().startsWith("Validate")) //$NON-NLS-1$
				.findFirst().get();
		validate.notifyListeners(SWT.Selection, null);

		// The wrong password does not change the outcome: the message is the feature-disabled
		// text, shown as a WARNING.
		assertEquals(com.selvovo.internal.ibm.rtc.sdk.core.Messages.RtcSdkIRtcCoreConstants_Feature_Disabled_MSG,
				page.getMessage());
		assertEquals(IMessageProvider.WARNING, page.getMessageType());

		assertTrue(dialog.finish());
		TaskRepository repository = stored[0];
		assertEquals(RtcUiFixture.URL, repository.getRepositoryUrl());
		assertEquals("alice", repository.getCredentials(AuthenticationType.REPOSITORY).getUserName()); //$NON-NLS-1$
		// Neither property is set by the test; both come from the page's performFinish.
		assertEquals("org.eclipse.mylyn.category.bugs", repository.getProperty("category")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("true", repository.getProperty("onlyFetchProjectsAsMember")); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
