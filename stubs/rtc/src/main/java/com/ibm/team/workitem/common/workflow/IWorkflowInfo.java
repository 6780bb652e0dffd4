/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common.workflow;

import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.Identifier;

public interface IWorkflowInfo {
	Identifier<IState>[] getAllStateIds();

	String getStateName(Identifier<IState> state);

	Identifier<IResolution>[] getStateResolutionIds(Identifier<IState> state);

	String getResolutionName(Identifier<IResolution> resolution);
}
