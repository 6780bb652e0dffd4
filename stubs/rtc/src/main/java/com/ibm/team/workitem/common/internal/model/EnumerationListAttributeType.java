/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.workitem.common.model.AttributeType;

public class EnumerationListAttributeType extends AttributeType {

	public EnumerationListAttributeType(String id) {
		super(id);
	}
}
