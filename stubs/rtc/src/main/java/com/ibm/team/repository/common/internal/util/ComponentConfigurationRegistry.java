/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.repository.common.internal.util;

import java.util.HashMap;
import java.util.Map;

public final class ComponentConfigurationRegistry {

	public static final ComponentConfigurationRegistry INSTANCE = new ComponentConfigurationRegistry();

	/** The client versions of this stand-in. */
	public Map<String, String> getClientCompatibilityMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("com.ibm.team.rtc", "7.0.2");
		map.put("com.ibm.team.jazz.foundation", "7.0.2");
		return map;
	}
}
