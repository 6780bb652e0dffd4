/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common.model;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IItemType;

public final class ItemProfile<T> {

	public static final ItemProfile<IDevelopmentLine> DEVELOPMENT_LINE_DEFAULT = createFullProfile(IProjectArea.ITEM_TYPE);

	public static final ItemProfile<IIteration> ITERATION_DEFAULT = createFullProfile(IIteration.ITEM_TYPE);

	private ItemProfile() {
	}

	/** Every property; the stand-in always answers with complete items. */
	public static <T> ItemProfile<T> createFullProfile(IItemType type) {
		return new ItemProfile<T>();
	}
}
