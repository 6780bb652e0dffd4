/*
 * Repository settings page that adds a check box limiting project areas to those the user is a
 * member of, and that validates the settings against the server. The check box is built in
 * createAdditionalControls and read in applyTo, which writes it as the string property
 * "onlyFetchProjectsAsMember" before the superclass stores the rest. Validation runs RtcValidator,
 * which checks the license and then the login.
 */
package com.selvovo.internal.ibm.rtc.sdk.ui;

import com.selvovo.commons.tasks.ui.wizards.TasktopTaskRepositorySettingsPage;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcUtil;

import org.apache.commons.lang.BooleanUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.wizards.AbstractRepositorySettingsPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class RtcRepositorySettingsPage extends TasktopTaskRepositorySettingsPage {

	private Button onlyProjectsAsMember;

	public RtcRepositorySettingsPage(TaskRepository taskRepository) {
		super(Messages.RtcSdkUiRepositorySettingsPage_Settings_label,
				Messages.RtcSdkUiRepositorySettingsPage_Enter_connection_details, taskRepository);
		// The character-encoding field is hidden, while the advanced section is shown.
		setNeedsEncoding(false);
		setImageDescriptor(RtcSdkImages.WIZARD_BANNER);
		setNeedsAdvanced(true);
	}

	@Override
	public String getConnectorKind() {
		return "com.selvovo.ibm.rtc.sdk";
	}

	protected void createSettingControls(Composite parent) {
		super.createSettingControls(parent);

		// Re-evaluates the wizard buttons on each URL edit; getWizard() can be null, so the check
		// avoids a NullPointerException.
		serverUrlCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (getWizard() != null) {
					getWizard().getContainer().updateButtons();
				}
			}
		});
	}

	@Override
	public void applyTo(TaskRepository repository) {
		// Both properties are set before super.applyTo stores the remaining connection settings;
		// reading the check box requires createAdditionalControls to have run.
		repository.setProperty("category", "org.eclipse.mylyn.category.bugs");
		repository.setProperty("onlyFetchProjectsAsMember",
				String.valueOf(onlyProjectsAsMember.getSelection()));
		super.applyTo(repository);
	}

	protected AbstractRepositorySettingsPage.Validator getValidator(final TaskRepository repository) {
		return new RtcValidator(repository);
	}

	class RtcValidator extends AbstractRepositorySettingsPage.Validator {

		private final TaskRepository repositoryToValidate;

		public RtcValidator(TaskRepository repository) {
			// The superclass's Validator is an inner class, so the enclosing page instance is
			// passed explicitly as its outer instance.
			RtcRepositorySettingsPage.this.super();
			repositoryToValidate = repository;
		}

		@Override
		public void run(IProgressMonitor monitor) throws CoreException {
			monitor = Policy.backgroundMonitorFor(monitor);
			monitor.beginTask(Messages.RtcSdkUiRepositorySettingsPage_verifying_server_settings, 1);
			// The license is checked before the login; a CoreException from either ends the run
			// before monitor.done() and fails validation.
			RtcUtil.checkLicense(monitor);
			RtcUtil.validateLogin(repositoryToValidate, monitor);
			monitor.done();
		}

	}

	@Override
	protected void createAdditionalControls(Composite parent) {
		onlyProjectsAsMember = new Button(parent, SWT.CHECK);
		onlyProjectsAsMember
				.setText(Messages.RtcRepositorySettingsPage_only_support_proejct_areas_user_is_member_of);
		onlyProjectsAsMember
				.setToolTipText(Messages.RtcRepositorySettingsPage_only_support_projects_as_member_tooltip);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(onlyProjectsAsMember);
		// An existing repository keeps its stored value, and BooleanUtils.toBoolean gives false
		// for a missing property, so such a repository starts unchecked while a new one starts
		// checked.
		if (getRepository() != null) {
			onlyProjectsAsMember.setSelection(BooleanUtils.toBoolean(getRepository().getProperty(
					"onlyFetchProjectsAsMember")));
		} else {
			onlyProjectsAsMember.setSelection(true);
		}
	}

	@Override
	public boolean isEnterprise() {
		return true;
	}
}
