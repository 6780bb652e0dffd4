/*
 * Shows and edits the relations stored as relation strings in the values of the task's
 * task_relations attribute. getElements and hasChildren parse every value on each call and skip
 * values that do not parse, so the tree follows the attribute as it is now. Adding builds a link
 * relation and hands it to a TaskRelationsMapper, which applies it to the relation attribute.
 * Removing deletes each value whose parsed URL equals the given one. The provider's only relation
 * kind is its singular category label.
 */
package com.selvovo.client.associations.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;

import com.selvovo.client.associations.core.CustomTaskRelation;
import com.selvovo.client.associations.core.TaskAssociationsUtil;
import com.selvovo.client.associations.core.TaskRelation;
import com.selvovo.client.associations.core.TaskRelationKind;
import com.selvovo.client.associations.core.TaskRelationsMapper;
import com.selvovo.internal.commons.ui.TasktopCommonsPlugin;

/**
 * The relations kept as relation strings in the task's relations attribute (<code>task_relations</code>).
 */
public class TaskRelationsProvider extends AbstractCustomRelationsProvider {

	private static final String ID_RELATIONS = "task_relations"; //$NON-NLS-1$

	private static final String KIND_WEB = "web"; //$NON-NLS-1$

	public Object[] getElements(Object inputElement) {
		List<TaskRelation> relations = new ArrayList<TaskRelation>();
		TaskAttribute attribute = getTaskData().getRoot().getMappedAttribute(ID_RELATIONS);
		if (attribute != null) {
			for (String value : attribute.getValues()) {
				TaskRelation relation = TaskAssociationsUtil.getRelationFromRelationString(value);
				if (relation != null) {
					relations.add(relation);
				}
			}
		}
		return relations.toArray();
	}

	/**
	 * Parses all values just to test whether there is one; an attribute whose values all fail to
	 * parse counts as having no relations.
	 */
	public boolean hasChildren(Object element) {
		return getElements(element).length > 0;
	}

	@Override
	public String getRelationCategoryLabel(boolean plural) {
		return plural ? Messages.TaskRelationsProvider_Related_Tasks : Messages.TaskRelationsProvider_Related_Task;
	}

	@Override
	public boolean canHandleRelationKind(String relationKind) {
		// The kind offered in the add dialog is this provider's singular label, so only that exact
		// string is accepted.
		return getRelationCategoryLabel(false).equals(relationKind);
	}

	/**
	 * Adds a link to the URL; it is a link to a task of the connector that knows the URL, otherwise to a web
	 * page.
	 */
	@Override
	public CustomTaskRelation addCustomRelation(String url) throws CoreException {
		// A null, empty or whitespace-only URL is refused with a warning, which the editor part
		// shows in the header instead of adding anything.
		if (url == null || url.trim().length() == 0) {
			throw new CoreException(new Status(IStatus.WARNING, TasktopCommonsPlugin.PLUGIN_ID,
					Messages.TaskRelationsProvider_Enter_a_URL));
		}
		// The connector is looked up with the URL as entered. Its connector kind, or web when no
		// connector claims the URL, is stored together with the trimmed URL.
		AbstractRepositoryConnector connector = TasksUiPlugin.getRepositoryManager().getConnectorForRepositoryTaskUrl(url);
		TaskRelation relation = new TaskRelation(TaskRelationKind.LINK, connector != null ? connector
				.getConnectorKind() : KIND_WEB, url.trim());
		TaskRelationsMapper mapper = new TaskRelationsMapper();
		mapper.addRelation(relation);
		mapper.applyTo(TaskAssociationsUtil.createRelationAttribute(getTaskData().getRoot()));
		return new CustomTaskRelation(relation, relation.getKind().name());
	}

	@Override
	public void removeCustomRelation(String url) throws CoreException {
		// A task without the attribute has nothing to remove, so the call returns without an
		// error.
		TaskAttribute attribute = getTaskData().getRoot().getMappedAttribute(ID_RELATIONS);
		if (attribute == null) {
			return;
		}
		// Iterating over a copy means removing values from the attribute does not disturb the
		// loop, and every matching value is removed.
		for (String value : new ArrayList<String>(attribute.getValues())) {
			TaskRelation relation = TaskAssociationsUtil.getRelationFromRelationString(value);
			// Matching is exact against the stored URL, which addCustomRelation trimmed; values
			// that do not parse are kept.
			if (relation != null && relation.getUrl().equals(url)) {
				attribute.removeValue(value);
			}
		}
	}

}
