/*
 * Stand-in for the IBM RTC plain-Java client SDK: the working copy a WorkItemOperation edits; saved to the
 * in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.client;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.selvovo.stubs.rtc.Session;

public class WorkItemWorkingCopy implements IWorkItemReferences {

	private final Session session;

	private final WorkItem workItem;

	private final boolean isNew;

	private final List<IEndPointDescriptor> addedEnds = new ArrayList<IEndPointDescriptor>();

	private final List<IReference> added = new ArrayList<IReference>();

	private final List<IReference> removed = new ArrayList<IReference>();

	WorkItemWorkingCopy(Session session, WorkItem workItem, boolean isNew) {
		this.session = session;
		this.workItem = workItem;
		this.isNew = isNew;
	}

	public IWorkItem getWorkItem() {
		return workItem;
	}

	public ITeamRepository getTeamRepository() {
		return session;
	}

	public IWorkItemReferences getReferences() {
		return this;
	}

	public void add(IEndPointDescriptor endPoint, IReference reference) {
		addedEnds.add(endPoint);
		added.add(reference);
	}

	public void remove(IReference reference) {
		removed.add(reference);
	}

	void save() throws TeamRepositoryException {
		session.checkedServer().save(session, workItem, isNew, addedEnds, added, removed);
	}
}
