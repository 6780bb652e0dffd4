package com.selvovo.example.ui;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Opens one workbench window with the example's perspective and, once the workbench has started, runs the
 * given work on the UI thread.
 */
public class ExampleWorkbenchAdvisor extends WorkbenchAdvisor {

	private final Runnable afterStartup;

	public ExampleWorkbenchAdvisor(Runnable afterStartup) {
		this.afterStartup = afterStartup;
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return ExamplePerspective.ID;
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new WorkbenchWindowAdvisor(configurer) {
			@Override
			public void preWindowOpen() {
				getWindowConfigurer().setTitle("Connector Example"); //$NON-NLS-1$
				getWindowConfigurer().setInitialSize(new Point(1024, 768));
			}
		};
	}

	@Override
	public void postStartup() {
		if (afterStartup != null) {
			getWorkbenchConfigurer().getWorkbench().getDisplay().asyncExec(afterStartup);
		}
	}

}
