/*
 * Stand-in of Mylyn's ITaskSearchPageContainer (org.eclipse.mylyn.tasks.ui.wizards).
 */
package org.eclipse.mylyn.tasks.ui.wizards;

import org.eclipse.jface.operation.IRunnableContext;

/**
 * The dialog that hosts a search page.
 */
public interface ITaskSearchPageContainer {

	void setPerformActionEnabled(boolean enabled);

	IRunnableContext getRunnableContext();

}
