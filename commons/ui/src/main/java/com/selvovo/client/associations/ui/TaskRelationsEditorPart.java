/*
 * Builds the task editor's relations section and carries out add and remove through pluggable
 * providers. initialize must run before createControl, because it hands each provider the page's
 * model and providers read task data through that model. The tree's roots are the enabled
 * providers, and their children are the relations each provider reads. Add and remove both
 * snapshot every root attribute as a text fingerprint, let the provider edit the task data, then
 * report each attribute whose fingerprint changed to the model and redraw the tree. A provider's
 * CoreException is shown in the editor header instead of propagating.
 */
package com.selvovo.client.associations.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.mylyn.internal.provisional.commons.ui.CommonImages;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

import com.selvovo.client.associations.core.CustomTaskRelation;
import com.selvovo.client.associations.core.TaskRelation;

/**
 * The "Relations" section of a task editor page: a tree with one folder per enabled provider holding its
 * relations, and buttons that add a relation of a kind the providers offer or remove the selected one. The
 * attributes an add or remove changed are reported to the model, so the editor becomes dirty.
 */
public class TaskRelationsEditorPart extends AbstractTaskEditorPart {

	/**
	 * Holds every provider given to the constructor, enabled or not; only those whose isEnabled is
	 * true at the moment of a call are shown or asked to add.
	 */
	private final List<AbstractCustomRelationsProvider> providers;

	private TreeViewer viewer;

	/**
	 * Creates the part contributed to every task editor page: the relations of the task's relations attribute.
	 */
	public TaskRelationsEditorPart() {
		// The default part has a single provider, the one backed by the task_relations attribute.
		this(Collections.<AbstractCustomRelationsProvider> singletonList(new TaskRelationsProvider()));
	}

	public TaskRelationsEditorPart(List<AbstractCustomRelationsProvider> providers) {
		this.providers = providers;
		setPartName(Messages.TaskRelationsEditorPart_Relations);
	}

	@Override
	public void initialize(AbstractTaskEditorPage taskEditorPage) {
		super.initialize(taskEditorPage);
		for (AbstractCustomRelationsProvider provider : providers) {
			provider.setModel(taskEditorPage.getModel());
		}
	}

	/**
	 * This is evaluated again on every call, so a provider that becomes enabled or disabled is
	 * picked up at the next refresh, add or remove.
	 */
	private List<AbstractCustomRelationsProvider> getEnabledProviders() {
		List<AbstractCustomRelationsProvider> enabled = new ArrayList<AbstractCustomRelationsProvider>();
		for (AbstractCustomRelationsProvider provider : providers) {
			if (provider.isEnabled()) {
				enabled.add(provider);
			}
		}
		return enabled;
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		// The section opens expanded only if some enabled provider already has a relation; the |=
		// still asks every provider.
		boolean hasRelations = false;
		for (AbstractCustomRelationsProvider provider : getEnabledProviders()) {
			hasRelations |= provider.hasChildren(provider);
		}
		Section section = createSection(parent, toolkit, hasRelations);
		Composite composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout(2, false));
		viewer = new TreeViewer(toolkit.createTree(composite, SWT.SINGLE));
		// The tree takes the first column and spans two rows, so Add and Remove stack in the
		// second column beside it.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		data.heightHint = 100;
		viewer.getControl().setLayoutData(data);
		viewer.setContentProvider(new RelationsContentProvider());
		viewer.setLabelProvider(new RelationsLabelProvider());
		// The input only starts the viewer: RelationsContentProvider ignores it and returns the
		// enabled providers as roots.
		viewer.setInput(providers);
		viewer.expandAll();
		viewer.addSelectionChangedListener(getTaskEditorPage());

		Button addButton = toolkit.createButton(composite, Messages.TaskRelationsEditorPart_Add, SWT.PUSH);
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		// Enablement is decided once, when the control is built; the click handler computes the
		// kinds again when it opens the dialog.
		addButton.setEnabled(!getAddableKinds().isEmpty());
		addButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				AddRelationDialog dialog = new AddRelationDialog(composite.getShell(), getAddableKinds());
				if (dialog.open() == Window.OK) {
					// dialog.kind is the singular category label chosen in the combo and
					// dialog.url is the raw text; addRelation picks the provider and shows any
					// refusal.
					addRelation(dialog.kind, dialog.url);
				}
			}
		});
		final Button removeButton = toolkit.createButton(composite, Messages.TaskRelationsEditorPart_Remove,
				SWT.PUSH);
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		// Starts disabled because nothing is selected; the listener below enables it only while
		// exactly one relation, not a folder, is selected.
		removeButton.setEnabled(false);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent e) {
				removeButton.setEnabled(getSelectedPath() != null);
			}
		});
		removeButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				TreePath path = getSelectedPath();
				if (path != null) {
					// The first segment is the provider folder, since folders are the only roots;
					// the last segment is the relation to remove.
					removeRelation((AbstractCustomRelationsProvider) path.getFirstSegment(), path.getLastSegment());
				}
			}
		});
		toolkit.paintBordersFor(composite);
		section.setClient(composite);
		setSection(toolkit, section);
	}

	private TreePath getSelectedPath() {
		TreePath[] paths = ((ITreeSelection) viewer.getSelection()).getPaths();
		// A path of two segments is a folder followed by a relation. A selected folder has one
		// segment and gives null, and so does an empty or multiple selection.
		return paths.length == 1 && paths[0].getSegmentCount() == 2 ? paths[0] : null;
	}

	/**
	 * @return the relation kinds that can be added: the singular labels of the enabled providers that add
	 *         relations
	 */
	public List<String> getAddableKinds() {
		List<String> kinds = new ArrayList<String>();
		for (AbstractCustomRelationsProvider provider : getEnabledProviders()) {
			if (provider.canAddCustomRelation()) {
				kinds.add(provider.getRelationCategoryLabel(false));
			}
		}
		return kinds;
	}

	/**
	 * Adds a relation through the first enabled provider that handles the kind.
	 * 
	 * @return whether a relation was added; a provider's refusal is shown in the editor's header
	 */
	public boolean addRelation(String kind, String url) {
		// Only the first enabled provider that can add and accepts the kind is used; if none does,
		// nothing changes and false comes back without a message.
		for (AbstractCustomRelationsProvider provider : getEnabledProviders()) {
			if (provider.canAddCustomRelation() && provider.canHandleRelationKind(kind)) {
				// The snapshot is taken just before the provider's edit, so the comparison
				// afterwards shows only what the provider changed.
				Map<String, String> before = fingerprints();
				try {
					provider.addCustomRelation(url);
				} catch (CoreException e) {
					// On a refusal, nothing is reported to the model and the tree stays as it was.
					showStatus(e.getStatus());
					return false;
				}
				relationsChanged(before);
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes a relation through the provider whose category holds it.
	 * 
	 * @return whether the provider removed it; a provider's refusal is shown in the editor's header
	 */
	public boolean removeRelation(AbstractCustomRelationsProvider provider, Object relation) {
		Map<String, String> before = fingerprints();
		try {
			// The provider gets the relation's URL rather than the object, so it can remove every
			// relation it holds with that URL.
			provider.removeCustomRelation(getUrl(relation));
		} catch (CoreException e) {
			showStatus(e.getStatus());
			return false;
		}
		relationsChanged(before);
		return true;
	}

	/**
	 * Turns a tree element into its URL: a custom relation gives the URL of the relation it wraps,
	 * a plain relation its own, and anything else its string form ("null" for null). The label
	 * provider uses the same text, so a row shows the URL that remove will match.
	 */
	private static String getUrl(Object relation) {
		if (relation instanceof CustomTaskRelation) {
			return ((CustomTaskRelation) relation).getTaskRelation().getUrl();
		} else if (relation instanceof TaskRelation) {
			return ((TaskRelation) relation).getUrl();
		}
		return String.valueOf(relation);
	}

	/**
	 * Only ERROR severity is shown as an error; every other severity, such as the WARNING for an
	 * empty URL, appears as a warning.
	 */
	private void showStatus(IStatus status) {
		getTaskEditorPage().getTaskEditor().setMessage(status.getMessage(),
				status.getSeverity() == IStatus.ERROR ? IMessageProvider.ERROR : IMessageProvider.WARNING);
	}

	/**
	 * Reports each root attribute the provider added or changed to the model, then shows the relations again.
	 */
	private void relationsChanged(Map<String, String> before) {
		// Attributes the provider created have no entry in before, so their fingerprint never
		// equals the null lookup and they are reported as changed; only attributes still present
		// are visited.
		for (TaskAttribute attribute : getTaskData().getRoot().getAttributes().values()) {
			if (!fingerprint(attribute).equals(before.get(attribute.getId()))) {
				getModel().attributeChanged(attribute);
			}
		}
		// Add and remove are public and may run before createControl or after disposal; the model
		// is still updated then, and only the redraw is skipped.
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.refresh();
			viewer.expandAll();
			getTaskEditorPage().reflow();
		}
	}

	private Map<String, String> fingerprints() {
		Map<String, String> fingerprints = new HashMap<String, String>();
		for (TaskAttribute attribute : getTaskData().getRoot().getAttributes().values()) {
			fingerprints.put(attribute.getId(), fingerprint(attribute));
		}
		return fingerprints;
	}

	/**
	 * The fingerprint covers the id, the value list, the metadata values and, recursively, every
	 * child, so a change at any depth alters the root attribute's text. For task_relations with
	 * the single value a, no metadata values and no children, the result is
	 * task_relations=[a]{}{}.
	 */
	private static String fingerprint(TaskAttribute attribute) {
		StringBuilder sb = new StringBuilder();
		sb.append(attribute.getId()).append('=').append(attribute.getValues()).append(
				attribute.getMetaData().getValues()).append('{');
		for (TaskAttribute child : attribute.getAttributes().values()) {
			sb.append(fingerprint(child)).append(',');
		}
		return sb.append('}').toString();
	}

	/**
	 * The tree has two levels: enabled providers as roots and their relations as leaves. getParent
	 * returns null, and the selection code works from tree paths instead.
	 */
	private class RelationsContentProvider implements ITreeContentProvider {

		public Object[] getElements(Object inputElement) {
			return getEnabledProviders().toArray();
		}

		public Object[] getChildren(Object parentElement) {
			// Only providers have children, and each is asked with itself as the input element.
			return parentElement instanceof AbstractCustomRelationsProvider ? ((AbstractCustomRelationsProvider) parentElement)
					.getElements(parentElement)
					: new Object[0];
		}

		public Object getParent(Object element) {
			return null;
		}

		public boolean hasChildren(Object element) {
			return element instanceof AbstractCustomRelationsProvider
					&& ((AbstractCustomRelationsProvider) element).hasChildren(element);
		}

	}

	/**
	 * Folders take the provider's plural category label and folder image; relations show their URL
	 * and no image.
	 */
	private static class RelationsLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof AbstractCustomRelationsProvider) {
				return ((AbstractCustomRelationsProvider) element).getRelationCategoryLabel(true);
			}
			return getUrl(element);
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof AbstractCustomRelationsProvider) {
				return CommonImages.getImage(((AbstractCustomRelationsProvider) element).getFolderImage());
			}
			return null;
		}

	}

	/**
	 * Collects a kind and a URL. okPressed copies the values into fields because the widgets are
	 * disposed once the dialog closes, and the caller reads the fields after open returns OK.
	 */
	private static class AddRelationDialog extends Dialog {

		private final List<String> kinds;

		private Combo kindCombo;

		private Text urlText;

		private String kind;

		private String url;

		AddRelationDialog(Shell shell, List<String> kinds) {
			super(shell);
			this.kinds = kinds;
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText(Messages.TaskRelationsEditorPart_Add_Relation);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);
			composite.setLayout(new GridLayout(2, false));
			new Label(composite, SWT.NONE).setText(Messages.TaskRelationsEditorPart_Kind);
			kindCombo = new Combo(composite, SWT.READ_ONLY);
			kindCombo.setItems(kinds.toArray(new String[0]));
			// Preselects the first offered kind; the combo is read-only, so when kinds exist the
			// text sent on OK is one of the offered labels.
			kindCombo.select(0);
			new Label(composite, SWT.NONE).setText(Messages.TaskRelationsEditorPart_URL);
			urlText = new Text(composite, SWT.BORDER);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			data.widthHint = 300;
			urlText.setLayoutData(data);
			urlText.setFocus();
			return composite;
		}

		@Override
		protected void okPressed() {
			kind = kindCombo.getText();
			url = urlText.getText();
			super.okPressed();
		}

	}

}
