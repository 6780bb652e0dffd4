/*
 * Edits a Polarion query as one raw text string. That string is stored on the query under the
 * attribute "query.lucence.raw.string", with the page title as its summary. cachedQueryTextString
 * mirrors the text field, and applyTo saves that cached value. isValidQuery runs
 * ValidationRunnable in the wizard container. The runnable sends the query to a temporary client
 * for validation, and isValidQuery maps any failure to an error message on the page.
 */
package com.selvovo.internal.polarion.ui.wizard;

import com.selvovo.internal.polarion.core.PolarionCorePlugin;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.client.PolarionClientManager;
import com.selvovo.internal.polarion.core.exceptions.InvalidPolarionQueryException;
import com.selvovo.internal.polarion.core.exceptions.PolarionException;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.mylyn.internal.provisional.tasks.ui.wizards.AbstractRepositoryQueryPage2;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PolarionSimpleQueryPage extends AbstractRepositoryQueryPage2 {

	private Text queryText;

	/**
	 * Kept in step with queryText by the modify listener and by restoreState. applyTo stores this
	 * value, so it stays empty until text is typed or restored.
	 */
	private String cachedQueryTextString = "";

	/**
	 * Reports three units of work: one at the start, one after the client is built and one after
	 * validation.
	 */
	private final class ValidationRunnable implements IRunnableWithProgress {

		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			monitor.beginTask("Validating query...", 3);
			monitor.worked(1);
			// When editing an existing query, that query is validated; otherwise a new one comes
			// from createQuery.
			IRepositoryQuery tempQuery = getQuery();
			if (tempQuery == null) {
				tempQuery = createQuery(); // temp query, may be discarded
			}
			PolarionClientManager clientManager = PolarionCorePlugin.getRepositoryConnector().getClientManager();
			PolarionClient client = clientManager.createTemporaryClient(getTaskRepository());
			monitor.worked(1);
			try {
				client.validateQuery(getTaskRepository(), tempQuery, monitor);
				monitor.worked(1);
				monitor.done();
			} catch (PolarionException e) {
				// Polarion errors are wrapped so isValidQuery can unwrap them through
				// getTargetException.
				throw new InvocationTargetException(e);
			}
		}

	}

	/**
	 * The query is null when a new query is being created, as the one-argument constructor passes.
	 */
	public PolarionSimpleQueryPage(TaskRepository repository, IRepositoryQuery query) {
		super("Polarion Simple Query", repository, query);
		setMessage("Enter a title and a query");
		// Needs no repository configuration, which matches hasRepositoryConfiguration always
		// returning true.
		setNeedsRepositoryConfiguration(false);
	}

	public PolarionSimpleQueryPage(TaskRepository repository) {
		this(repository, null);
	}

	@Override
	public void applyTo(IRepositoryQuery query) {
		// The attribute key must match the one restoreState reads, spelling included.
		query.setAttribute("query.lucence.raw.string", cachedQueryTextString);
		query.setSummary(getQueryTitle());
	}

	@Override
	protected void createPageContent(Composite parent) {

		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		Label l = new Label(c, SWT.NONE);
		l.setText("Query:");
		queryText = new Text(c, SWT.BORDER);
		queryText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				cachedQueryTextString = queryText.getText();
				// Any change to the text clears the error left by an earlier validation.
				setErrorMessage(null);
			}
		});
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(queryText);
	}

	@Override
	protected boolean hasRepositoryConfiguration() {
		return true;
	}

	@Override
	protected void doRefresh() {
		// With no current query, restoreState leaves the field unchanged.
		restoreState(getQuery());
	}

	@Override
	protected boolean restoreState(IRepositoryQuery query) {
		if (query != null) {
			// The query must hold this attribute, since SWT's Text.setText rejects null.
			queryText.setText(query.getAttribute("query.lucence.raw.string"));
			cachedQueryTextString = queryText.getText();
		}
		// Returns true even when the query is null.
		return true;
	}

	public boolean isValidQuery() {
		try {
			// Runs in the UI thread (fork false) and cannot be cancelled (cancelable false).
			getContainer().run(false, false, new ValidationRunnable());
		} catch (InvocationTargetException e) {
			Throwable targetException = e.getTargetException();
			// Parse failures get a fixed message, and focus returns to the text field for
			// correction.
			if (targetException instanceof InvalidPolarionQueryException) {
				setErrorMessage("Failed to parse query");
				queryText.setFocus();
				return false;
			}
			// Any other failure shows the exception's own message.
			setErrorMessage(targetException.getMessage());
			return false;
		} catch (InterruptedException e1) {
			// ignore
		}
		return true;
	}

}
