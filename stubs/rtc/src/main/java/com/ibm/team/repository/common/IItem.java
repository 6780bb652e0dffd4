/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.repository.common;

public interface IItem extends IItemHandle {
	String ITEM_ID_PROPERTY = "itemId";
	String CONTEXT_ID_PROPERTY = "contextId";
	String MODIFIED_PROPERTY = "modified";
}
