package com.selvovo.example;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

/**
 * What the connectors' jobs print.
 */
public final class JobOutput {

	/**
	 * A step of a connector that is behind its licence check.
	 */
	public interface Gated {
		void run() throws CoreException;
	}

	private JobOutput() {
	}

	/**
	 * Runs the gated step and prints the licence check's answer; the job then runs what follows the check.
	 */
	public static void printRefusal(Gated gated) {
		try {
			gated.run();
			print("licence check passed"); //$NON-NLS-1$
		} catch (CoreException e) {
			print("licence check: " + e.getStatus().getMessage() + "; running behind it"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static void print(String text) {
		System.out.println("  " + text); //$NON-NLS-1$
	}

	/**
	 * @return the value of the attribute mapped to the key, or "" when there is none
	 */
	public static String value(TaskData data, String key) {
		TaskAttribute attribute = data.getRoot().getMappedAttribute(key);
		return attribute == null ? "" : attribute.getValue(); //$NON-NLS-1$
	}

}
