/*
 * Gives display text for Polarion model objects in JFace viewers, such as the project and type
 * combos of the new work item page. Each known class maps to its name accessor, and work item
 * types use their type name. Any other element falls back to LabelProvider's default text.
 */
package com.selvovo.internal.polarion.ui.wizard;

import com.polarion.alm.ws.client.types.projects.Project;
import com.polarion.alm.ws.client.types.tracker.Category;
import com.polarion.alm.ws.client.types.tracker.TimePoint;
import com.selvovo.internal.polarion.core.model.Resolution;
import com.selvovo.internal.polarion.core.model.Severity;
import com.selvovo.internal.polarion.core.model.WorkItemStatus;
import com.selvovo.internal.polarion.core.model.WorkItemType;

import org.eclipse.jface.viewers.LabelProvider;

public class PolarionAttributeLabelProvider extends LabelProvider {

	public PolarionAttributeLabelProvider() {
	}

	@Override
	public String getText(Object element) {

		if (element instanceof Project) {
			Project project = (Project) element;
			return project.getName();
		}

		if (element instanceof WorkItemType) {
			WorkItemType workItemType = (WorkItemType) element;
			return workItemType.getTypeName();
		}

		if (element instanceof Severity) {
			Severity severity = (Severity) element;
			return severity.getName();
		}

		if (element instanceof TimePoint) {
			TimePoint timePoint = (TimePoint) element;
			return timePoint.getName();
		}

		if (element instanceof Category) {
			Category category = (Category) element;
			return category.getName();
		}

		if (element instanceof WorkItemStatus) {
			WorkItemStatus workItemStatus = (WorkItemStatus) element;
			return workItemStatus.getName();
		}

		if (element instanceof Resolution) {
			Resolution resolution = (Resolution) element;
			return resolution.getName();
		}

		// LabelProvider's default gives the element's toString, or an empty string for null.
		return super.getText(element);
	}
}
