/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common.query;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.selvovo.stubs.rtc.ItemTypes;

public interface IQueryDescriptor extends IAuditableHandle, IItem {

	IItemType ITEM_TYPE = ItemTypes.QUERY;

	ItemProfile<IQueryDescriptor> FULL_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	String getName();
}
