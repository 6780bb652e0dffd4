/*
 * Stand-in of Mylyn's LayoutHint (org.eclipse.mylyn.tasks.ui.editors): only the members the connectors use.
 */
package org.eclipse.mylyn.tasks.ui.editors;

/**
 * How much room an attribute editor wants in the attributes section.
 */
public class LayoutHint {

	public enum RowSpan {
		SINGLE, MULTIPLE
	}

	public enum ColumnSpan {
		SINGLE, MULTIPLE
	}

	public final RowSpan rowSpan;

	public final ColumnSpan columnSpan;

	public LayoutHint(RowSpan rowHint, ColumnSpan columnHint) {
		this.rowSpan = rowHint;
		this.columnSpan = columnHint;
	}

}
