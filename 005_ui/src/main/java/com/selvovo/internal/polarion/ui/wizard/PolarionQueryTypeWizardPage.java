/*
 * Lets the user pick how to build a Polarion query, and routes the wizard to the matching page.
 * The constructor builds both follow-on pages against the same repository. createControl then
 * builds three radio buttons, with the form option preselected and the predefined option disabled.
 * getNextPage reads the form button, so createControl must run before it. It attaches the wizard
 * to whichever page it returns.
 */
package com.selvovo.internal.polarion.ui.wizard;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.TasksUiImages;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class PolarionQueryTypeWizardPage extends WizardPage {

	private static final String TITLE = "Choose query type";

	private static final String DESCRIPTION = "Select from the available query types";

	private Button buttonLucene;

	private Button buttonForm;

	private Button buttonPredefined;

	private Composite composite;

	private final PolarionComplexQueryPage formPage;

	private final PolarionSimpleQueryPage lucenePage;

	public PolarionQueryTypeWizardPage(TaskRepository repository) {
		super(TITLE);

		setTitle(TITLE);
		setDescription(DESCRIPTION);
		setImageDescriptor(TasksUiImages.BANNER_REPOSITORY);

		// Both pages are built once here, so getNextPage returns the same instances on every call.
		formPage = new PolarionComplexQueryPage(repository);
		lucenePage = new PolarionSimpleQueryPage(repository);
	}

	public void createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);

		GridData d = new GridData(GridData.FILL_HORIZONTAL);
		d.grabExcessVerticalSpace = false;
		composite.setLayoutData(d);

		composite.setLayout(new GridLayout(1, false));
		buttonForm = new Button(composite, SWT.RADIO);
		buttonForm.setText("Create query using &form");
		// Preselecting the form option means the form page is the default next page until the
		// lucene button is chosen.
		buttonForm.setSelection(true);

		buttonLucene = new Button(composite, SWT.RADIO);
		buttonLucene.setText("Create query using &lucene search string");

		buttonPredefined = new Button(composite, SWT.RADIO);
		buttonPredefined.setText("Use a &predefined query");
		// The predefined option is disabled, so getNextPage only ever yields the form page or the
		// lucene page.
		buttonPredefined.setEnabled(false);
		// The page is complete at once because one radio button is always selected.
		setPageComplete(true);

		setControl(composite);

		Dialog.applyDialogFont(composite);
	}

	@Override
	public IWizardPage getNextPage() {
		// Any selection other than the form button leads to the lucene page.
		if (buttonForm.getSelection()) {
			formPage.setWizard(getWizard());
			return formPage;
		} else {
			lucenePage.setWizard(getWizard());
			return lucenePage;
		}
	}

}
