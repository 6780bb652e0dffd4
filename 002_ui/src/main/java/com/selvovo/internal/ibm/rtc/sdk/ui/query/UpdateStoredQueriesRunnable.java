/*
 * Loads the stored work-item queries of one project area through the query page's client and shows
 * them in that page's list viewer. run fetches the list on the calling thread, records whether any
 * query came back, and then posts the viewer update to the display thread with asyncExec, so the
 * widgets change only after run has returned. Repository and core failures are wrapped in
 * InvocationTargetException for the progress container that runs this object.
 * shouldEnableQueryViewer is meaningful only once run has completed.
 */
package com.selvovo.internal.ibm.rtc.sdk.ui.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.selvovo.internal.ibm.rtc.sdk.ui.Messages;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.swt.widgets.Display;

class UpdateStoredQueriesRunnable implements IRunnableWithProgress {
    private final RtcSdkStoredQueryPage queryPage;
    private final UUID projectArea;
    /**
     * Written by run and read through shouldEnableQueryViewer(); stays false if the fetch throws.
     */
    private boolean shouldEnableQueryViewer;

    public UpdateStoredQueriesRunnable(RtcSdkStoredQueryPage rtcSdkStoredQueryPage, UUID projectArea) {
        this.queryPage = rtcSdkStoredQueryPage;
        this.projectArea = projectArea;
    }

    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        List<IQueryDescriptor> rtcStoredQueries = fetchQueries(projectArea, monitor);
        // The flag is set before the UI update is posted, so a caller reading it right after run
        // sees the final value even though the viewer has not been refilled yet.
        shouldEnableQueryViewer = rtcStoredQueries.size() > 0;
        updateQueryUI(rtcStoredQueries);
    }

    private List<IQueryDescriptor> fetchQueries(final UUID projectArea, final IProgressMonitor monitor)
            throws InvocationTargetException {
        try {
            return queryPage.getClient().getRtcStoredQueries(projectArea.getUuidValue(), monitor);
        } catch (TeamRepositoryException e) {
            // Both failure types get the same wrapping, so the progress container can report one
            // kind of exception that keeps the original as its cause.
            throw new InvocationTargetException(e, e.getMessage());
        } catch (CoreException e) {
            throw new InvocationTargetException(e, e.getMessage());
        }
    }

    private void updateQueryUI(final List<IQueryDescriptor> rtcStoredQueries) {
        final Runnable runnable = new Runnable() {
            public void run() {
                ListViewer queryViewer = queryPage.getQueryViewer();
                if (rtcStoredQueries.size() == 0) {
                    // An empty input clears the elements, and the message is then added straight
                    // to the SWT list as plain text, not as a viewer element.
                    queryViewer.setInput(Collections.emptyList());
                    queryViewer.getList().add(Messages.RtcSdkUiQuery_UpdateStoredQueriesRunnable_No_queries_found);
                } else {
                    // Clears raw items, such as the "no queries" text left by an earlier empty
                    // result, before the real descriptors are set as input.
                    queryViewer.getList().removeAll();
                    queryViewer.setInput(rtcStoredQueries);
                    restoreQuerySelection(queryViewer, rtcStoredQueries);
                }
            }

            // Reselects the query the page is editing by comparing its stored UUID attribute with
            // each descriptor's item id; a match is selected and revealed.
            protected void restoreQuerySelection(ListViewer queryViewer, List<IQueryDescriptor> storedQueries) {
                if (queryPage.getQuery() != null) {
                    UUID id = getQueryIdToRestore(queryPage.getQuery());
                    for (IQueryDescriptor descriptor : storedQueries) {
                        if (descriptor.getItemId().equals(id)) {
                            queryViewer.setSelection(new StructuredSelection(descriptor), true);
                        }
                    }
                }
            }

            protected UUID getQueryIdToRestore(IRepositoryQuery query) {
                String queryId = query.getAttribute("com.selvovo.ibm.rtc.query.uuid");
                return UUID.valueOf(queryId);
            }
        };
        // Posted to the display thread because run may be executing in a forked worker thread that
        // must not touch widgets.
        Display.getDefault().asyncExec(runnable);
    }

    public boolean shouldEnableQueryViewer() {
        return shouldEnableQueryViewer;
    }
}
