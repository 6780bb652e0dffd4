package com.selvovo.client.core;

import org.eclipse.mylyn.tasks.core.IRepositoryManager;

/**
 * Gives core code the repository manager of the running program, which the program sets when it
 * has created it.
 */
public class TasktopCoreUtil {

	private static volatile IRepositoryManager repositoryManager;

	private TasktopCoreUtil() {
	}

	/**
	 * @return the repository manager, or null until the program has set one
	 */
	public static IRepositoryManager getRepositoryManager() {
		return repositoryManager;
	}

	/**
	 * Sets the repository manager that {@link #getRepositoryManager()} returns.
	 * 
	 * @param manager
	 *            the manager, or null to unset it
	 */
	public static void setRepositoryManager(IRepositoryManager manager) {
		repositoryManager = manager;
	}
}
