/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common.model;

import java.util.Date;
import java.util.List;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.selvovo.stubs.rtc.ItemTypes;

/**
 * Declares only the work item members the connector calls; FULL_PROFILE is an empty profile from
 * this bundle, unlike the SDK's profiles, which list the properties to load.
 */
public interface IWorkItem extends IWorkItemHandle, IItem {

	IItemType ITEM_TYPE = ItemTypes.WORK_ITEM;

	ItemProfile<IWorkItem> FULL_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	String ID_PROPERTY = "id";
	String PROJECT_AREA_PROPERTY = "projectArea";
	String CATEGORY_PROPERTY = "category";
	String STATE_PROPERTY = "internalState";
	String TYPE_PROPERTY = "workItemType";
	String PRIORITY_PROPERTY = "internalPriority";
	String SEVERITY_PROPERTY = "internalSeverity";
	String SUMMARY_PROPERTY = "summary";
	String RESOLUTION_PROPERTY = "internalResolution";
	String DESCRIPTION_PROPERTY = "description";
	String DURATION_PROPERTY = "duration";
	String CREATION_DATE_PROPERTY = "creationDate";
	String RESOLUTION_DATE_PROPERTY = "resolutionDate";
	String DUE_DATE_PROPERTY = "dueDate";
	String CREATOR_PROPERTY = "creator";
	String MODIFIED_BY_PROPERTY = "modifiedBy";
	String RESOLVER_PROPERTY = "resolver";
	String OWNER_PROPERTY = "owner";
	String TARGET_PROPERTY = "target";
	String FOUND_IN_PROPERTY = "foundIn";
	String TAGS_PROPERTY = "internalTags";

	int getId();

	IProjectAreaHandle getProjectArea();

	boolean hasAttribute(IAttributeHandle attribute);

	void setValue(IAttributeHandle attribute, Object value);

	List<IAttributeHandle> getCustomAttributes();

	IComments getComments();

	Date modified();
}
