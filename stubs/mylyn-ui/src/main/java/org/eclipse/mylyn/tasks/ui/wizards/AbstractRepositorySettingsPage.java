/*
 * Stand-in of Mylyn's AbstractRepositorySettingsPage (org.eclipse.mylyn.tasks.ui.wizards): only the members
 * the connectors call, override or read, each doing what they need.
 */
package org.eclipse.mylyn.tasks.ui.wizards;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.internal.tasks.ui.wizards.Messages;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * Settings page of a task repository: server URL, label, user and password, the connector's own controls,
 * an optional advanced section and a button that validates the settings with the connector's validator.
 */
public abstract class AbstractRepositorySettingsPage extends WizardPage implements ITaskRepositoryPage {

	protected static final String INVALID_REPOSITORY_URL = Messages.AbstractRepositorySettingsPage_Repository_url_is_invalid;

	protected static final String INVALID_LOGIN = Messages.AbstractRepositorySettingsPage_Unable_to_authenticate_with_repository;

	protected Combo serverUrlCombo;

	protected Text repositoryLabelEditor;

	protected Text repositoryUserNameEditor;

	protected Text repositoryPasswordEditor;

	protected Button savePasswordButton;

	private Combo encodingCombo;

	private final TaskRepository repository;

	private String completionMessage;

	private boolean needsAdvanced = true;

	private boolean needsEncoding = true;

	/**
	 * Checks the settings against the repository; reports its result through {@link #setStatus(IStatus)}.
	 */
	public abstract class Validator {

		private IStatus status;

		public Validator() {
		}

		public abstract void run(IProgressMonitor monitor) throws CoreException;

		public IStatus getStatus() {
			return status;
		}

		public void setStatus(IStatus status) {
			this.status = status;
		}

	}

	public AbstractRepositorySettingsPage(String title, String description, TaskRepository taskRepository) {
		super(title);
		this.repository = taskRepository;
		setTitle(title);
		setDescription(description);
	}

	public abstract String getConnectorKind();

	protected abstract void createAdditionalControls(Composite parent);

	protected abstract Validator getValidator(TaskRepository repository);

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		createSettingControls(composite);
		Button validateButton = new Button(composite, SWT.PUSH);
		validateButton.setText(Messages.AbstractRepositorySettingsPage_Validate_Settings);
		validateButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 3, 1));
		validateButton.addListener(SWT.Selection, e -> validateSettings());
		setControl(composite);
		setPageComplete(isPageComplete());
	}

	/**
	 * Creates the server, label, user and password fields, then the connector's controls and the advanced
	 * section.
	 */
	protected void createSettingControls(Composite parent) {
		newLabel(parent, Messages.AbstractRepositorySettingsPage_Server);
		serverUrlCombo = new Combo(parent, SWT.DROP_DOWN);
		serverUrlCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		newLabel(parent, Messages.AbstractRepositorySettingsPage_Label);
		repositoryLabelEditor = newText(parent, SWT.BORDER);
		newLabel(parent, Messages.AbstractRepositorySettingsPage_User_ID);
		repositoryUserNameEditor = newText(parent, SWT.BORDER);
		newLabel(parent, Messages.AbstractRepositorySettingsPage_Password);
		repositoryPasswordEditor = new Text(parent, SWT.BORDER | SWT.PASSWORD);
		repositoryPasswordEditor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		savePasswordButton = new Button(parent, SWT.CHECK);
		savePasswordButton.setText(Messages.AbstractRepositorySettingsPage_Save_Password);
		if (repository != null) {
			serverUrlCombo.setText(repository.getRepositoryUrl());
			repositoryLabelEditor.setText(nonNull(repository.getRepositoryLabel()));
			AuthenticationCredentials credentials = repository.getCredentials(AuthenticationType.REPOSITORY);
			if (credentials != null) {
				repositoryUserNameEditor.setText(credentials.getUserName());
				repositoryPasswordEditor.setText(credentials.getPassword());
			}
			savePasswordButton.setSelection(repository.getSavePassword(AuthenticationType.REPOSITORY));
		}
		serverUrlCombo.addModifyListener(e -> updatePage());
		repositoryUserNameEditor.addModifyListener(e -> updatePage());
		repositoryPasswordEditor.addModifyListener(e -> updatePage());

		Composite additional = new Composite(parent, SWT.NONE);
		additional.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		additional.setLayout(new GridLayout(1, false));
		createAdditionalControls(additional);

		// The advanced section appears here only when both flags are set; in Mylyn's page either
		// flag brings it up, and the encoding field depends on needsEncoding alone.
		if (needsAdvanced && needsEncoding) {
			ExpandableComposite advanced = new ExpandableComposite(parent, SWT.NONE, ExpandableComposite.TWISTIE
					| ExpandableComposite.CLIENT_INDENT);
			advanced.setText(Messages.AbstractRepositorySettingsPage_Advanced_Configuration);
			advanced.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
			Composite client = new Composite(advanced, SWT.NONE);
			client.setLayout(new GridLayout(2, false));
			new Label(client, SWT.NONE).setText(Messages.AbstractRepositorySettingsPage_Character_encoding);
			encodingCombo = new Combo(client, SWT.READ_ONLY);
			encodingCombo.setItems(Charset.availableCharsets().keySet().toArray(new String[0]));
			encodingCombo.setText(repository != null ? repository.getCharacterEncoding() : TaskRepository.DEFAULT_CHARACTER_ENCODING);
			advanced.setClient(client);
			advanced.addExpansionListener(new org.eclipse.ui.forms.events.ExpansionAdapter() {
				@Override
				public void expansionStateChanged(org.eclipse.ui.forms.events.ExpansionEvent e) {
					getShell().layout(true, true);
				}
			});
		}
	}

	private void updatePage() {
		boolean complete = isPageComplete();
		setPageComplete(complete);
		if (getWizard() != null && getContainer() != null && getContainer().getCurrentPage() != null) {
			getContainer().updateButtons();
			getContainer().updateMessage();
		}
	}

	private static Label newLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		return label;
	}

	private static Text newText(Composite parent, int style) {
		Text text = new Text(parent, style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return text;
	}

	private static String nonNull(String value) {
		return value == null ? "" : value; //$NON-NLS-1$
	}

	public void setNeedsAdvanced(boolean needsAdvanced) {
		this.needsAdvanced = needsAdvanced;
	}

	public void setNeedsEncoding(boolean needsEncoding) {
		this.needsEncoding = needsEncoding;
	}

	/**
	 * Returns the repository being edited; null for a new one.
	 */
	public TaskRepository getRepository() {
		return repository;
	}

	public String getRepositoryUrl() {
		return serverUrlCombo == null ? null : TaskRepositoryManager.stripSlashes(serverUrlCombo.getText().trim());
	}

	public String getUserName() {
		return repositoryUserNameEditor.getText().trim();
	}

	public String getPassword() {
		return repositoryPasswordEditor.getText();
	}

	protected boolean isValidUrl(String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) { //$NON-NLS-1$ //$NON-NLS-2$
			try {
				new URL(url);
				return true;
			} catch (MalformedURLException e) {
				// not valid
			}
		}
		return false;
	}

	@Override
	public boolean isPageComplete() {
		if (serverUrlCombo == null) {
			return false;
		}
		String message = null;
		if (!isValidUrl(getRepositoryUrl())) {
			message = Messages.AbstractRepositorySettingsPage_Enter_a_valid_server_url;
		} else if (getUserName().length() == 0) {
			message = Messages.AbstractRepositorySettingsPage_Enter_a_user_id;
		} else if (getPassword().length() == 0) {
			message = Messages.AbstractRepositorySettingsPage_Enter_a_password;
		}
		if (message != null) {
			setMessage(message);
			completionMessage = message;
			return false;
		}
		if (completionMessage != null && completionMessage.equals(getMessage())) {
			setMessage(null);
		}
		completionMessage = null;
		return true;
	}

	/**
	 * Copies the page's settings into the repository.
	 */
	public void applyTo(TaskRepository repository) {
		repository.setRepositoryLabel(repositoryLabelEditor.getText().trim().length() > 0 ? repositoryLabelEditor
				.getText().trim() : repository.getRepositoryUrl());
		repository.setCredentials(AuthenticationType.REPOSITORY,
				new AuthenticationCredentials(getUserName(), getPassword()), savePasswordButton.getSelection());
		if (encodingCombo != null) {
			repository.setCharacterEncoding(encodingCombo.getText());
		}
	}

	/**
	 * Returns a new repository with the page's settings, as used for validation.
	 */
	public TaskRepository createTaskRepository() {
		TaskRepository taskRepository = new TaskRepository(getConnectorKind(), getRepositoryUrl());
		applyTo(taskRepository);
		return taskRepository;
	}

	public boolean preFinish(TaskRepository repository) {
		return true;
	}

	public void performFinish(TaskRepository repository) {
		applyTo(repository);
	}

	/**
	 * Runs the connector's validator on the current settings in the wizard container and shows the result.
	 */
	protected void validateSettings() {
		final Validator validator = getValidator(createTaskRepository());
		if (validator == null) {
			return;
		}
		try {
			getContainer().run(true, true, monitor -> {
				monitor.beginTask(Messages.AbstractRepositorySettingsPage_Validating_server_settings,
						IProgressMonitor.UNKNOWN);
				try {
					validator.run(monitor);
					if (validator.getStatus() == null) {
						validator.setStatus(Status.OK_STATUS);
					}
				} catch (CoreException e) {
					validator.setStatus(e.getStatus());
				} finally {
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			validator.setStatus(new Status(IStatus.ERROR, TasksUiPlugin.ID_PLUGIN, String.valueOf(e.getCause()
					.getMessage()), e.getCause()));
		} catch (InterruptedException e) {
			return;
		}
		applyValidatorResult(validator);
	}

	protected void applyValidatorResult(Validator validator) {
		IStatus status = validator.getStatus();
		setErrorMessage(null);
		if (status == null || status.isOK()) {
			setMessage(Messages.AbstractRepositorySettingsPage_Repository_is_valid, IMessageProvider.INFORMATION);
		} else if (status.getSeverity() == IStatus.WARNING || status.getSeverity() == IStatus.INFO) {
			setMessage(status.getMessage(), IMessageProvider.WARNING);
		} else {
			setMessage(status.getMessage(), IMessageProvider.ERROR);
		}
	}

}
