/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.process.client;

import java.util.Collection;
import java.util.Collections;

public interface IProcessClientService {
	/** Ask for every property of a process item. */
	Collection<String> ALL_PROPERTIES = Collections.singletonList("*");
}
