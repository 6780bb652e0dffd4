package com.selvovo.example;

import java.util.List;

import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * The jobs of one connector that a job file can run.
 */
public interface Jobs {

	/**
	 * The connector, created as Mylyn creates it; the example registers it with the repository manager.
	 */
	AbstractRepositoryConnector getConnector();

	/**
	 * Runs one job on the repository and prints what came back.
	 * 
	 * @return false when the job name is unknown
	 */
	boolean run(TaskRepository repository, String job, List<String> args) throws Exception;

}
