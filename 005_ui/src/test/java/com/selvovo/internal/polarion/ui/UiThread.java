package com.selvovo.internal.polarion.ui;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs test code on the UI thread of a running workbench, started once on its own thread, as the host runs the
 * connector's screens.
 */
public final class UiThread {

	/**
	 * Test code run on the UI thread.
	 */
	public interface Code {
		void run() throws Exception;
	}

	private static final String PERSPECTIVE = "com.selvovo.polarion.ui.test"; //$NON-NLS-1$

	private static Display display;

	/**
	 * The layout of the test window: just the editor area.
	 */
	public static class Perspective implements IPerspectiveFactory {
		@Override
		public void createInitialLayout(IPageLayout layout) {
			layout.setEditorAreaVisible(true);
		}
	}

	/**
	 * Contributes the test window's perspective, as a host product contributes its own.
	 */
	private static void contributePerspective() throws Exception {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		Object token = registry.getClass().getMethod("getTemporaryUserToken").invoke(registry); //$NON-NLS-1$
		String xml = "<?xml version=\"1.0\"?><plugin><extension point=\"org.eclipse.ui.perspectives\"><perspective id=\"" //$NON-NLS-1$
				+ PERSPECTIVE + "\" name=\"Test\" class=\"" + Perspective.class.getName() + "\"/></extension></plugin>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Bundle bundle = FrameworkUtil.getBundle(UiThread.class);
		registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				ContributorFactoryOSGi.createContributor(bundle), false, null, null, token);
	}

	private static synchronized Display start() throws InterruptedException {
		if (display == null) {
			try {
				contributePerspective();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			CountDownLatch started = new CountDownLatch(1);
			Thread thread = new Thread(() -> {
				Display uiDisplay = PlatformUI.createDisplay();
				PlatformUI.createAndRunWorkbench(uiDisplay, new WorkbenchAdvisor() {
					@Override
					public String getInitialWindowPerspectiveId() {
						return PERSPECTIVE;
					}

					@Override
					public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
						return new WorkbenchWindowAdvisor(configurer) {
						};
					}

					@Override
					public void postStartup() {
						display = uiDisplay;
						started.countDown();
					}
				});
			}, "workbench"); //$NON-NLS-1$
			thread.setDaemon(true);
			thread.start();
			started.await();
		}
		return display;
	}

	/**
	 * Runs the code on the UI thread and rethrows what it throws.
	 */
	public static void run(Code code) throws Throwable {
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		start().syncExec(() -> {
			try {
				code.run();
			} catch (Throwable e) {
				failure.set(e);
			} finally {
				cleanUp();
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
	}

	private static int shots;

	/**
	 * Saves a picture of the screen into the folder the system property <code>shots</code> names, if set.
	 */
	static void shot(String name) {
		String folder = System.getProperty("shots"); //$NON-NLS-1$
		if (folder != null) {
			for (int i = 0; i < 20; i++) {
				while (display.readAndDispatch()) {
				}
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					break;
				}
			}
			org.eclipse.swt.graphics.Image image = new org.eclipse.swt.graphics.Image(display, display.getBounds());
			org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(display);
			gc.copyArea(image, 0, 0);
			gc.dispose();
			org.eclipse.swt.graphics.ImageLoader loader = new org.eclipse.swt.graphics.ImageLoader();
			loader.data = new org.eclipse.swt.graphics.ImageData[] { image.getImageData() };
			loader.save(folder + "/" + String.format("%02d", ++shots) + "-" + name.replaceAll("\\W", "") + ".png", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					SWT.IMAGE_PNG);
			image.dispose();
		}
	}

	/**
	 * Closes the editors and the shells the test left open.
	 */
	private static void cleanUp() {
		shot("end"); //$NON-NLS-1$
		java.util.Set<Shell> windows = new java.util.HashSet<Shell>();
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			window.getActivePage().closeAllEditors(false);
			windows.add(window.getShell());
		}
		for (Shell shell : display.getShells()) {
			if (!windows.contains(shell)) {
				shell.dispose();
			}
		}
	}

	/**
	 * Handles the events that are waiting, e.g. the runnables given to <code>asyncExec</code>.
	 */
	public static void flush() {
		while (Display.getCurrent().readAndDispatch()) {
		}
	}

}
