/*
 * Stand-in for the IBM RTC plain-Java client SDK: a work item of the in-memory RTC server of this bundle
 * (com.selvovo.stubs.rtc), as stored or as a working copy.
 */
package com.ibm.team.workitem.common.internal.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IComments;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.selvovo.stubs.rtc.Model;
import com.selvovo.stubs.rtc.RtcServer;

public class WorkItem extends Model.WorkItemH implements IWorkItem {

	public static final String SEQUENCE_VALUE_PROPERTY = "internalSequenceValue";
	public static final String CORRECTED_ESTIMATE_PROPERTY = "correctedEstimate";
	public static final String TIME_SPENT_PROPERTY = "timeSpent";
	public static final String START_DATE_PROPERTY = "startDate";

	private final Model.Type type;

	/** Attribute id to value; an attribute without an entry has its null value. */
	private final Map<String, Object> values;

	private final Model.Comments comments;

	public WorkItem(RtcServer server, UUID id, Model.Type type, Map<String, Object> values, Model.Comments comments) {
		super(server, id);
		this.type = type;
		this.values = values;
		this.comments = comments;
	}

	public Model.Type getType() {
		return type;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public Object getValue(Model.Attribute attribute) {
		String id = attribute.getIdentifier();
		return values.containsKey(id) ? values.get(id) : server.nullValue(attribute);
	}

	public int getId() {
		Integer id = (Integer) values.get(ID_PROPERTY);
		return id == null ? 0 : id;
	}

	public IProjectAreaHandle getProjectArea() {
		return type.getProjectArea();
	}

	public boolean hasAttribute(IAttributeHandle attribute) {
		return type.has(attribute);
	}

	/**
	 * setValue writes straight into the attribute map with no check that this item is a working
	 * copy, whereas in the RTC SDK a work item fetched from the repository is immutable and
	 * rejects changes outside a working copy.
	 */
	public void setValue(IAttributeHandle attribute, Object value) {
		values.put(((Model.Attribute) attribute).getIdentifier(), value);
	}

	public List<IAttributeHandle> getCustomAttributes() {
		return new ArrayList<IAttributeHandle>(type.getCustomAttributes());
	}

	public IComments getComments() {
		return comments;
	}

	public Model.Comments comments() {
		return comments;
	}

	public Date modified() {
		return (Date) values.get(MODIFIED_PROPERTY);
	}

	public WorkItem copy() {
		return new WorkItem(server, getItemId(), type, new HashMap<String, Object>(values), comments.copy());
	}
}
