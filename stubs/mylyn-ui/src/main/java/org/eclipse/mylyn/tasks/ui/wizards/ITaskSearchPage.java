/*
 * Stand-in of Mylyn's ITaskSearchPage (org.eclipse.mylyn.tasks.ui.wizards).
 */
package org.eclipse.mylyn.tasks.ui.wizards;

import org.eclipse.jface.dialogs.IDialogPage;

/**
 * A page of the repository search dialog.
 */
public interface ITaskSearchPage extends IDialogPage {

	void setContainer(ITaskSearchPageContainer container);

	boolean performSearch();

}
