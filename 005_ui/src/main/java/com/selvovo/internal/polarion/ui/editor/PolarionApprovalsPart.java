/*
 * Shows a task's approvals in a collapsible section: a table of approvee and status, plus a text
 * field with person completion and a button that adds approvees. Approvals are the task data
 * attributes of type "type.approval", reread into the approvals field by refreshApprovals.
 * initialize must run before the section is built, so that the count and the incoming flag are
 * set. The section content is built at once when an approval has incoming changes, and otherwise
 * on first expansion. Adding, editing a status and removing all change the task data in place,
 * mark the approval's value ("approval.new", "approval.update", "approval.toberemoved") and report
 * the attribute to the model.
 */
package com.selvovo.internal.polarion.ui.editor;

import com.selvovo.internal.polarion.core.PolarionAttribute;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.mylyn.internal.provisional.commons.ui.CommonImages;
import org.eclipse.mylyn.internal.tasks.ui.editors.EditorUtil;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.fieldassist.ContentAssistCommandAdapter;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class PolarionApprovalsPart extends AbstractTaskEditorPart {

	/**
	 * Acts on the selected row, and its enablement follows the table selection through
	 * updateButtonEnablement. The refresh re-runs the viewer filter so that the marked row
	 * disappears.
	 */
	final Action removeApprovalAction = new Action("Remove") {

		@Override
		public void run() {
			removeApproval();
			approvalsViewer.refresh();
		}
	};

	/**
	 * Set by initialize when an approval has incoming changes. It decides whether the section is
	 * built and expanded right away.
	 */
	private boolean hasIncoming;

	private Composite approvalsComposite;

	/**
	 * Shared by the section title, the table input and the lazy build. refreshApprovals replaces
	 * this list rather than changing it, so the viewer needs setInput again after a reread.
	 */
	private List<TaskAttribute> approvals;
	private Text newApproveeText;
	private Button createApprovalButton;
	/**
	 * Null until a table exists, which happens only when approvals exist at expansion or when the
	 * first approval is added. updateButtonEnablement and createApproval check for null before
	 * using it.
	 */
	private TableViewer approvalsViewer;
	private Composite viewerComposite;
	/**
	 * Kept from createControl so that createApproval can build the table later.
	 */
	private FormToolkit toolkit;

	/**
	 * Column 0 shows the approvee with a person icon and column 1 shows the status. Rows the model
	 * reports as having incoming changes get the page's incoming background.
	 */
	public class ApprovalLabelProvider extends LabelProvider implements ITableLabelProvider, IColorProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return CommonImages.getImage(CommonImages.PERSON);
			}
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			final TaskAttribute attribute = (TaskAttribute) element;
			switch (columnIndex) {
			case 0:
				final TaskAttribute userAttribute = attribute.getAttribute("approval.user");
				// The approval.user child is shown through the person the attribute mapper builds
				// from it.
				return getModel().getTaskData().getAttributeMapper().getRepositoryPerson(userAttribute).toString();
			case 1:
				final TaskAttribute status = attribute.getAttribute("approval.status");
				if (status == null) {
					return "-";
				}
				PolarionAttribute.ApprovalStatus approvalStatus = PolarionAttribute.ApprovalStatus.fromId(status.getValue());
				// A status id that fromId does not recognize is shown raw. A row without a status
				// child shows "-".
				return approvalStatus != null ? approvalStatus.getLabel() : status.getValue();
			}
			return null;
		}

		@Override
		public Color getBackground(Object element) {
			final TaskAttribute attribute = (TaskAttribute) element;
			if (getModel().hasIncomingChanges(attribute)) {
				return getTaskEditorPage().getAttributeEditorToolkit().getColorIncoming();
			}
			return null;
		}

		@Override
		public Color getForeground(Object element) {
			return null;
		}

	}

	public PolarionApprovalsPart() {
		setPartName("Approvals");
	}

	@Override
	public void createControl(Composite parent, final FormToolkit toolkit) {
		this.toolkit = toolkit;
		initialize();
		final Section section = createSection(parent, toolkit, hasIncoming);

		// The count is taken once, when the part is created. It includes approvals marked for
		// removal, since removal keeps them in the task data.
		section.setText(getPartName() + " (" + approvals.size() + ")");
		if (hasIncoming) {
			expandSection(toolkit, section);
		} else {
			// The null check on approvalsComposite makes the build run once, because later
			// collapse and expand events find it set and do nothing. reflow lets the page make
			// room for the new content.
			section.addExpansionListener(new ExpansionAdapter() {
				@Override
				public void expansionStateChanged(ExpansionEvent event) {
					if (approvalsComposite == null) {
						expandSection(toolkit, section);
						getTaskEditorPage().reflow();
					}
				}
			});
		}
		setSection(toolkit, section);
	}

	private void expandSection(FormToolkit toolkit, final Section section) {
		approvalsComposite = toolkit.createComposite(section);
		approvalsComposite.setLayout(EditorUtil.createSectionClientLayout());
		approvalsComposite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL));

		viewerComposite = toolkit.createComposite(approvalsComposite);
		viewerComposite.setLayout(EditorUtil.createSectionClientLayout());
		viewerComposite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL));

		// With no approvals, a label holds the place. createApproval later disposes it and builds
		// the table inside viewerComposite, which is why the table gets its own composite.
		if (approvals.size() > 0) {
			createApprovalsTable(toolkit, viewerComposite);
		} else {
			toolkit.createLabel(viewerComposite, "No approvals");
		}

		createButtons(approvalsComposite, toolkit);
		toolkit.paintBordersFor(approvalsComposite);
		toolkit.paintBordersFor(viewerComposite);

		section.setClient(approvalsComposite);
	}

	private void createButtons(Composite composite, FormToolkit toolkit) {

		Composite actionComposite = toolkit.createComposite(composite);
		// Six columns leave room on one row for the label, the text field and the button.
		GridLayout layout = new GridLayout(6, false);
		layout.horizontalSpacing = 10;
		actionComposite.setLayout(layout);
		GridData actionLayoutData = new GridData(SWT.FILL, SWT.TOP, true, true);
		actionLayoutData.minimumWidth = 300;
		actionComposite.setLayoutData(actionLayoutData);

		// new approvee entry
		toolkit.createLabel(actionComposite, "Approvee:");
		GridData approveeLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		approveeLayoutData.widthHint = 200;
		newApproveeText = toolkit.createText(actionComposite, "", SWT.FLAT);
		newApproveeText.setLayoutData(approveeLayoutData);
		newApproveeText.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TREE_BORDER);
		newApproveeText.setEditable(true);

		// Pressing Enter in the text field adds the approvee, the same as the button, when that is
		// enabled.
		newApproveeText.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				if (createApprovalButton.isEnabled()) {
					createApproval();
				}
			}
		});

		newApproveeText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				updateButtonEnablement();
			}
		});

		attachPersonProposal();

		createApprovalButton = toolkit.createButton(actionComposite, "Add A&pprovee", SWT.PUSH);
		createApprovalButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				createApproval();
			}
		});

		// The field starts empty, so the add button starts disabled.
		updateButtonEnablement();

		toolkit.paintBordersFor(actionComposite);
	}

	/**
	 * Proposals list people of the task repository, and accepting one replaces the whole field
	 * text. No auto-activation characters are passed, so proposals open through the content assist
	 * command.
	 */
	private void attachPersonProposal() {
		final IContentProposalProvider proposalProvider = TasksUi.getUiFactory().createPersonContentProposalProvider(
				getModel().getTaskRepository());

		ILabelProvider proposalLabelProvider = TasksUi.getUiFactory().createPersonContentProposalLabelProvider(
				getModel().getTaskRepository());

		ContentAssistCommandAdapter adapter = new ContentAssistCommandAdapter(newApproveeText,
				new TextContentAdapter(), proposalProvider, "org.eclipse.ui.edit.text.contentAssist.proposals",
				new char[0], true);

		adapter.setLabelProvider(proposalLabelProvider);
		adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
	}

	private void createApproval() {

		final TaskData taskData = getTaskData();

		// This local list is read before the new attribute exists. Its size picks the new key and
		// tells whether the table must be created, and it also counts approvals marked for
		// removal.
		List<TaskAttribute> approvals = taskData.getAttributeMapper().getAttributesByType(taskData,
				"type.approval");

		// Keys continue from the current count: with two approvals, the new one is "approvals.3".
		final TaskAttribute approval = taskData.getRoot().createAttribute(
				("approvals." + (approvals.size() + 1)));
		// The "approval.new" mark makes canEdit refuse status edits for this row. The row also has
		// no status child yet.
		approval.setValue("approval.new");
		approval.getMetaData().setType("type.approval");
		approval.createAttribute("approval.user").setValue(newApproveeText.getText());

		// The field is reread so that it includes the new attribute, and it becomes the input of a
		// table that already exists.
		refreshApprovals();
		if (approvalsViewer != null) {
			approvalsViewer.setInput(this.approvals);
		}

		// For the first approval, the placeholder label is disposed and the table is built, taking
		// the refreshed field list as its input.
		if (approvals.size() == 0) {
			for (Control control : viewerComposite.getChildren()) {
				control.dispose();
			}
			createApprovalsTable(toolkit, viewerComposite);
		}
		// The parent is laid out again so that the new table or row gets space, and only then is
		// the model told about the new approval.
		getControl().getParent().layout(true);
		getModel().attributeChanged(approval);
	}

	protected void removeApproval() {
		TaskAttribute taskAttribute = getSelectedApprovalAttribute();
		// The attribute stays in the task data with a removal marker. The viewer filter hides it
		// from then on, and the model sees the change.
		taskAttribute.setValue("approval.toberemoved");
		getModel().attributeChanged(taskAttribute);

	}

	/**
	 * Returns the first selected element, or null when nothing is selected.
	 */
	private TaskAttribute getSelectedApprovalAttribute() {
		IStructuredSelection structuredSelection = (IStructuredSelection) approvalsViewer.getSelection();
		return (TaskAttribute) structuredSelection.getFirstElement();
	}

	/**
	 * Remove is enabled only when a row is selected, and add only when the field has text.
	 * StringUtils.isEmpty treats only null and "" as empty, so text made only of spaces still
	 * enables the button.
	 */
	protected void updateButtonEnablement() {
		if (approvalsViewer != null) {
			removeApprovalAction.setEnabled(!approvalsViewer.getSelection().isEmpty());
		}
		boolean valid = !StringUtils.isEmpty(newApproveeText.getText());
		createApprovalButton.setEnabled(valid);
	}

	private void createApprovalsTable(FormToolkit toolkit, Composite parent) {
		final Table approvalsTable = toolkit.createTable(parent, SWT.FULL_SELECTION);
		approvalsTable.setLinesVisible(true);
		approvalsTable.setHeaderVisible(true);
		approvalsTable.setLayout(new GridLayout());
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).hint(500, SWT.DEFAULT)
				.applyTo(approvalsTable);
		approvalsTable.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TREE_BORDER);

		// This column has no editing support. The label provider gives it its text and icon by
		// column index 0.
		TableColumn userColumn = new TableColumn(approvalsTable, SWT.LEFT);
		userColumn.setText("User");
		userColumn.setWidth(300);
		userColumn.setMoveable(true);

		// create viewer
		approvalsViewer = new TableViewer(approvalsTable);
		approvalsViewer.setUseHashlookup(true);
		ColumnViewerToolTipSupport.enableFor(approvalsViewer, ToolTip.NO_RECREATE);

		TableViewerColumn statusColumn = new TableViewerColumn(approvalsViewer, SWT.LEFT);
		TableColumn column = statusColumn.getColumn();
		column.setText("Status");
		column.setWidth(200);
		column.setMoveable(true);

		// Status cells are edited in a combo that lists every ApprovalStatus value and that is
		// built anew each time a cell is edited.
		statusColumn.setEditingSupport(new EditingSupport(approvalsViewer) {

			@Override
			protected void setValue(Object element, Object value) {
				// A null value, as when no entry is chosen, leaves the approval unchanged.
				if (value == null) {
					return;
				}
				TaskAttribute attribute = (TaskAttribute) element;
				final TaskAttribute status = attribute.getAttribute("approval.status");
				status.setValue(((PolarionAttribute.ApprovalStatus) value).getId());

				// The parent value marks the approval as updated. The model is notified and the
				// viewer refreshed so the new label shows.
				attribute.setValue("approval.update");

				getModel().attributeChanged(attribute);
				approvalsViewer.refresh();
			}

			@Override
			protected Object getValue(Object element) {
				TaskAttribute attribute = (TaskAttribute) element;
				final TaskAttribute status = attribute.getAttribute("approval.status");
				return PolarionAttribute.ApprovalStatus.fromId(status.getValue());
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				ComboBoxViewerCellEditor cellEditor = new ComboBoxViewerCellEditor(approvalsTable);
				cellEditor.setContenProvider(new ArrayContentProvider());

				cellEditor.setInput(PolarionAttribute.ApprovalStatus.values());
				return cellEditor;
			}

			@Override
			protected boolean canEdit(Object element) {
				TaskAttribute attribute = (TaskAttribute) element;
				// Rows added in this editor are not editable, since they have no approval.status
				// child for getValue and setValue to read.
				return !attribute.getValue().equals("approval.new");
			}

		});

		approvalsViewer.setContentProvider(new ArrayContentProvider());
		approvalsViewer.setLabelProvider(new ApprovalLabelProvider());
		// The editor page also receives the table selection, alongside the listener below that
		// updates the remove action.
		approvalsViewer.addSelectionChangedListener(getTaskEditorPage());
		approvalsViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtonEnablement();
			}
		});
		
		// Hides rows whose value is "approval.toberemoved". removeApproval sets that mark, and
		// removeApprovalAction's refresh applies it.
		approvalsViewer.setFilters(new ViewerFilter[] {new ViewerFilter() {
			
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				
				TaskAttribute taskAttribute = (TaskAttribute) element;
				final boolean isRemoved = taskAttribute.getValue().equals("approval.toberemoved");
				return !isRemoved;
			}

		}});

		approvalsViewer.setInput(approvals);

		// context menu
		MenuManager menuManager = new MenuManager();
		// The menu is emptied and refilled each time it opens, and it holds only the remove
		// action.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {

			@Override
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(removeApprovalAction);
			}
		});
		Menu menu = menuManager.createContextMenu(approvalsTable);
		approvalsTable.setMenu(menu);

	}

	/**
	 * Must run before createSection in createControl, because it fills approvals and computes
	 * hasIncoming. The loop stops at the first approval with incoming changes.
	 */
	private void initialize() {
		refreshApprovals();

		for (TaskAttribute approvalAttribute : approvals) {
			if (getModel().hasIncomingChanges(approvalAttribute)) {
				hasIncoming = true;
				break;
			}
		}
	}

	/**
	 * Each call assigns a fresh list from the attribute mapper. The viewer keeps showing the old
	 * list until setInput is called with the new one.
	 */
	private void refreshApprovals() {
		approvals = getTaskData().getAttributeMapper().getAttributesByType(getTaskData(), "type.approval");
	}

}
