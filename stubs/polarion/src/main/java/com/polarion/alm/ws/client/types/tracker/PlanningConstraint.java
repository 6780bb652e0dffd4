/*
 * Stand-in for the Polarion web-service bean PlanningConstraint (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

/**
 * Stand-in bean {@code PlanningConstraint}.
 */
public class PlanningConstraint implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private EnumOptionId constraint;

	private java.util.Calendar date;

	public PlanningConstraint() {
	}

	public EnumOptionId getConstraint() {
		return constraint;
	}

	public void setConstraint(EnumOptionId constraint) {
		this.constraint = constraint;
	}

	public java.util.Calendar getDate() {
		return date;
	}

	public void setDate(java.util.Calendar date) {
		this.date = date;
	}

}
