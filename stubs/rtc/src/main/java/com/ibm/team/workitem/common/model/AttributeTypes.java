/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common.model;

import java.util.HashMap;
import java.util.Map;

import com.ibm.team.workitem.common.internal.model.CategoryAttributeType;
import com.ibm.team.workitem.common.internal.model.ContributorAttributeType;
import com.ibm.team.workitem.common.internal.model.DeliverableAttributeType;
import com.ibm.team.workitem.common.internal.model.EnumerationAttributeType;
import com.ibm.team.workitem.common.internal.model.EnumerationListAttributeType;
import com.ibm.team.workitem.common.internal.model.IterationAttributeType;
import com.ibm.team.workitem.common.internal.model.TypeAttributeType;

public final class AttributeTypes {

	private static final Map<String, AttributeType> TYPES = new HashMap<String, AttributeType>();
	static {
		for (String id : new String[] { "html", "mediumHtml", "string", "smallString", "mediumString", "duration", "long",
				"integer", "boolean", "timestamp", "uuid", "projectArea", "state", "tags" }) {
			TYPES.put(id, new AttributeType(id));
		}
		TYPES.put("contributor", new ContributorAttributeType("contributor"));
		TYPES.put("category", new CategoryAttributeType("category"));
		TYPES.put("deliverable", new DeliverableAttributeType("deliverable"));
		TYPES.put("interval", new IterationAttributeType("interval"));
		TYPES.put("iteration", new IterationAttributeType("iteration"));
		TYPES.put("type", new TypeAttributeType("type"));
	}

	private AttributeTypes() {
	}

	/**
	 * Every other id names an enumeration: "enumerationList$&lt;enumeration&gt;" a multi-valued one, anything else a
	 * single-valued one.
	 */
	public static AttributeType getAttributeType(String id) {
		AttributeType type = TYPES.get(id);
		if (type != null) {
			return type;
		}
		return id.startsWith("enumerationList") ? new EnumerationListAttributeType(id) : new EnumerationAttributeType(id);
	}
}
