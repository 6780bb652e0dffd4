/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItem;

public interface IDevelopmentLine extends IDevelopmentLineHandle, IItem {
	IIterationHandle[] getIterations();
}
