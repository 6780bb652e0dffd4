/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.links.common;

import java.net.URI;

public interface IReference {
	boolean isItemReference();

	/** The item handle of an item reference, the URI of a URI reference. */
	Object resolve();

	URI createURI();

	String getComment();

	/** Null for plain links. */
	String getExtraInfo();
}
