/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common.model;

import java.util.Date;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.selvovo.stubs.rtc.ItemTypes;

public interface IAttachment extends IAuditableHandle, IItem {

	IItemType ITEM_TYPE = ItemTypes.ATTACHMENT;

	String getName();

	String getDescription();

	IContributorHandle getCreator();

	Date getCreationDate();

	IContent getContent();
}
