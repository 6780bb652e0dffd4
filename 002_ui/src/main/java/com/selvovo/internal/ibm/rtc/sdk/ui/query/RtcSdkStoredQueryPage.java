/*
 * Query wizard page that turns a query stored on the server into a Mylyn query. Choosing a project
 * area in the combo loads that area's stored queries into the list through
 * UpdateStoredQueriesRunnable, run in the wizard container. Choosing a query fills in the title
 * unless the user has typed their own. applyTo then saves the project area and query ids as
 * attributes, and restoreState reselects the project area when an existing query is edited. Both
 * viewers are created in createPageContent and must exist before the refresh and restore methods
 * run.
 */
package com.selvovo.internal.ibm.rtc.sdk.ui.query;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcClient;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcConnector;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcUtil;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkRepositoryConfiguration;
import com.selvovo.internal.ibm.rtc.sdk.ui.Messages;
import com.selvovo.internal.ibm.rtc.sdk.ui.RtcSdkImages;
import com.selvovo.internal.ibm.rtc.sdk.ui.RtcUiPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.commons.workbench.forms.SectionComposite;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.wizards.AbstractRepositoryQueryPage2;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class RtcSdkStoredQueryPage extends AbstractRepositoryQueryPage2 {
	protected ComboViewer projectAreaViewer;
	protected ListViewer queryViewer;
	/**
	 * Title last filled in from a query name; while the title still equals it, picking another
	 * query may replace it.
	 */
	private String lastQueryName;

	public RtcSdkStoredQueryPage(TaskRepository repository, IRepositoryQuery query) {
		super(Messages.RtcSdkUiQuery_StoredQueryPage_IBM_title, repository, query);
		setTitle(Messages.RtcSdkUiQuery_StoredQueryPage_Stored_queries);
		setDescription(Messages.RtcSdkUiQuery_StoredQueryPage_Selecton_one);
		setImageDescriptor(RtcSdkImages.WIZARD_BANNER);
	}

	@Override
	protected void createPageContent(SectionComposite parent) {
		Composite composite = parent.getContent();
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(composite);
		GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(composite);

		Label projectAreaLabel = new Label(composite, SWT.NONE);
		projectAreaLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		projectAreaLabel.setText(Messages.RtcSdkUiQuery_StoredQueryPage_Project_area);

		projectAreaViewer = createProjectAreaViewer(composite);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(projectAreaViewer.getControl());

		queryViewer = createQueryViewer(composite);
		GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(queryViewer.getControl());
	}

	private ListViewer createQueryViewer(Composite composite) {
		ListViewer viewer = new ListViewer(composite);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setSorter(new ViewerSorter());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((IQueryDescriptor) element).getName();
			}
		});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				selectQuery(getSelectedQueryDescriptor());
				getContainer().updateButtons();
			}
		});
		return viewer;
	}

	private ComboViewer createProjectAreaViewer(Composite composite) {
		ComboViewer viewer = new ComboViewer(composite);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Combo elements are project area UUIDs; the shown name is looked up in the
				// repository configuration each time a label is needed.
				return getRepositoryConfiguration().getProjectAreaName((UUID) element);
			}
		});
		viewer.setSorter(new ViewerSorter());

		viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				UUID selectedProjectAreaId = getSelectedProjectAreaId();
				// An empty selection gives null; no load runs then, but the buttons are still
				// refreshed.
				if (selectedProjectAreaId != null) {
					updateQueries(selectedProjectAreaId);
				}
				getContainer().updateButtons();
			}
		});

		return viewer;
	}

	protected UUID getSelectedProjectAreaId() {
		IStructuredSelection selection = (IStructuredSelection) projectAreaViewer.getSelection();
		// First selected UUID, or null when nothing is selected.
		return (UUID) selection.getFirstElement();
	}

	@Override
	protected void doRefreshControls() {
		// Resets the page: the combo gets every project area of the configuration, and the query
		// list is emptied and disabled until a project area is picked.
		Collection<UUID> projectAreas = getRepositoryConfiguration().getProjectAreas();
		projectAreaViewer.setInput(projectAreas);

		// Clearing the selection first makes getSelectedQueryDescriptor return null, so
		// isPageComplete is false until a query is chosen again.
		queryViewer.setSelection(StructuredSelection.EMPTY);

		queryViewer.setInput(Collections.emptyList());
		queryViewer.getControl().setEnabled(false);
		// The prompt goes straight into the SWT list rather than into the viewer input, so it is
		// not a viewer element and, with the list disabled, cannot be selected.
		queryViewer.getList().add(Messages.RtcSdkUiQuery_StoredQueryPage_Please_select_a_project_area);
		getContainer().updateButtons();
	}

	protected void updateQueries(UUID projectArea) {

		UpdateStoredQueriesRunnable runnable = new UpdateStoredQueriesRunnable(this, projectArea);
		try {
			// Forked and cancelable: the runnable runs in a separate thread under the container's
			// progress monitor while this call waits for it.
			getContainer().run(true, true, runnable);
		} catch (InvocationTargetException e) {
			// The page shows the message without its Jazz error code, and the full exception goes
			// to the error log.
			setErrorMessage(RtcUtil.stripJazzErrorCode(e.getMessage()));
			StatusHandler.log(new Status(IStatus.ERROR, RtcUiPlugin.PLUGIN_ID,
					Messages.RtcSdkUiQuery_StoredQueryPage_Failed_to_retrieve_stored_queries, e));
		} catch (InterruptedException e) {
			// operation cancelled. Ignore this
		} finally {
			// Runs on success, failure and cancel alike, leaving the list enabled or disabled as
			// the runnable decided.
			queryViewer.getControl().setEnabled(runnable.shouldEnableQueryViewer());
		}

	}

	protected RtcSdkRepositoryConfiguration getRepositoryConfiguration() {
		// Fetched from the repository's client on every call, with no copy kept in this page.
		return getClient().getRepositoryConfiguration();
	}

	@Override
	public void applyTo(IRepositoryQuery query) {
		query.setSummary(getQueryTitle());
		// Marks the query as stored and records the UUID strings that restoreState reads back.
		// Both selections are dereferenced without checks, so a project area and a query must be
		// selected, as isPageComplete requires of the query.
		query.setAttribute("isStoredQuery", Boolean.toString(true));
		query.setAttribute("projectArea", getSelectedProjectAreaId().getUuidValue());
		query.setAttribute("com.selvovo.ibm.rtc.query.uuid", getSelectedQueryDescriptor().getItemId().getUuidValue());
	}

	@Override
	protected boolean restoreState(IRepositoryQuery query) {
		String projectAreaId = query.getAttribute("projectArea");
		// Only the project area is reselected here. Loading its stored queries reselects the query.
		UUID projectId = UUID.valueOf(projectAreaId);
		projectAreaViewer.setSelection(new StructuredSelection(projectId));
		queryViewer.getControl().setFocus();
		return true;
	}

	protected RtcClient getClient() {
		// The client belongs to this page's repository and comes from the connector, cast to
		// RtcConnector.
		return ((RtcConnector) getConnector()).getClient(getTaskRepository());
	}

	protected void selectQuery(IQueryDescriptor query) {
		if (query == null) {
			return;
		}
		// Example: with an empty title, picking "Open bugs" sets both title and lastQueryName to
		// "Open bugs". Picking "My tasks" next replaces it, since the title still equals
		// lastQueryName. Once the user types "Custom", later picks leave the title alone.
		if (StringUtils.isEmpty(getQueryTitle()) || getQueryTitle().equals(lastQueryName)) {
			String newQueryName = query.getName();
			setQueryTitle(newQueryName);
			lastQueryName = newQueryName;
		}
	}

	@Override
	public boolean isPageComplete() {
		// Besides the superclass's checks, a stored query must be selected.
		if (super.isPageComplete() && getSelectedQueryDescriptor() != null) {
			return true;
		}
		return false;
	}

	protected boolean hasRepositoryConfiguration() {
		return getRepositoryConfiguration().hasBareConfig();
	}

	protected ListViewer getQueryViewer() {
		return queryViewer;
	}

	protected IQueryDescriptor getSelectedQueryDescriptor() {
		IStructuredSelection selection = (IStructuredSelection) queryViewer.getSelection();
		// First selected descriptor, or null when nothing is selected.
		return (IQueryDescriptor) selection.getFirstElement();
	}
}
