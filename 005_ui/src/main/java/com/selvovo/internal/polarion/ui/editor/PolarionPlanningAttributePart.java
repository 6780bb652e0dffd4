/*
 * Supplies AbstractTaskAttributePart with the label "Planning" and the attribute kind
 * "kind.planning".
 */
package com.selvovo.internal.polarion.ui.editor;

public class PolarionPlanningAttributePart extends AbstractTaskAttributePart {

	@Override
	protected String getLabel() {
		return "Planning";
	}

	@Override
	protected String getAttributeKind() {
		return "kind.planning";
	}
}
