/*
 * Provides the repository settings page for connector kind "com.selvovo.polarion". Its URL check
 * is a syntax test only: an http or https prefix, then a java.net.URL parse. PolarionValidator
 * does the live test by logging in through a SOAP client built from the repository being edited.
 * It turns each failure into a CoreException that carries a RepositoryStatus. applyTo marks saved
 * repositories as task repositories. isPageComplete swaps the base class's invalid-URL prompt for
 * the page description.
 */
package com.selvovo.internal.polarion.ui.wizard;

import com.selvovo.commons.tasks.ui.wizards.TasktopTaskRepositorySettingsPage;
import com.selvovo.internal.polarion.core.PolarionCorePlugin;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.client.PolarionClientManager;
import com.selvovo.internal.polarion.core.client.PolarionSoapClient;
import com.selvovo.internal.polarion.core.exceptions.PolarionAuthenticationException;
import com.selvovo.internal.polarion.core.exceptions.PolarionException;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.internal.tasks.ui.wizards.Messages;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.widgets.Composite;

/**
 * Task repository setting support for Polarion repositories.
 */
public class PolarionRepositorySettingsPage extends TasktopTaskRepositorySettingsPage {

	/**
	 * Checks the entered settings by actually logging in, not just by inspecting fields.
	 */
	public class PolarionValidator extends Validator {
		private final TaskRepository taskRepository;

		public PolarionValidator(TaskRepository repository) {
			this.taskRepository = repository;
		}

		@Override
		public void run(IProgressMonitor monitor) throws CoreException {
			PolarionClientManager clientManager = PolarionCorePlugin.getRepositoryConnector().getClientManager();
			try {
				PolarionClient client = clientManager.createTemporaryClient(taskRepository);
				PolarionSoapClient soapClient = client.getSoapClient();
				// The return value of isLoggedIn is discarded; the login call is what succeeds or
				// throws.
				soapClient.isLoggedIn();
				soapClient.login(monitor);
			} catch (PolarionAuthenticationException e) {
				throw new CoreException(RepositoryStatus.createStatus(taskRepository, IStatus.ERROR,
						"com.selvovo.polarion.ui", INVALID_LOGIN));
			} catch (PolarionException e) {
				// Other Polarion errors are logged, and their own status message is shown to the
				// user.
				StatusHandler.log(e.getStatus());
				throw new CoreException(RepositoryStatus.createStatus(taskRepository, IStatus.ERROR,
						"com.selvovo.polarion.ui", e.getStatus().getMessage()));
			} catch (MalformedURLException e) {
				throw new CoreException(RepositoryStatus.createStatus(taskRepository, IStatus.ERROR,
						"com.selvovo.polarion.ui", INVALID_REPOSITORY_URL));
			} catch (OperationCanceledException e) {
				throw e;
			} catch (Exception e) {
				// The user sees a status under the UI plugin id, while the log entry goes under
				// the core plugin id and keeps the exception.
				RepositoryStatus status = RepositoryStatus.createStatus(taskRepository, IStatus.ERROR,
						"com.selvovo.polarion.ui", e.getMessage());
				StatusHandler.log(new Status(IStatus.ERROR, "com.selvovo.polarion.core", e.getMessage(), e));
				throw new CoreException(status);
			}
		}

	}

	public PolarionRepositorySettingsPage(TaskRepository taskRepository) {
		super("Polarion Repository Settings", "Enter connection details for your Polarion repository\n"
				+ "Example: http://repository.example.com/polarion/", taskRepository);
		// The page has no encoding or advanced sections.
		setNeedsEncoding(false);
		setNeedsAdvanced(false);
		// Starts with the description as the message, so the example URL is visible at once.
		setMessage(getDescription());
	}

	@Override
	public String getConnectorKind() {
		return "com.selvovo.polarion";
	}

	@Override
	public boolean isEnterprise() {
		return false;
	}

	@Override
	public void applyTo(TaskRepository repository) {
		super.applyTo(repository);
		// The category is set after super.applyTo, so it is set on every save.
		repository.setCategory(TaskRepository.CATEGORY_TASKS);
	}

	@Override
	protected void createAdditionalControls(Composite parent) {
		//	Nothing for now
	}

	@Override
	protected boolean isValidUrl(String url) {
		if (!(url.startsWith("http://") || url.startsWith("https://"))) {
			return false;
		}
		try {
			// The URL object is built only to test that it parses, then discarded.
			new URL(url);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	@Override
	protected Validator getValidator(TaskRepository repository) {
		return new PolarionValidator(repository);
	}

	/**
	 * @return true if page is complete, false otherwise
	 */
	@Override
	public boolean isPageComplete() {
		boolean isPageComplete = super.isPageComplete();
		// Replaces the base class's invalid-URL message with the description, which includes the
		// example URL. The message may be null once the host has cleared it.
		if (!isPageComplete && Messages.AbstractRepositorySettingsPage_Enter_a_valid_server_url.equals(getMessage())) {
			setMessage(getDescription());
		}
		return isPageComplete;
	}

}
