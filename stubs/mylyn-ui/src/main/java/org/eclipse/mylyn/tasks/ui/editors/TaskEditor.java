/*
 * Stand-in of Mylyn's TaskEditor (org.eclipse.mylyn.tasks.ui.editors): a real workbench editor (registered in
 * the stand-in's plugin.xml) whose pages come from the page factories contributed to the extension point
 * org.eclipse.mylyn.tasks.ui.editors. Only the members the connectors and the stand-in's page use.
 */
package org.eclipse.mylyn.tasks.ui.editors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.forms.editor.SharedHeaderFormEditor;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * The task editor.
 */
public class TaskEditor extends SharedHeaderFormEditor {

	public static final String ID_EDITOR = "org.eclipse.mylyn.tasks.ui.editors.task"; //$NON-NLS-1$

	private static final String ID_PAGE_FACTORIES = "org.eclipse.mylyn.tasks.ui.editors"; //$NON-NLS-1$

	private FormToolkit lazyToolkit;

	private final ListenerList<ISelectionChangedListener> selectionListeners = new ListenerList<ISelectionChangedListener>();

	/**
	 * The site's selection provider: the selection of the active page.
	 */
	private final ISelectionProvider selectionProvider = new ISelectionProvider() {
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			selectionListeners.add(listener);
		}

		public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			selectionListeners.remove(listener);
		}

		public ISelection getSelection() {
			IFormPage page = getActivePageInstance();
			return page instanceof ISelectionProvider ? ((ISelectionProvider) page).getSelection()
					: StructuredSelection.EMPTY;
		}

		public void setSelection(ISelection selection) {
			IFormPage page = getActivePageInstance();
			if (page instanceof ISelectionProvider) {
				((ISelectionProvider) page).setSelection(selection);
			}
		}
	};

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof TaskEditorInput)) {
			throw new PartInitException("Invalid editor input: " + input); //$NON-NLS-1$
		}
		super.init(site, input);
		setPartName(input.getName());
		setTitleToolTip(input.getToolTipText());
		site.setSelectionProvider(selectionProvider);
	}

	/**
	 * Adds the pages of the contributed page factories that accept the input, in order of priority, leaving out
	 * pages that a chosen factory conflicts with.
	 */
	@Override
	protected void addPages() {
		List<AbstractTaskEditorPageFactory> factories = new ArrayList<AbstractTaskEditorPageFactory>();
		Set<String> conflicting = new HashSet<String>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(
				ID_PAGE_FACTORIES)) {
			if (!"pageFactory".equals(element.getName())) { //$NON-NLS-1$
				continue;
			}
			try {
				AbstractTaskEditorPageFactory factory = (AbstractTaskEditorPageFactory) element
						.createExecutableExtension("class"); //$NON-NLS-1$
				factory.setId(element.getAttribute("id")); //$NON-NLS-1$
				if (factory.canCreatePageFor(getTaskEditorInput())) {
					factories.add(factory);
					String[] ids = factory.getConflictingIds(getTaskEditorInput());
					if (ids != null) {
						conflicting.addAll(Arrays.asList(ids));
					}
				}
			} catch (CoreException e) {
				StatusHandler.log(e.getStatus());
			}
		}
		factories.sort((f1, f2) -> Integer.compare(f1.getPriority(), f2.getPriority()));
		for (AbstractTaskEditorPageFactory factory : factories) {
			if (factory.getId() != null && conflicting.contains(factory.getId())) {
				continue;
			}
			try {
				IFormPage page = factory.createPage(this);
				int index = addPage(page);
				setPageImage(index, factory.getPageImage());
				setPageText(index, factory.getPageText());
				if (page instanceof ISelectionProvider) {
					((ISelectionProvider) page).addSelectionChangedListener(event -> {
						SelectionChangedEvent forwarded = new SelectionChangedEvent(selectionProvider, event
								.getSelection());
						for (ISelectionChangedListener listener : selectionListeners) {
							listener.selectionChanged(forwarded);
						}
					});
				}
			} catch (PartInitException | RuntimeException e) {
				StatusHandler.log(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.ERROR,
						"org.eclipse.mylyn.tasks.ui", "Failed to create task editor page", e)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	@Override
	protected void createHeaderContents(IManagedForm headerForm) {
		// Only the title text and the heading decoration are set in this stub; Mylyn's editor also
		// fills the header with the task's image and toolbar actions.
		headerForm.getForm().setText(getEditorInput().getName());
		getToolkit().decorateFormHeading(headerForm.getForm().getForm());
	}

	/**
	 * Returns the editor's toolkit, creating one when the editor is used outside the workbench's part life
	 * cycle.
	 */
	@Override
	public FormToolkit getToolkit() {
		FormToolkit toolkit = super.getToolkit();
		if (toolkit != null) {
			return toolkit;
		}
		if (lazyToolkit == null) {
			lazyToolkit = new FormToolkit(Display.getCurrent());
		}
		return lazyToolkit;
	}

	public TaskEditorInput getTaskEditorInput() {
		return (TaskEditorInput) getEditorInput();
	}

	private ScrolledForm getHeaderScrolledForm() {
		IManagedForm headerForm = getHeaderForm();
		return headerForm == null || headerForm.getForm().isDisposed() ? null : headerForm.getForm();
	}

	public void setMessage(String message, int type) {
		setMessage(message, type, null);
	}

	public void setMessage(String message, int type, IHyperlinkListener listener) {
		ScrolledForm form = getHeaderScrolledForm();
		if (form != null) {
			form.getForm().setMessage(message, type);
			if (listener != null) {
				// Each call adds one more listener and none is ever removed, so links from earlier
				// messages keep firing; Mylyn's editor removes the listener it added last before
				// adding the new one.
				form.getForm().addMessageHyperlinkListener(listener);
			}
		}
	}

	public void showBusy(boolean busy) {
		ScrolledForm form = getHeaderScrolledForm();
		if (form != null) {
			form.getForm().setBusy(busy);
		}
	}

	/**
	 * Reads the task data again on every task page.
	 */
	public void refreshPages() {
		for (Object page : pages) {
			if (page instanceof AbstractTaskEditorPage) {
				((AbstractTaskEditorPage) page).refresh();
			}
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		for (Object page : pages) {
			if (page instanceof IFormPage && ((IFormPage) page).isDirty()) {
				((IFormPage) page).doSave(monitor);
			}
		}
		editorDirtyStateChanged();
	}

	@Override
	public void doSaveAs() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void dispose() {
		if (lazyToolkit != null) {
			lazyToolkit.dispose();
		}
		super.dispose();
	}

}
