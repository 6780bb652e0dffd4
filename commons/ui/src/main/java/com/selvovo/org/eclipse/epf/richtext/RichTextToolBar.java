package com.selvovo.org.eclipse.epf.richtext;

import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

import com.selvovo.org.eclipse.epf.richtext.actions.RichTextAction;

/**
 * The tool bar of the HTML source editor. The editor is always in source mode, so actions that are disabled
 * in source mode stay disabled.
 */
public class RichTextToolBar implements IRichTextToolBar {

	private final ToolBarManager manager = new ToolBarManager(SWT.FLAT);

	private final ToolBar toolBar;

	public RichTextToolBar(Composite parent) {
		toolBar = manager.createControl(parent);
	}

	public void addAction(RichTextAction action) {
		if (action.disableInSourceMode()) {
			action.setEnabled(false);
		}
		manager.add(action);
		manager.update(true);
	}

	public void addSeparator() {
		manager.add(new Separator());
		manager.update(true);
	}

	public ToolBar getToolBar() {
		return toolBar;
	}

	public ToolBarManager getToolBarManager() {
		return manager;
	}

}
