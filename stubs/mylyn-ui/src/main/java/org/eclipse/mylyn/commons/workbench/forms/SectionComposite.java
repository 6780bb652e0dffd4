/*
 * Stand-in of Mylyn's SectionComposite (org.eclipse.mylyn.commons.workbench.forms): only the members the
 * connectors use.
 */
package org.eclipse.mylyn.commons.workbench.forms;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A scrolled composite whose content grows with what is put in it.
 */
public class SectionComposite extends ScrolledComposite {

	private final Composite content;

	public SectionComposite(Composite parent, int style) {
		super(parent, style | SWT.V_SCROLL | SWT.H_SCROLL);
		content = new Composite(this, SWT.NONE);
		content.setLayout(new FillLayout());
		setContent(content);
		setExpandHorizontal(true);
		setExpandVertical(true);
		addListener(SWT.Resize, e -> updateMinSize());
	}

	public Composite getContent() {
		return content;
	}

	/**
	 * Lets the scroll bars follow the content's preferred size.
	 */
	public void updateMinSize() {
		setMinSize(content.computeSize(getClientArea().width, SWT.DEFAULT));
	}

}
