/*
 * Stand-in for the IBM RTC plain-Java client SDK: the item types whose handles the RTC connector creates.
 */
package com.selvovo.stubs.rtc;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public final class ItemTypes implements IItemType {

	public static final ItemTypes WORK_ITEM = new ItemTypes("com.ibm.team.workitem.WorkItem");
	public static final ItemTypes ATTACHMENT = new ItemTypes("com.ibm.team.workitem.Attachment");
	public static final ItemTypes PROJECT_AREA = new ItemTypes("com.ibm.team.process.ProjectArea");
	public static final ItemTypes ITERATION = new ItemTypes("com.ibm.team.process.Iteration");
	public static final ItemTypes CATEGORY = new ItemTypes("com.ibm.team.workitem.Category");
	public static final ItemTypes DELIVERABLE = new ItemTypes("com.ibm.team.workitem.Deliverable");
	public static final ItemTypes QUERY = new ItemTypes("com.ibm.team.workitem.query.QueryDescriptor");

	final String name;

	private ItemTypes(String name) {
		this.name = name;
	}

	/** A handle of this type; origin is the team repository (or a handle) the handle belongs to. */
	public IItemHandle createItemHandle(Object origin, UUID itemId, UUID stateId) {
		RtcServer server = origin instanceof Handle ? ((Handle) origin).getServer() : ((Session) origin).serverOrNull();
		if (this == WORK_ITEM) {
			return new Model.WorkItemH(server, itemId);
		} else if (this == PROJECT_AREA) {
			return new Model.ProjectAreaH(server, itemId);
		} else if (this == ITERATION) {
			return new Model.IterationH(server, itemId);
		} else if (this == CATEGORY) {
			return new Model.CategoryH(server, itemId);
		} else if (this == DELIVERABLE) {
			return new Model.DeliverableH(server, itemId);
		}
		return new Model.AuditableH(server, itemId, name);
	}
}
