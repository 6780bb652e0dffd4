/*
 * Applies task data to Mylyn tasks. It sets the visible task key from the work item id inside the
 * decoded task id, and derives the priority level from the priority text.
 */
package com.selvovo.internal.polarion.core;

import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITask.PriorityLevel;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskMapper;

public class PolarionTaskMapper extends TaskMapper {

	public PolarionTaskMapper(TaskData taskData) {
		super(taskData);
	}

	@Override
	public boolean applyTo(ITask task) {
		// Populate the key
		String workitemUri = PolarionUtil.decode(getTaskData().getTaskId());
		// A task id whose decoded URI lacks the work item marker gets a null key.
		task.setTaskKey(PolarionUtil.extractWorkItemIdFromUri(workitemUri));

		return super.applyTo(task);
	}

	@Override
	public PriorityLevel getPriorityLevel() {
		return PriorityLevel.fromDescription(getPriority());
	}

	/**
	 * Thresholds are inclusive lower bounds: 95 and 90 give P1, 70 gives P2, 10 gives P5. Values
	 * below 10, negative values and NaN, for which every comparison is false, all fall back to P3.
	 */
	public static PriorityLevel convertPolarionPriority(float priorityLevel) {
		if (priorityLevel >= 90.0f) {
			return PriorityLevel.P1;
		} else if (priorityLevel >= 70.0f) {
			return PriorityLevel.P2;
		} else if (priorityLevel >= 50.0f) {
			return PriorityLevel.P3;
		} else if (priorityLevel >= 30.0f) {
			return PriorityLevel.P4;
		} else if (priorityLevel >= 10.0f) {
			return PriorityLevel.P5;
		}
		return PriorityLevel.P3;
	}
}
