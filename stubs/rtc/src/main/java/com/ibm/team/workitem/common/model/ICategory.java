/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.selvovo.stubs.rtc.ItemTypes;

public interface ICategory extends ICategoryHandle, IItem {

	IItemType ITEM_TYPE = ItemTypes.CATEGORY;
}
