/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.project;

/** The team projects of the collection. */
public class ProjectCollection {

	private final Project[] projects;

	public ProjectCollection(Project[] projects) {
		this.projects = projects;
	}

	public Project[] getProjects() {
		return projects.clone();
	}

	/** The project of that name (ignoring case), or null. */
	public Project get(String name) {
		for (Project project : projects) {
			if (project.getName().equalsIgnoreCase(name)) {
				return project;
			}
		}
		return null;
	}
}
