/*
 * Editor section listing the revisions linked to a Polarion work item, with controls to link
 * another one by id. createControl first collects the "type.revision" attributes and checks them
 * for incoming changes. If any has them, the section contents are built at once; otherwise they
 * are built on first expansion. The contents are a three-column table, or a "No revisions" label,
 * followed by a digits-only id field with Browse and Create buttons. Create saves the page and
 * marks it busy, then runs a job that calls the SOAP addRevision. On the UI thread the job then
 * clears the field, refreshes the page and schedules a task synchronization.
 */
package com.selvovo.internal.polarion.ui.editor;

import com.polarion.alm.ws.client.types.Revision;
import com.selvovo.internal.polarion.core.PolarionCorePlugin;
import com.selvovo.internal.polarion.core.PolarionUtil;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.exceptions.PolarionException;
import com.selvovo.internal.polarion.ui.PolarionImages;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.internal.tasks.ui.editors.EditorUtil;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.sync.SynchronizationJob;
import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class PolarionRevisionsPart extends AbstractTaskEditorPart {

	/**
	 * True when at least one revision attribute has incoming changes; decides whether the section
	 * is built expanded.
	 */
	private boolean hasIncoming;

	/**
	 * Null until expandSection runs; the expansion listener uses that to build the contents only
	 * once.
	 */
	private Composite revisionsComposite;

	/**
	 * Set by initialize; used for the section title count and as the table input.
	 */
	private List<TaskAttribute> revisions;

	private Text commitText;

	/**
	 * Created only when there is at least one revision.
	 */
	private TableViewer revisionsViewer;

	private Button browseRevisionsButton;

	/**
	 * Enabled only while the id field holds non-blank text.
	 */
	private Button createRevisionButton;

	/**
	 * Columns 0, 1 and 2 show the revision's "revision.name", "revision.message" and
	 * "revision.author" sub-attributes, with the revision icon only in column 0; rows with
	 * incoming changes get the incoming color.
	 */
	public class RevisionsLabelProvider extends LabelProvider implements ITableLabelProvider, IColorProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return PolarionImages.getImage(PolarionImages.ICON_REVISION);
			}
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			TaskAttribute attribute = (TaskAttribute) element;
			switch (columnIndex) {
			case 0:
				return attribute.getAttribute("revision.name").getValue();
			case 1:
				return attribute.getAttribute("revision.message").getValue();
			case 2:
				return attribute.getAttribute("revision.author").getValue();
			}
			// Any column index beyond the three created columns gets no text.
			return null;
		}

		@Override
		public Color getBackground(Object element) {
			TaskAttribute attribute = (TaskAttribute) element;
			if (getModel().hasIncomingChanges(attribute)) {
				return getTaskEditorPage().getAttributeEditorToolkit().getColorIncoming();
			}
			// Null keeps the table's default background.
			return null;
		}

		@Override
		public Color getForeground(Object element) {
			return null;
		}

	}

	public PolarionRevisionsPart() {
		setPartName("Revisions");
	}

	@Override
	public void createControl(final Composite parent, final FormToolkit toolkit) {
		// Must run before createSection, which reads hasIncoming, and before the title, which
		// reads revisions.size(); for example three revisions give the title "Revisions (3)".
		initialize();

		final Section section = createSection(parent, toolkit, hasIncoming);
		section.setText(getPartName() + " (" + revisions.size() + ")");
		if (hasIncoming) {
			expandSection(toolkit, section);
		} else {
			section.addExpansionListener(new ExpansionAdapter() {
				@Override
				public void expansionStateChanged(ExpansionEvent e) {
					// Building only while revisionsComposite is null means collapsing and
					// expanding again reuses the existing contents.
					if (revisionsComposite == null) {
						expandSection(toolkit, section);
						// The form is reflowed so it makes room for the contents just added.
						getTaskEditorPage().reflow();
					}
				}
			});
		}

		setSection(toolkit, section);
	}

	private void expandSection(final FormToolkit toolkit, final Section section) {
		revisionsComposite = toolkit.createComposite(section);
		revisionsComposite.setLayout(EditorUtil.createSectionClientLayout());
		revisionsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// With no revisions, the label replaces the table and revisionsViewer stays null.
		if (revisions.size() > 0) {
			createRevisionsTable(toolkit, revisionsComposite);
		} else {
			toolkit.createLabel(revisionsComposite, "No revisions");
		}
		// The buttons are created in both cases, so a first revision can be linked from the empty
		// state.
		createButtons(revisionsComposite, toolkit);

		toolkit.paintBordersFor(revisionsComposite);
		section.setClient(revisionsComposite);
	}

	private void createButtons(Composite composite, FormToolkit toolkit) {
		Composite actionComposite = toolkit.createComposite(composite);
		// Four columns on one row: the id field and two buttons use three of them.
		GridLayout layout = new GridLayout(4, false);
		layout.horizontalSpacing = 10;
		actionComposite.setLayout(layout);
		GridData actionLayoutData = new GridData(SWT.FILL, SWT.TOP, true, true);
		actionLayoutData.minimumWidth = 300;
		actionComposite.setLayoutData(actionLayoutData);

		GridData commitLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		commitLayoutData.widthHint = 50;
		commitText = toolkit.createText(actionComposite, "", SWT.FLAT);
		commitText.setLayoutData(commitLayoutData);

		commitText.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TREE_BORDER);
		commitText.setEditable(true);
		// only digits may be entered
		commitText.addListener(SWT.Verify, new Listener() {
			public void handleEvent(Event e) {
				String string = e.text;
				// A Verify event's text is whatever is being inserted, typed or pasted; one
				// non-digit cancels the whole insertion, so pasting "12a" inserts nothing.
				// Deletion arrives with empty text and passes.
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (!('0' <= chars[i] && chars[i] <= '9')) {
						e.doit = false;
						return;
					}
				}
			}
		});
		// Pressing Enter in the field does the same as the Create button, when that is enabled.
		commitText.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				if (createRevisionButton.isEnabled()) {
					createRevision();
				}
			}

		});
		commitText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Keeps Create in step with every change to the field, including text set by
				// Browse.
				updateButtonEnablement();
			}

		});

		browseRevisionsButton = toolkit.createButton(actionComposite, "&Browse...", SWT.PUSH);
		browseRevisionsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browseRevisions();
			}
		});

		createRevisionButton = toolkit.createButton(actionComposite, "Crea&te", SWT.PUSH);
		createRevisionButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				createRevision();
			}
		});

		// Runs after createRevisionButton exists, since updateButtonEnablement uses it; the field
		// starts empty, so Create starts disabled.
		updateButtonEnablement();

		toolkit.paintBordersFor(actionComposite);
	}

	protected void browseRevisions() {
		Shell shell = getControl().getShell();
		FilteredRevisionSelectionDialog dialog = new FilteredRevisionSelectionDialog(shell, getModel()
				.getTaskRepository());
		// On cancel the field is left unchanged; on OK the first chosen revision's name is written
		// into it, and the modify listener then updates Create.
		int result = dialog.open();
		if (result == Dialog.OK) {
			Revision revision = (Revision) dialog.getFirstResult();
			commitText.setText(revision.getName());
		}
	}

	protected void updateButtonEnablement() {
		// Blank text, even after trimming surrounding whitespace, disables Create.
		boolean hasRevision = commitText.getText().trim().length() != 0;
		createRevisionButton.setEnabled(hasRevision);
	}

	protected void createRevision() {
		final AbstractTaskEditorPage page = getTaskEditorPage();
		// If saving or scheduling throws, busy state is cleared before rethrowing. Otherwise it is
		// cleared once the add has succeeded or failed.
		try {
			page.showEditorBusy(true);
			// The page is saved before the job is scheduled, so its edits are stored before the
			// refresh and synchronization that follow a successful add.
			page.doSave(new NullProgressMonitor());
			// The id is read here on the UI thread; the job runs on a worker thread and does not
			// touch the widget.
			final String commitId = commitText.getText();
			Job createRevisionJob = new Job("Creating linked revision...") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					TaskRepository taskRepository = getTaskEditorPage().getTaskRepository();
					PolarionClient client = PolarionCorePlugin.getRepositoryConnector()
							.getClientManager().getClient(taskRepository);
					// The task id is passed through PolarionUtil.decode to get the work item URI
					// that addRevision takes.
					String workitemUri = PolarionUtil.decode(getTaskData().getTaskId());
					try {
						client.getSoapClient().addRevision(monitor, workitemUri, commitId);
						// Widget and page updates are posted to the display thread because this
						// code runs inside the job.
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
							public void run() {
								page.showEditorBusy(false);
								commitText.setText("");
								updateButtonEnablement();
								page.refresh();
								// The synchronization runs as its own job after the refresh has
								// been requested.
								synchronizeTask();
							}

							private void synchronizeTask() {
								Set<ITask> tasks = new HashSet<ITask>();
								tasks.add(getModel().getTask());
								SynchronizationJob synchronizeTasksJob = TasksUiPlugin.getTaskJobFactory()
										.createSynchronizeTasksJob(PolarionCorePlugin.getRepositoryConnector(),
												getModel().getTaskRepository(), tasks);
								synchronizeTasksJob.schedule();
							}
						});
					} catch (PolarionException e) {
						// On failure only the busy state is cleared; the field keeps the entered
						// id.
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
							public void run() {
								page.showEditorBusy(false);
							}
						});
						// The exception's status becomes this job's result.
						return e.getStatus();
					}
					return Status.OK_STATUS;
				}

			};
			createRevisionJob.schedule();
		} catch (RuntimeException e) {
			page.showEditorBusy(false);
			throw e;
		}
	}

	private void createRevisionsTable(FormToolkit toolkit, Composite revisionsComposite) {
		Table revisionsTable = toolkit.createTable(revisionsComposite, SWT.FULL_SELECTION);
		revisionsTable.setLinesVisible(true);
		revisionsTable.setHeaderVisible(true);
		revisionsTable.setLayout(new GridLayout());
		// The table fills horizontally with a width hint of 500 and does not take extra vertical
		// space.
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).hint(500, SWT.DEFAULT)
				.applyTo(revisionsTable);

		revisionsTable.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TREE_BORDER);
		TableColumn commitColumn = new TableColumn(revisionsTable, SWT.LEFT);
		commitColumn.setText("Name");
		commitColumn.setWidth(50);
		commitColumn.setMoveable(true);

		TableColumn messageColumn = new TableColumn(revisionsTable, SWT.LEFT);
		messageColumn.setText("Message");
		messageColumn.setWidth(400);
		messageColumn.setMoveable(true);

		TableColumn authorColumn = new TableColumn(revisionsTable, SWT.LEFT);
		authorColumn.setText("Author");
		authorColumn.setWidth(100);
		authorColumn.setMoveable(true);

		revisionsViewer = new TableViewer(revisionsTable);
		// Hash lookup speeds up the viewer's mapping from elements to rows, and it relies on the
		// elements' equals and hashCode.
		revisionsViewer.setUseHashlookup(true);
		// Turns on per-cell tooltips for the viewer; NO_RECREATE reuses one tooltip window.
		ColumnViewerToolTipSupport.enableFor(revisionsViewer, ToolTip.NO_RECREATE);
		// ArrayContentProvider accepts the List passed to setInput and yields its elements as
		// rows.
		revisionsViewer.setContentProvider(new ArrayContentProvider());
		revisionsViewer.setLabelProvider(new RevisionsLabelProvider());
		revisionsViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				ISelection selection = event.getSelection();
				if (selection instanceof IStructuredSelection) {
					IStructuredSelection structuredSelection = (IStructuredSelection) selection;
					// A double-click opens the public URL that the connector builds from the first
					// selected revision's name.
					TaskAttribute revision = (TaskAttribute) structuredSelection.getFirstElement();
					String revisionName = revision.getAttribute("revision.name").getValue();
					String revisionUrl = PolarionCorePlugin.getRepositoryConnector().getPublicRevisionUrl(
							getTaskEditorPage().getTaskRepository(), revisionName);
					TasksUiUtil.openUrl(revisionUrl);
				}
			}
		});
		// The editor page is registered as a listener, so it is notified when the row selection
		// changes.
		revisionsViewer.addSelectionChangedListener(getTaskEditorPage());
		revisionsViewer.setInput(revisions);
	}

	private void initialize() {
		// Collects all attributes of type "type.revision"; the loop below stops at the first one
		// with incoming changes, since one is enough to set hasIncoming.
		revisions = getTaskData().getAttributeMapper().getAttributesByType(getTaskData(),
				"type.revision");
		for (TaskAttribute revisionAttribute : revisions) {
			if (getModel().hasIncomingChanges(revisionAttribute)) {
				hasIncoming = true;
				break;
			}
		}

	}

}
