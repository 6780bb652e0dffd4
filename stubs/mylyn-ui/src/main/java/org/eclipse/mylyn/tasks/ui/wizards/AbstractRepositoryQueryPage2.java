/*
 * Stand-in of Mylyn's public AbstractRepositoryQueryPage2 (org.eclipse.mylyn.tasks.ui.wizards, the 3.10 generation
 * with a SectionComposite): only the members the connectors call or override.
 */
package org.eclipse.mylyn.tasks.ui.wizards;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.mylyn.internal.tasks.ui.wizards.Messages;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.mylyn.commons.workbench.forms.SectionComposite;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A query page with a title field, the connector's content and, when the page needs the repository
 * configuration, a button that refreshes it.
 */
public abstract class AbstractRepositoryQueryPage2 extends AbstractRepositoryQueryPage {

	private Text titleText;

	private boolean needsRepositoryConfiguration = true;

	private boolean firstTime = true;

	public AbstractRepositoryQueryPage2(String pageName, TaskRepository repository, IRepositoryQuery query) {
		super(pageName, repository, query);
		setTitle(pageName);
	}

	protected abstract void createPageContent(SectionComposite parent);

	protected abstract void doRefreshControls();

	protected abstract boolean hasRepositoryConfiguration();

	protected abstract boolean restoreState(IRepositoryQuery query);

	public AbstractRepositoryConnector getConnector() {
		return TasksUi.getRepositoryConnector(getTaskRepository().getConnectorKind());
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		if (!inSearchContainer()) {
			new Label(composite, SWT.NONE).setText(Messages.AbstractRepositoryQueryPage_Title);
			titleText = new Text(composite, SWT.BORDER);
			titleText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			titleText.addModifyListener(e -> {
				setPageComplete(isPageComplete());
				if (getContainer() != null && getContainer().getCurrentPage() != null) {
					getContainer().updateButtons();
				}
			});
		}
		SectionComposite content = new SectionComposite(composite, SWT.NONE);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		createPageContent(content);
		content.updateMinSize();
		if (needsRepositoryConfiguration) {
			Button refreshButton = new Button(composite, SWT.PUSH);
			refreshButton.setText(Messages.AbstractRepositoryQueryPage_Refresh_From_Repository);
			refreshButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
			refreshButton.addListener(SWT.Selection, e -> {
				updateRepositoryConfiguration();
				doRefreshControls();
			});
		}
		setControl(composite);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible && firstTime) {
			firstTime = false;
			if (needsRepositoryConfiguration && !hasRepositoryConfiguration()) {
				updateRepositoryConfiguration();
			}
			doRefreshControls();
			if (getQuery() != null) {
				setQueryTitle(getQuery().getSummary() == null ? "" : getQuery().getSummary()); //$NON-NLS-1$
				restoreState(getQuery());
			}
		}
	}

	/**
	 * Fetches the repository configuration through the connector in the page's container.
	 */
	protected void updateRepositoryConfiguration() {
		try {
			getContainer().run(true, true, monitor -> {
				monitor.beginTask(Messages.AbstractRepositoryQueryPage_Refreshing_repository_configuration,
						org.eclipse.core.runtime.IProgressMonitor.UNKNOWN);
				try {
					getConnector().updateRepositoryConfiguration(getTaskRepository(), monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause() instanceof CoreException ? e.getCause() : e;
			setMessage(cause instanceof CoreException ? ((CoreException) cause).getStatus().getMessage()
					: String.valueOf(cause.getMessage()), IMessageProvider.ERROR);
		} catch (InterruptedException e) {
			// cancelled
		}
	}

	@Override
	public boolean isPageComplete() {
		return titleText == null || getQueryTitle().trim().length() > 0;
	}

	@Override
	public String getQueryTitle() {
		return titleText != null ? titleText.getText() : (getQuery() != null ? getQuery().getSummary() : ""); //$NON-NLS-1$
	}

	public void setQueryTitle(String text) {
		if (titleText != null) {
			titleText.setText(text);
		}
	}

}
