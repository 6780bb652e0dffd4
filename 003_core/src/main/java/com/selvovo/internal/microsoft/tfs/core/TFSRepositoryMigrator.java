/*
 * Migrates stored TFS repository settings by moving them into the tasks category.
 */
package com.selvovo.internal.microsoft.tfs.core;

import org.eclipse.mylyn.tasks.core.AbstractRepositoryMigrator;
import org.eclipse.mylyn.tasks.core.TaskRepository;

public class TFSRepositoryMigrator extends AbstractRepositoryMigrator {

	@Override
	public String getConnectorKind() {
		return "com.selvovo.microsoft.tfs";
	}

	@Override
	public boolean migrateRepository(TaskRepository repository) {
		if (repository.getCategory() == null) {
			repository.setCategory(TaskRepository.CATEGORY_TASKS);
			return true;
		}
		if (TaskRepository.CATEGORY_BUGS.equals(repository.getCategory())) {
			repository.setCategory(TaskRepository.CATEGORY_TASKS);
			return true;
		}
		if (TaskRepository.CATEGORY_TASKS.equals(repository.getCategory())) {
			repository.setCategory(TaskRepository.CATEGORY_TASKS);
			return true;
		}
		return false;
	}
}
