package com.selvovo.client.associations.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;

import com.selvovo.client.associations.core.CustomTaskRelation;
import com.selvovo.commons.ui.TasktopCommonsImages;

/**
 * One category of relations of a task in the {@link TaskRelationsEditorPart}: its relations are the elements,
 * read from and written to the task data of the editor's model.
 */
public abstract class AbstractCustomRelationsProvider implements ITreeContentProvider {

	private TaskDataModel model;

	/**
	 * @param plural
	 *            whether the label names several relations
	 * @return the label of the category; the singular label is also the relation kind offered when adding
	 */
	public abstract String getRelationCategoryLabel(boolean plural);

	/**
	 * @param relationKind
	 *            a relation kind, as offered by the singular category labels
	 * @return whether this provider adds relations of the kind
	 */
	public abstract boolean canHandleRelationKind(String relationKind);

	/**
	 * Adds a relation to the task data.
	 * 
	 * @param url
	 *            the URL of the related task or web page; may be null
	 * @return the added relation
	 * @throws CoreException
	 *             when the URL cannot be added by this provider
	 */
	public abstract CustomTaskRelation addCustomRelation(String url) throws CoreException;

	/**
	 * Removes the relations with the URL from the task data.
	 * 
	 * @param url
	 *            the URL of the relation; may be null
	 * @throws CoreException
	 *             when the relation cannot be removed
	 */
	public abstract void removeCustomRelation(String url) throws CoreException;

	public boolean canAddCustomRelation() {
		return true;
	}

	public boolean isEnabled() {
		return true;
	}

	public ImageDescriptor getFolderImage() {
		return TasktopCommonsImages.FOLDER;
	}

	public Object[] getChildren(Object parentElement) {
		return getElements(parentElement);
	}

	public Object getParent(Object element) {
		return null;
	}

	/**
	 * @param model
	 *            the model of the task whose relations the provider shows
	 */
	public void setModel(TaskDataModel model) {
		this.model = model;
	}

	public TaskDataModel getModel() {
		return model;
	}

	/**
	 * @return the task data of the model
	 */
	public TaskData getTaskData() {
		return model.getTaskData();
	}

}
