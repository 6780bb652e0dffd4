package com.selvovo.commons.tasks.ui.wizards;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.wizards.AbstractRepositorySettingsPage;
import org.eclipse.swt.widgets.Composite;

import com.selvovo.commons.tasks.core.auth.AuthenticationUtil;

/**
 * Settings page of the connectors' task repositories. A connector that needs an enterprise licence says so
 * with {@link #isEnterprise()}; the page then warns when the installed licence is not a purchased one.
 */
public abstract class TasktopTaskRepositorySettingsPage extends AbstractRepositorySettingsPage {

	public TasktopTaskRepositorySettingsPage(String title, String description, TaskRepository taskRepository) {
		super(title, description, taskRepository);
	}

	/**
	 * @return whether the connector needs an enterprise (purchased) licence
	 */
	public boolean isEnterprise() {
		return false;
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		if (isEnterprise() && !(AuthenticationUtil.isAuthorized(null) && AuthenticationUtil.isPurchase())) {
			setMessage(Messages.TasktopTaskRepositorySettingsPage_Enterprise_licence_required + " " //$NON-NLS-1$
					+ AuthenticationUtil.getValidationStateMessage(), IMessageProvider.WARNING);
		}
	}

}
