/*
 * Stand-in of Mylyn's TaskEditorPartDescriptor (org.eclipse.mylyn.tasks.ui.editors): only the members the
 * connectors use.
 */
package org.eclipse.mylyn.tasks.ui.editors;

/**
 * Describes a part of a task editor page: its id, the path (area of the page) it goes to, and how it is made.
 * Descriptors are equal when their ids are.
 */
public abstract class TaskEditorPartDescriptor {

	private final String id;

	private String path;

	public TaskEditorPartDescriptor(String id) {
		this.id = id;
		this.path = AbstractTaskEditorPage.PATH_COMMENTS;
	}

	public abstract AbstractTaskEditorPart createPart();

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public TaskEditorPartDescriptor setPath(String path) {
		this.path = path;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TaskEditorPartDescriptor && id.equals(((TaskEditorPartDescriptor) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

}
