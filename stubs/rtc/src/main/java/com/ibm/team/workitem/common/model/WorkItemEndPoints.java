/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common.model;

import com.ibm.team.links.common.registry.IEndPointDescriptor;

public final class WorkItemEndPoints {

	public static final IEndPointDescriptor ATTACHMENT = () -> "com.ibm.team.workitem.linktype.attachment";

	public static final IEndPointDescriptor RELATED_ARTIFACT = () -> "com.ibm.team.workitem.linktype.relatedartifact";

	private WorkItemEndPoints() {
	}
}
