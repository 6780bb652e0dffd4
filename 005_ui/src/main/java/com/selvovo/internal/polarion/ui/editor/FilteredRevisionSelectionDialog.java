/*
 * Lets the user pick one repository revision from a filterable list. open() first loads all
 * revisions through the repository's client, with a busy cursor and progress when a progress
 * service exists. The dialog framework then fills its list from that cached array. A checkbox,
 * remembered in the plug-in's dialog settings, hides revisions flagged as internal commits; the
 * filter ignores the typed pattern, and items are ordered by numeric name.
 */
package com.selvovo.internal.polarion.ui.editor;

import com.polarion.alm.ws.client.types.Revision;
import com.selvovo.internal.polarion.core.PolarionCorePlugin;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.exceptions.PolarionException;
import com.selvovo.internal.polarion.ui.PolarionImages;
import com.selvovo.internal.polarion.ui.PolarionUiPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;
import org.eclipse.ui.progress.IProgressService;

public class FilteredRevisionSelectionDialog extends FilteredItemsSelectionDialog {

	private static final String REVISION_SELECTION_DIALOG_SECTION = "section.revision.selection";

	private static final String FILTER_INTERNAL_REVISIONS = "show.internal.revisions";

	private final TaskRepository repository;

	/**
	 * Null until open() loads it; set to an empty array on failure so fillContentProvider can
	 * still iterate it.
	 */
	private Revision[] allRevisions;

	private Button notByPolarion;

	/**
	 * Read by the filter's matchItem; kept in step with the checkbox and saved under
	 * FILTER_INTERNAL_REVISIONS.
	 */
	private boolean filterInternalCommits;

	public class RevisionsLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			return getElementName(element);
		}

		@Override
		public Image getImage(Object element) {
			return PolarionImages.getImage(PolarionImages.ICON_REVISION);
		}

	}

	public FilteredRevisionSelectionDialog(Shell shell, TaskRepository repository) {
		super(shell, false);

		this.repository = repository;

		setTitle("Select a revision");
		RevisionsLabelProvider revisionLabelProvider = new RevisionsLabelProvider();
		setListLabelProvider(revisionLabelProvider);
		setDetailsLabelProvider(revisionLabelProvider);
		setInitialPattern("?");
		setHelpAvailable(false);
	}

	private void initializeRevisions(IProgressMonitor monitor) {
		PolarionClient client;
		try {
			client = PolarionCorePlugin.getRepositoryConnector().getClientManager()
					.getClient(repository);
			// A failed fetch shows the status message in the dialog and leaves an empty list
			// instead of aborting.
			allRevisions = client.getSoapClient().getAllRevisions(monitor, true);
		} catch (PolarionException e) {
			setMessage("Unable to retrieve revisions (" + e.getStatus().getMessage() + ")");
			allRevisions = new Revision[0];
		}
	}

	public int open() {
		IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
		// Revisions are loaded before super.open() builds the list, because fillContentProvider
		// reads allRevisions. A cancelled load throws InterruptedException, and the dialog then
		// returns CANCEL without opening.
		if (progressService != null) {
			try {
				progressService.busyCursorWhile(new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						initializeRevisions(monitor);
						if (monitor.isCanceled()) {
							throw new InterruptedException();
						}
					}
				});
			} catch (InvocationTargetException e) {
				// Failures inside the runnable are logged, and the dialog opens with no revisions.
				StatusHandler.log(new Status(IStatus.ERROR, "com.selvovo.polarion.ui", e.getMessage(), e));
				allRevisions = new Revision[0];
			} catch (InterruptedException e) {
				return CANCEL;
			}
		} else {
			// Without a progress service the load runs directly on the calling thread;
			// NullProgressMonitor never reports cancellation.
			initializeRevisions(new NullProgressMonitor());
		}

		return super.open();
	}

	@Override
	protected Control createExtendedContentArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		notByPolarion = new Button(composite, SWT.CHECK);
		notByPolarion.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		notByPolarion.setText("Filter Polarion revisions");
		// Checked by default; restoreDialog then applies the stored setting.
		notByPolarion.setSelection(true);

		notByPolarion.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				filterInternalCommits = notByPolarion.getSelection();
				// toggle the pattern so the dialog re-runs the filter with the new setting
				Text patternControl = (Text) getPatternControl();
				// Passing through a different pattern text makes the second applyFilter see a
				// changed filter, so matchItem runs again with the updated flag.
				patternControl.setText("abc");
				applyFilter();
				patternControl.setText("?");
				applyFilter();
				refresh();
			}
		});
		return composite;
	}

	@Override
	protected IDialogSettings getDialogSettings() {
		IDialogSettings dialogSettings = PolarionUiPlugin.getDefault().getDialogSettings();
		IDialogSettings settings = dialogSettings.getSection(REVISION_SELECTION_DIALOG_SECTION);
		// First use creates the section with filtering on, so internal commits start out hidden.
		if (settings == null) {
			settings = dialogSettings.addNewSection(REVISION_SELECTION_DIALOG_SECTION);
			settings.put(FILTER_INTERNAL_REVISIONS, true);
		}
		return settings;
	}

	@Override
	protected void storeDialog(IDialogSettings settings) {
		super.storeDialog(settings);
		settings.put(FILTER_INTERNAL_REVISIONS, filterInternalCommits);
	}

	@Override
	protected void restoreDialog(IDialogSettings settings) {
		super.restoreDialog(settings);
		// The checkbox must already exist here, since its state is set from the stored value.
		filterInternalCommits = settings.getBoolean(FILTER_INTERNAL_REVISIONS);
		notByPolarion.setSelection(filterInternalCommits);
	}

	@Override
	protected IStatus validateItem(Object item) {
		// Every revision is accepted as a valid selection.
		return Status.OK_STATUS;
	}

	@Override
	protected ItemsFilter createFilter() {
		return new ItemsFilter() {

			@Override
			public boolean matchItem(Object item) {
				Revision rev = (Revision) item;
				// With filtering on, only revisions not marked as internal commits match; with it
				// off, every revision matches.
				if (filterInternalCommits) {
					return !rev.getInternalCommit();
				}
				return true;
			}

			@Override
			public boolean isConsistentItem(Object item) {
				return true;
			}
		};
	}

	@Override
	protected Comparator<Revision> getItemsComparator() {
		return new Comparator<Revision>() {

			@Override
			public int compare(Revision o1, Revision o2) {
				// Names are compared as integers, so "9" sorts before "10", unlike a string
				// comparison.
				return Integer.valueOf(o1.getName()).compareTo(Integer.valueOf(o2.getName()));
			}
		};
	}

	@Override
	protected void fillContentProvider(AbstractContentProvider contentProvider, ItemsFilter itemsFilter,
			IProgressMonitor progressMonitor) throws CoreException {
		// Adds every cached revision; the framework applies itemsFilter to each one.
		for (Revision revision : allRevisions) {
			contentProvider.add(revision, itemsFilter);
		}
	}

	@Override
	public String getElementName(Object item) {
		// A revision named "42" with message "Fix build" is shown as "42: Fix build".
		if (item == null) {
			return "";
		}
		Revision revision = (Revision) item;
		return revision.getName() + ": " + revision.getMessage();
	}
}
