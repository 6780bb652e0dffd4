/*
 * Stand-in of Mylyn's AbstractTaskEditorPageFactory (org.eclipse.mylyn.tasks.ui.editors): only the members the
 * connectors implement or override.
 */
package org.eclipse.mylyn.tasks.ui.editors;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.forms.editor.IFormPage;

/**
 * Contributes a page to the task editor (extension point <code>org.eclipse.mylyn.tasks.ui.editors</code>,
 * element <code>pageFactory</code>).
 */
public abstract class AbstractTaskEditorPageFactory {

	public static final int PRIORITY_ADDITIONS = 100;

	private String id;

	public abstract boolean canCreatePageFor(TaskEditorInput input);

	public abstract IFormPage createPage(TaskEditor parentEditor);

	public abstract Image getPageImage();

	public abstract String getPageText();

	/**
	 * Returns the ids of the page factories whose pages this factory's page replaces.
	 */
	public String[] getConflictingIds(TaskEditorInput input) {
		return null;
	}

	/**
	 * Pages are added in ascending order of priority.
	 */
	public int getPriority() {
		return PRIORITY_ADDITIONS;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
