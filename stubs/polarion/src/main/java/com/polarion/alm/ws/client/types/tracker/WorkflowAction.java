/*
 * Stand-in for the Polarion web-service bean WorkflowAction (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

/**
 * Stand-in bean {@code WorkflowAction}.
 */
public class WorkflowAction implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private int actionId;

	private String actionName;

	private String targetStatus;

	private String[] requiredFeatures;

	public WorkflowAction() {
	}

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getTargetStatus() {
		return targetStatus;
	}

	public void setTargetStatus(String targetStatus) {
		this.targetStatus = targetStatus;
	}

	public String[] getRequiredFeatures() {
		return requiredFeatures;
	}

	public void setRequiredFeatures(String[] requiredFeatures) {
		this.requiredFeatures = requiredFeatures;
	}

}
