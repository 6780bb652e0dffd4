package com.selvovo.internal.ibm.rtc.sdk.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import com.selvovo.internal.ibm.rtc.sdk.core.RtcConnector;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcCorePlugin;

/**
 * Joins the RTC connector and its UI as the host does: the core connector in the tasks UI's repository manager, a
 * repository of the stand-in RTC server logged in as alice with its configuration fetched, and the connector UI
 * registered in plugin.xml.
 */
public final class RtcUiFixture {

	public static final String KIND = "com.selvovo.ibm.rtc.sdk"; //$NON-NLS-1$

	public static final String URL = "http://localhost/rtc-ui-tests"; //$NON-NLS-1$

	public static RtcConnector connector;

	public static TaskRepository repository;

	private RtcUiFixture() {
	}

	public static synchronized void setUp() throws CoreException {
		if (connector == null) {
			// the UI thread's display, which wizards and images need
			Display.getDefault();
			// the connector the UI plug-in's start found or created
			connector = RtcCorePlugin.getConnector();
			TaskRepositoryManager manager = TasksUiPlugin.getRepositoryManager();
			manager.addRepositoryConnector(connector);
			repository = new TaskRepository(KIND, URL);
			repository.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials("alice", //$NON-NLS-1$
					"alice-pw"), false); //$NON-NLS-1$
			manager.addRepository(repository);
			connector.updateRepositoryConfiguration(repository, monitor());
		}
	}

	public static RtcConnectorUi connectorUi() {
		return (RtcConnectorUi) TasksUi.getRepositoryConnectorUi(KIND);
	}

	public static IProgressMonitor monitor() {
		return new NullProgressMonitor();
	}

	/**
	 * Runs the events queued for the display, such as the widget updates of forked operations.
	 */
	public static void dispatch() {
		Display display = Display.getDefault();
		while (display.readAndDispatch()) {
			// next event
		}
	}

	/**
	 * Returns the controls of a type below a composite, in creation order.
	 */
	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	/**
	 * A wizard dialog that opens without blocking and whose Finish a test can press.
	 */
	public static class Dialog extends WizardDialog {

		public Dialog(IWizard wizard) {
			super(null, wizard);
			setBlockOnOpen(false);
			open();
			dispatch();
		}

		/**
		 * Presses Finish; returns whether the wizard finished and closed.
		 */
		public boolean finish() {
			finishPressed();
			return getReturnCode() == OK;
		}

	}

}
