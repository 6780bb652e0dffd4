/*
 * Shows a task's work records as a section of the task editor, with a table of existing records,
 * fields to add one (time spent, type, comment) and a context-menu action to remove the selected
 * one. createControl first calls initialize, which loads the allowed work record types from the
 * repository configuration and collects the work-record attributes from the task data. The section
 * body is built at once when any record has incoming changes, and otherwise only on first
 * expansion. Create and remove save the editor, call the SOAP client in a background Job, then
 * return to the UI thread to clear the busy state, refresh the page and schedule a task
 * synchronization.
 */
package com.selvovo.internal.polarion.ui.editor;

import com.selvovo.internal.polarion.core.PolarionCorePlugin;
import com.selvovo.internal.polarion.core.PolarionTaskSchema;
import com.selvovo.internal.polarion.core.PolarionUtil;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.client.PolarionClientManager;
import com.selvovo.internal.polarion.core.exceptions.PolarionException;
import com.selvovo.internal.polarion.core.model.WorkRecordType;
import com.selvovo.internal.polarion.ui.PolarionImages;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.internal.tasks.ui.editors.EditorUtil;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.sync.SynchronizationJob;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class PolarionWorkRecordsPart extends AbstractTaskEditorPart {

	/**
	 * Types allowed for the task's project and type; never null after initialize, since a missing
	 * list becomes empty. Feeds the type combo and lets the label provider turn stored type ids
	 * into names.
	 */
	private List<WorkRecordType> workRecordTypes;

	/**
	 * Offered in the table's context menu; updateButtonEnablement enables it only when a row is
	 * selected and the records are not locked.
	 */
	final Action removeWorkRecordAction = new Action("Remove") {
		@Override
		public void run() {
			removeWorkRecord();
		}
	};

	public PolarionWorkRecordsPart() {
		setPartName("Work Records");

	}

	/**
	 * Rows are work-record container attributes; the column indexes match the column order built
	 * in createWorkRecordsTable: user, type, time spent, comment.
	 */
	public class WorkRecordLabelProvider extends LabelProvider implements ITableLabelProvider, IColorProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return PolarionImages.getImage(PolarionImages.ICON_WORKRECORD);
			}
			return null;
		}

		/**
		 * Column 1 scans workRecordTypes for a matching id, so a stored id of a type no longer
		 * configured is shown as the raw id instead of a name.
		 */
		public String getColumnText(Object element, int columnIndex) {
			TaskAttribute attribute = (TaskAttribute) element;
			TaskData taskData = getModel().getTaskData();
			switch (columnIndex) {
			case 0:
				TaskAttribute userAttribute = attribute.getAttribute("workrecord.user");
				return taskData.getAttributeMapper().getRepositoryPerson(userAttribute).toString();
			case 1:
				String typeId = attribute.getAttribute("workrecord.type").getValue();
				for (WorkRecordType type : workRecordTypes) {
					if (type.getId().equals(typeId)) {
						return type.getName();
					}
				}
				return typeId;
			case 2:
				return attribute.getAttribute("workrecord.timespent").getValue();
			case 3:
				return attribute.getAttribute("workrecord.comment").getValue();
			}

			return null;
		}

		/**
		 * Rows whose attribute has incoming changes get the editor's incoming colour, matching how
		 * other parts mark unread changes.
		 */
		public Color getBackground(Object element) {
			TaskAttribute attribute = (TaskAttribute) element;
			if (getModel().hasIncomingChanges(attribute)) {
				return getTaskEditorPage().getAttributeEditorToolkit().getColorIncoming();
			}
			return null;
		}

		public Color getForeground(Object element) {
			return null;
		}
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		// Must run before createSection, because hasIncoming and workRecords are read right after;
		// for example, three records give the title "Work Records (3)".
		initialize();
		Section section = createSection(parent, toolkit, hasIncoming);
		section.setText(getPartName() + " (" + workRecords.size() + ")");

		if (hasIncoming) {
			expandSection(toolkit, section);
		} else {
			section.addExpansionListener(new ExpansionAdapter() {
				@Override
				public void expansionStateChanged(ExpansionEvent e) {
					// The null check makes the body be built once only; collapsing and expanding
					// again reuses it. reflow is needed because content is added after the page
					// was laid out.
					if (workRecordsComposite == null) {
						expandSection(toolkit, section);
						getTaskEditorPage().reflow();
					}
				}
			});
		}
		setSection(toolkit, section);
	}

	private void initializeWorkRecordTypes() {

		TaskRepository repository = getTaskEditorPage().getTaskRepository();

		PolarionClientManager clientManager = PolarionCorePlugin.getRepositoryConnector().getClientManager();
		PolarionClient client = clientManager.getClient(repository);

		String projectId = getTaskData().getRoot().getAttribute("project").getValue();
		String typeId = getTaskData().getRoot().getAttribute(PolarionTaskSchema.TYPE.getKey()).getValue();
		// The configuration may return null for a project/type pair, which is turned into an empty
		// list below.
		workRecordTypes = client.getRepositoryConfiguration().getWorkRecordTypes(projectId, typeId);
		if (workRecordTypes == null) {
			workRecordTypes = new ArrayList<WorkRecordType>();
		}
	}

	/**
	 * The table is created only when records exist, so workRecordsViewer stays null otherwise; the
	 * create controls are always built, so a first record can be added to an empty task.
	 */
	private void expandSection(FormToolkit toolkit, Section section) {
		workRecordsComposite = toolkit.createComposite(section);
		workRecordsComposite.setLayout(EditorUtil.createSectionClientLayout());
		workRecordsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		if (workRecords.size() > 0) {
			createLockHint(workRecordsComposite);
			createWorkRecordsTable(toolkit, workRecordsComposite);
		} else {
			toolkit.createLabel(workRecordsComposite, "No work records");
		}

		createButtons(workRecordsComposite, toolkit);
		toolkit.paintBordersFor(workRecordsComposite);
		section.setClient(workRecordsComposite);
	}

	/**
	 * Only reached from the branch that builds the table, so a task with no records shows no lock
	 * hint, though its controls are still disabled.
	 */
	private void createLockHint(Composite parent) {
		if (areWorkRecordsLocked()) {
			Label label = new Label(parent, SWT.NONE);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			label.setText("Work records are locked, no modification possible.");
			label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		}
	}

	private void createButtons(Composite composite, FormToolkit toolkit) {
		Composite actionComposite = toolkit.createComposite(composite);
		// Six columns hold the six controls in one row: time label, time field, type combo,
		// comment label, comment field, Create button.
		GridLayout layout = new GridLayout(6, false);
		layout.horizontalSpacing = 10;
		actionComposite.setLayout(layout);
		GridData actionLayoutData = new GridData(SWT.FILL, SWT.TOP, true, true);
		actionLayoutData.minimumWidth = 300;
		actionComposite.setLayoutData(actionLayoutData);

		toolkit.createLabel(actionComposite, "Time Spent:");
		GridData timeSpentLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		timeSpentLayoutData.widthHint = 50;
		timeSpentText = toolkit.createText(actionComposite, "", SWT.FLAT);
		timeSpentText.setLayoutData(timeSpentLayoutData);
		timeSpentText.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TREE_BORDER);
		timeSpentText.setEditable(true);
		// Pressing Enter in this field creates a record, the same as the button, when that is
		// enabled.
		timeSpentText.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				if (createWorkRecordButton.isEnabled()) {
					createWorkRecord();
				}
			}
		});
		// The decoration shows the duration validation result next to the field; it is disposed
		// together with the field.
		timeSpentDecoration = PolarionDurationUtil.createDurationValidatorDecoration(timeSpentText);
		timeSpentText.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(final DisposeEvent e) {
				timeSpentDecoration.dispose();
			}
		});
		// Every edit revalidates the duration, so Create is enabled only while the text is a valid
		// duration.
		timeSpentText.addModifyListener(new ModifyListener() {

			public void modifyText(final ModifyEvent e) {
				updateButtonEnablement();
			}
		});

		CCombo workRecordCombo = new CCombo(actionComposite, SWT.FLAT | SWT.READ_ONLY);
		workRecordCombo.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TEXT_BORDER);
		typeViewer = new ComboViewer(workRecordCombo);
		typeViewer.setContentProvider(new ArrayContentProvider());
		typeViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(final Object element) {
				return ((WorkRecordType) element).getName();
			}
		});
		typeViewer.setInput(workRecordTypes);
		// Preselects the first type so the viewer reports a selection and Create can be enabled
		// without the user choosing one; with no configured types nothing is selected and Create
		// stays disabled.
		workRecordCombo.select(0);

		toolkit.createLabel(actionComposite, "Comment:");
		GridData commentLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		commentLayoutData.widthHint = 200;
		commentText = toolkit.createText(actionComposite, "", SWT.FLAT);
		commentText.setLayoutData(commentLayoutData);
		commentText.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TREE_BORDER);
		commentText.setEditable(true);
		// Enter in the comment field also creates a record when the button is enabled.
		commentText.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				if (createWorkRecordButton.isEnabled()) {
					createWorkRecord();
				}
			}
		});

		createWorkRecordButton = toolkit.createButton(actionComposite, "Crea&te", SWT.PUSH);
		createWorkRecordButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				createWorkRecord();
			}
		});

		// Called last because updateButtonEnablement reads the text fields, the combo and the
		// button, which are all assigned above.
		updateButtonEnablement();
		toolkit.paintBordersFor(actionComposite);
	}

	/**
	 * Saves first so pending editor edits are kept across the refresh that follows. The record URI
	 * is read here on the UI thread, because the job runs off it and must not touch widgets.
	 */
	protected void removeWorkRecord() {
		final AbstractTaskEditorPage page = getTaskEditorPage();
		try {
			page.showEditorBusy(true);
			page.doSave(new NullProgressMonitor());
			final String recordUri = getSelectedWorkRecordUri();
			Job deleteWorkRecordJob = new Job("Deleting work record") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					final TaskRepository taskRepository = getTaskEditorPage().getTaskRepository();
					final PolarionClient client = PolarionCorePlugin.getRepositoryConnector()
							.getClientManager().getClient(taskRepository);
					// The task id holds the work item URI in encoded form; the SOAP call takes the
					// decoded URI.
					String workitemUri = PolarionUtil.decode(getTaskData().getTaskId());
					try {
						client.getSoapClient().removeWorkRecord(monitor, workitemUri, recordUri);
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
							public void run() {
								page.showEditorBusy(false);
								updateButtonEnablement();
								page.refresh();
								synchronizeTask();
							}
						});
					} catch (PolarionException e) {
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
							public void run() {
								page.showEditorBusy(false);
							}
						});
						// The failure status is returned to the job framework for reporting; the
						// busy state is still cleared on the UI thread.
						return e.getStatus();
					}
					return Status.OK_STATUS;
				}
			};
			deleteWorkRecordJob.schedule();
		} catch (RuntimeException e) {
			page.showEditorBusy(false);
			throw e;
		}
	}

	/**
	 * Expects a non-empty selection; this holds when called from removeWorkRecordAction, which is
	 * enabled only with a selected row.
	 */
	private String getSelectedWorkRecordUri() {
		IStructuredSelection structuredSelection = (IStructuredSelection) workRecordsViewer.getSelection();
		TaskAttribute record = (TaskAttribute) structuredSelection.getFirstElement();
		return record.getAttribute("workrecord.uri").getValue();
	}

	/**
	 * Normal enablement is worked out first and the lock check then forces everything off, so the
	 * lock always wins. Create needs both a valid duration and a selected type.
	 */
	protected void updateButtonEnablement() {
		if (workRecordsViewer != null) {
			removeWorkRecordAction.setEnabled(!workRecordsViewer.getSelection().isEmpty());
		}
		boolean valid = PolarionDurationUtil.validateText(timeSpentText.getText(), timeSpentDecoration);
		createWorkRecordButton.setEnabled(valid && !typeViewer.getSelection().isEmpty());

		boolean workRecordsLocked = areWorkRecordsLocked();
		if (workRecordsLocked) {
			removeWorkRecordAction.setEnabled(false);
			createWorkRecordButton.setEnabled(false);

			commentText.setEnabled(false);
			timeSpentText.setEnabled(false);
			typeViewer.getControl().setEnabled(false);
			// the table only exists when there are work records
			if (workRecordsViewer != null) {
				workRecordsViewer.getControl().setEnabled(false);
			}

			// Safe to dereference here, since this method is only reached from controls created
			// inside workRecordsComposite after it was assigned.
			workRecordsComposite.setEnabled(false);
		}
	}

	// work records are locked once the lock date has passed
	private boolean areWorkRecordsLocked() {
		TaskData taskData = getModel().getTaskData();
		TaskAttribute lockWorkRecords = taskData.getRoot().getAttribute("workrecords.lock");
		if (lockWorkRecords != null) {
			Date lockDate = taskData.getAttributeMapper().getDateValue(lockWorkRecords);
			GregorianCalendar lockCalendar = new GregorianCalendar();
			lockCalendar.setTime(lockDate);
			Calendar today = Calendar.getInstance();
			return today.after(lockCalendar);
		}
		return false;
	}

	/**
	 * The field values and selected type id are captured on the UI thread before the job starts.
	 * The user recorded is the repository login user name.
	 */
	protected void createWorkRecord() {
		final AbstractTaskEditorPage page = getTaskEditorPage();
		try {
			page.showEditorBusy(true);
			page.doSave(new NullProgressMonitor());
			final String comment = commentText.getText();
			final String timeSpent = timeSpentText.getText();
			final String typeId = getSelectedTypeId();
			Job createWorkRecordJob = new Job("Creating work record...") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					final TaskRepository taskRepository = getTaskEditorPage().getTaskRepository();
					final PolarionClient client = PolarionCorePlugin.getRepositoryConnector()
							.getClientManager().getClient(taskRepository);
					String workitemUri = PolarionUtil.decode(getTaskData().getTaskId());
					try {
						String userId = taskRepository.getCredentials(AuthenticationType.REPOSITORY).getUserName();
						client.getSoapClient().createWorkRecord(monitor, workitemUri, userId, typeId, timeSpent, comment);
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
							public void run() {
								page.showEditorBusy(false);
								// On success the comment is cleared and the type reset to the
								// first entry, but the time spent text is kept.
								commentText.setText("");
								typeViewer.setSelection(new StructuredSelection(workRecordTypes.get(0)));
								updateButtonEnablement();
								synchronizeTask();
								page.refresh();
							}
						});

					} catch (PolarionException e) {
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
							public void run() {
								page.showEditorBusy(false);
							}
						});
						return e.getStatus();
					}
					return Status.OK_STATUS;
				}
			};
			createWorkRecordJob.schedule();
		} catch (RuntimeException e) {
			page.showEditorBusy(false);
			throw e;
		}

	}

	/**
	 * Synchronizes only this task so the page gets the server's updated record list after a create
	 * or remove.
	 */
	private void synchronizeTask() {
		Set<ITask> tasks = new HashSet<ITask>();
		tasks.add(getModel().getTask());
		SynchronizationJob synchronizeTasksJob = TasksUiPlugin.getTaskJobFactory().createSynchronizeTasksJob(
				PolarionCorePlugin.getRepositoryConnector(), getModel().getTaskRepository(), tasks);
		synchronizeTasksJob.schedule();
	}

	/**
	 * Returns an empty id when the selection is not structured or empty.
	 */
	private String getSelectedTypeId() {
		ISelection selection = typeViewer.getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			return ((WorkRecordType) structuredSelection.getFirstElement()).getId();
		}
		return "";
	}

	/**
	 * Builds a four-column table whose column order must match
	 * WorkRecordLabelProvider.getColumnText.
	 */
	private void createWorkRecordsTable(FormToolkit toolkit, Composite parent) {
		Table workRecordsTable = toolkit.createTable(parent, SWT.FULL_SELECTION);
		workRecordsTable.setLinesVisible(true);
		workRecordsTable.setHeaderVisible(true);
		workRecordsTable.setLayout(new GridLayout());
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).hint(500, SWT.DEFAULT)
				.applyTo(workRecordsTable);
		workRecordsTable.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TREE_BORDER);

		TableColumn userColumn = new TableColumn(workRecordsTable, SWT.LEFT);
		userColumn.setText("User");
		userColumn.setWidth(200);
		userColumn.setMoveable(true);

		TableColumn typeColumn = new TableColumn(workRecordsTable, SWT.LEFT);
		typeColumn.setText("Type");
		typeColumn.setWidth(100);
		typeColumn.setMoveable(true);

		TableColumn timeColumn = new TableColumn(workRecordsTable, SWT.CENTER);
		timeColumn.setText("Time Spent");
		timeColumn.setWidth(80);
		timeColumn.setMoveable(true);

		TableColumn commentColumn = new TableColumn(workRecordsTable, SWT.LEFT);
		commentColumn.setText("Comment");
		commentColumn.setWidth(200);
		commentColumn.setMoveable(true);

		workRecordsViewer = new TableViewer(workRecordsTable);
		workRecordsViewer.setUseHashlookup(true);
		ColumnViewerToolTipSupport.enableFor(workRecordsViewer, ToolTip.NO_RECREATE);
		workRecordsViewer.setContentProvider(new ArrayContentProvider());
		workRecordsViewer.setLabelProvider(new WorkRecordLabelProvider());
		// The editor page is registered as a selection listener so it sees table selections; the
		// second listener keeps the remove action's enablement in step with the selection.
		workRecordsViewer.addSelectionChangedListener(getTaskEditorPage());
		workRecordsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtonEnablement();
			}
		});
		workRecordsViewer.setInput(workRecords);

		MenuManager menuManager = new MenuManager();
		// The menu is cleared and refilled with the remove action each time it opens.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(removeWorkRecordAction);
			}
		});
		Menu menu = menuManager.createContextMenu(workRecordsTable);
		workRecordsTable.setMenu(menu);
	}

	/**
	 * True when at least one work record has incoming changes; decides between eager and lazy
	 * building of the section body.
	 */
	private boolean hasIncoming;

	/**
	 * Null until the section body is built; createControl's expansion listener uses this as its
	 * built-once guard.
	 */
	private Composite workRecordsComposite;

	/**
	 * Work-record container attributes from the task data; the table input and the count in the
	 * section title.
	 */
	private List<TaskAttribute> workRecords;

	private Text commentText;

	private Button createWorkRecordButton;

	private ComboViewer typeViewer;

	/**
	 * Null when the task has no work records, because the table is then never created.
	 */
	private TableViewer workRecordsViewer;

	private Text timeSpentText;

	private ControlDecoration timeSpentDecoration;

	/**
	 * Loads types first, then gathers every attribute of type "type.workrecord"; the scan stops at
	 * the first record with incoming changes, since one is enough to expand the section.
	 */
	private void initialize() {
		initializeWorkRecordTypes();
		workRecords = getTaskData().getAttributeMapper().getAttributesByType(getTaskData(), "type.workrecord");
		for (TaskAttribute workRecordAttribute : workRecords) {
			if (getModel().hasIncomingChanges(workRecordAttribute)) {
				hasIncoming = true;
				break;
			}
		}

	}
}
