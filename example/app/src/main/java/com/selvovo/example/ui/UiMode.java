package com.selvovo.example.ui;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Runs work inside a running Eclipse workbench, so that code calling <code>PlatformUI.getWorkbench()</code>
 * runs. The workbench stays open until the user closes its window.
 */
public final class UiMode {

	private UiMode() {
	}

	/**
	 * Starts the workbench, runs the work on the UI thread once it has started, and returns when the workbench
	 * has been closed.
	 * 
	 * @return the application's exit code
	 */
	public static Object run(Runnable work) {
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, new ExampleWorkbenchAdvisor(work));
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

}
