package com.selvovo.example.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The example's only perspective: the editor area, where task editors open.
 */
public class ExamplePerspective implements IPerspectiveFactory {

	public static final String ID = "com.selvovo.example.ui.perspective"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(true);
	}

}
