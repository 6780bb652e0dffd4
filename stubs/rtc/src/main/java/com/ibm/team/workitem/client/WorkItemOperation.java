/*
 * Stand-in for the IBM RTC plain-Java client SDK: runs an edit of a new or existing work item of the in-memory
 * RTC server of this bundle (com.selvovo.stubs.rtc) and saves it at once.
 */
package com.ibm.team.workitem.client;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.selvovo.stubs.rtc.Handle;
import com.selvovo.stubs.rtc.Model;
import com.selvovo.stubs.rtc.Session;

public abstract class WorkItemOperation {

	private final String name;

	public WorkItemOperation(String name, ItemProfile<IWorkItem> profile) {
		this.name = name;
	}

	protected abstract void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor)
			throws TeamRepositoryException;

	/** Edits the current state of the work item and saves it; a change saved meanwhile gives StaleDataException. */
	public void run(IWorkItemHandle handle, IProgressMonitor monitor) throws TeamRepositoryException {
		Session session = Session.of(((Handle) handle).getServer());
		WorkItem workItem = (WorkItem) session.fetchCompleteItem(handle, 1, monitor);
		perform(new WorkItemWorkingCopy(session, workItem, false), monitor);
	}

	/** Creates one work item of each type in the type's project area; returns their handles. */
	public List<IWorkItemHandle> run(List<IWorkItemType> types, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IWorkItemHandle> created = new ArrayList<IWorkItemHandle>();
		for (IWorkItemType type : types) {
			Model.Type modelType = (Model.Type) type;
			Session session = Session.of(modelType.getProjectArea().getServer());
			WorkItem workItem = session.checkedServer().newWorkItem(modelType);
			perform(new WorkItemWorkingCopy(session, workItem, true), monitor);
			created.add(new Model.WorkItemH(workItem.getServer(), workItem.getItemId()));
		}
		return created;
	}

	private void perform(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) throws TeamRepositoryException {
		IProgressMonitor m = monitor == null ? new NullProgressMonitor() : monitor;
		m.subTask(name);
		execute(workingCopy, m);
		workingCopy.save();
	}
}
