/*
 * Opens the Polarion task editor on work items created through PolarionUi helpers and drives each
 * part's widgets as a user would. Each test creates its own work item and any server-side
 * approvee, work record or attachment before the UI steps, which then run inside UiThread.run.
 * Effects on the server are checked by polling with waitFor, and failed server calls are checked
 * by waiting for the header form to stop being busy. Reflection reaches private viewers, actions
 * and the section toggle.
 */
package com.selvovo.internal.polarion.ui;

import static com.selvovo.internal.polarion.ui.PolarionUi.MONITOR;
import static com.selvovo.internal.polarion.ui.PolarionUi.client;
import static com.selvovo.internal.polarion.ui.PolarionUi.create;
import static com.selvovo.internal.polarion.ui.PolarionUi.find;
import static com.selvovo.internal.polarion.ui.PolarionUi.findAll;
import static com.selvovo.internal.polarion.ui.PolarionUi.press;
import static com.selvovo.internal.polarion.ui.PolarionUi.repository;
import static com.selvovo.internal.polarion.ui.PolarionUi.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.mylyn.internal.provisional.commons.ui.DatePicker;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiInternal;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelEvent;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelListener;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;
import org.junit.jupiter.api.Test;

import com.selvovo.internal.polarion.core.PolarionAuthenticationUtil;
import com.selvovo.internal.polarion.core.PolarionUtil;
import com.selvovo.internal.polarion.ui.editor.PlanningConstraintAttributeEditor;
import com.selvovo.internal.polarion.ui.editor.PolarionDeleteAttachmentAction;
import com.selvovo.internal.polarion.ui.editor.PolarionTaskEditorPage;

/**
 * The Polarion task editor page on an existing work item, with each of its parts, against the stand-in server.
 */
public class PolarionTaskEditorTest {

	private static PolarionTaskEditorPage openEditor(TaskData data) throws Exception {
		// The task is opened from freshly fetched task data, and the active page is expected to be
		// the Polarion page.
		TaskEditor editor = (TaskEditor) TasksUiInternal.openTask(repository(), PolarionUi.open(data.getTaskId()));
		return (PolarionTaskEditorPage) editor.getActivePageInstance();
	}

	private static String uri(TaskData data) {
		// The decoded task id is the work item URI the SOAP client calls take.
		return PolarionUtil.decode(data.getTaskId());
	}

	/** Waits until the work item on the server has that many attributes of the type. */
	private static boolean serverHas(TaskData data, String type, int count) {
		// A failed fetch counts as not yet, so the poll keeps retrying until waitFor gives up.
		return waitFor(() -> {
			try {
				TaskData current = PolarionUi.open(data.getTaskId());
				return current.getAttributeMapper().getAttributesByType(current, type).size() == count;
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Expands the part's section as a click on its twistie does, and returns its client. */
	private static Composite expand(PolarionTaskEditorPage page, String partId) throws Exception {
		Section section = (Section) page.getPart(partId).getControl();
		// toggleState flips the state, so it is called only on a collapsed section; it is private
		// to ExpandableComposite and reached by reflection.
		if (!section.isExpanded()) {
			java.lang.reflect.Method toggle = ExpandableComposite.class.getDeclaredMethod("toggleState");
			toggle.setAccessible(true);
			toggle.invoke(section);
		}
		return (Composite) section.getClient();
	}

	private static Object field(Object part, String name) throws Exception {
		// getDeclaredField looks only at the concrete class, so the field must be declared there,
		// not in a superclass.
		Field field = part.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(part);
	}

	private static boolean busy(PolarionTaskEditorPage page) {
		return page.getTaskEditor().getHeaderForm().getForm().getForm().isBusy();
	}

	/** The header's message once it is of the type, or null if none of the type comes. */
	private static String headerMessage(PolarionTaskEditorPage page, int type) {
		// Returns null when waitFor gives up before a message of that type appears.
		return waitFor(() -> page.getTaskEditor().getHeaderForm().getForm().getMessageType() == type)
				? page.getTaskEditor().getHeaderForm().getForm().getMessage()
				: null;
	}

	@Test
	void pageShowsPartsWarnsAndSubmitsBehindTheLicenceCheck() throws Throwable {
		TaskData data = create("Return slip misprinted");
		UiThread.run(() -> {
			PolarionTaskEditorPage page = openEditor(data);
			// Each listed part must be present on the page; the id is the assertion message.
			for (String id : new String[] { "org.eclipse.mylyn.tasks.ui.editors.parts.descriptions",
					"com.selvovo.client.associations", "org.eclipse.mylyn.tasks.ui.editors.parts.planning",
					"com.selvovo.polarion.ui.editors.parts.approvals", "com.selvovo.polarion.ui.editors.parts.revisions",
					"com.selvovo.polarion.ui.editors.parts.workrecords" }) {
				assertNotNull(page.getPart(id), id);
			}
			// Without a free licence the header warns first, and submitting is expected to be
			// refused with the authentication message as an error.
			assertTrue(headerMessage(page, IMessageProvider.WARNING).startsWith("Polarion connector disabled"));
			page.doSubmit();
			assertEquals(PolarionAuthenticationUtil.getAuthenticationMessage(), headerMessage(page, IMessageProvider.ERROR));
		});
	}

	@Test
	void descriptionAddImageOpensTheScreenshotWizard() throws Throwable {
		TaskData data = create("Cover images missing");
		UiThread.run(() -> {
			PolarionTaskEditorPage page = openEditor(data);
			Control description = page.getPart("org.eclipse.mylyn.tasks.ui.editors.parts.descriptions").getControl();
			// The add-image item is found by its action's class among all toolbars of the
			// description part; get() throws if there is none.
			org.eclipse.swt.widgets.ToolItem addImage = findAll((Composite) description,
					org.eclipse.swt.widgets.ToolBar.class).stream().flatMap(bar -> Arrays.stream(bar.getItems()))
					.filter(item -> item.getData() instanceof org.eclipse.jface.action.ActionContributionItem
							&& ((org.eclipse.jface.action.ActionContributionItem) item.getData())
									.getAction() instanceof com.selvovo.internal.polarion.ui.tasktop.PolarionAddImageAction)
					.findFirst().get();
			// The returned flag becomes true once the window showing a "Description:" label has
			// been answered with Cancel.
			java.util.concurrent.atomic.AtomicBoolean cancelled = PolarionUi.whenOpened(
					org.eclipse.swt.widgets.Label.class, "Description:", "Cancel");
			addImage.notifyListeners(SWT.Selection, new Event());
			assertTrue(waitFor(cancelled::get));
			// After cancelling, the description must still hold its value as opened.
			assertEquals("<p>Pages <b>stick</b></p>",
					page.getModel().getTaskData().getRoot().getAttribute(TaskAttribute.DESCRIPTION).getValue());
		});
	}

	@Test
	void planningPartWritesTheConstraintOnceDateAndKindAreChosen() throws Throwable {
		TaskData data = create("Inventory takes too long");
		UiThread.run(() -> {
			PolarionTaskEditorPage page = openEditor(data);
			Composite planning = (Composite) ((Section) page.getPart(
					"org.eclipse.mylyn.tasks.ui.editors.parts.planning").getControl()).getClient();
			CCombo constraint = find(planning, CCombo.class, null);
			// The constraint kinds are offered in this order.
			assertEquals(Arrays.asList("start", "end"), Arrays.asList(constraint.getItems()));
			constraint.select(0);
			constraint.notifyListeners(SWT.Selection, new Event());
			TaskAttribute planningConstraint = page.getModel().getTaskData().getRoot().getAttribute("planningConstraint");
			// Choosing a kind alone writes nothing; the constraint child stays empty until a date
			// is also set.
			assertEquals("", planningConstraint.getAttribute("planningConstraint.constraint").getValue());
			Date date = new GregorianCalendar(2027, Calendar.FEBRUARY, 1).getTime();
			Text dateText = find(find(planning, DatePicker.class, null), Text.class, null);
			// The date is typed in the default locale's medium format, so the picker parses it the
			// same way under any locale, and DefaultSelection commits it.
			dateText.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
			dateText.notifyListeners(SWT.DefaultSelection, new Event());
			// With both chosen, the kind is written and the date reads back as local midnight of
			// the first of February.
			assertEquals("start", planningConstraint.getAttribute("planningConstraint.constraint").getValue());
			assertEquals(date, page.getModel().getTaskData().getAttributeMapper()
					.getDateValue(planningConstraint.getAttribute("planningConstraint.date")));

			// task data without the date and constraint children still shows the editor, with no choice
			PlanningConstraintAttributeEditor bare = new PlanningConstraintAttributeEditor(page.getModel(),
					page.getModel().getTaskData().getRoot().createAttribute("planningConstraint.bare"));
			bare.createControl(planning, page.getManagedForm().getToolkit());
			// With no children to read options from, the combo has zero items.
			assertEquals(0, find((Composite) bare.getControl(), CCombo.class, null).getItemCount());
		});
	}

	@Test
	void approvalsAddChangeAndRemove() throws Throwable {
		TaskData data = create("Self-checkout rejects cards");
		// bob is added on the server before opening, so he is approvals.1 and the two approvees
		// added in the editor become approvals.2 and approvals.3.
		client().getSoapClient().addApprovee(MONITOR, uri(data), "bob");
		UiThread.run(() -> {
			PolarionTaskEditorPage page = openEditor(data);
			AbstractTaskEditorPart part = page.getPart("com.selvovo.polarion.ui.editors.parts.approvals");
			Composite client = expand(page, "com.selvovo.polarion.ui.editors.parts.approvals");
			Text approvee = find(client, Text.class, null);
			for (String user : new String[] { "alice", "admin" }) {
				approvee.setText(user);
				press(client, "Add Approvee");
			}
			TaskAttribute root = page.getModel().getTaskData().getRoot();
			// Enter in the empty field adds nobody, as the disabled button does
			approvee.setText("");
			approvee.notifyListeners(SWT.DefaultSelection, new Event());
			// No fourth approval was created by the empty Enter.
			assertNull(root.getAttribute("approvals.4"));
			assertEquals("alice", root.getAttribute("approvals.2").getAttribute("approval.user").getValue());
			assertEquals("admin", root.getAttribute("approvals.3").getAttribute("approval.user").getValue());
			TableViewer viewer = (TableViewer) field(part, "approvalsViewer");
			assertEquals(3, viewer.getTable().getItemCount());

			TaskAttribute bob = root.getAttribute("approvals.1");
			// Column 1 is the status column; its editor shows the label Waiting but writes the
			// lowercase value, and the approval is marked "approval.update".
			viewer.editElement(bob, 1);
			CCombo status = find(viewer.getTable(), CCombo.class, null);
			assertEquals("Waiting", status.getText());
			status.select(Arrays.asList(status.getItems()).indexOf("Approved"));
			status.notifyListeners(SWT.DefaultSelection, new Event());
			assertEquals("approved", bob.getAttribute("approval.status").getValue());
			assertEquals("approval.update", bob.getValue());

			// Records every model change so the removal below can be shown to fire exactly one
			// event.
			List<TaskAttribute> changed = new ArrayList<TaskAttribute>();
			page.getModel().addModelListener(new TaskDataModelListener() {
				@Override
				public void attributeChanged(TaskDataModelEvent event) {
					changed.add(event.getTaskAttribute());
				}
			});
			viewer.setSelection(new StructuredSelection(root.getAttribute("approvals.2")));
			((IAction) field(part, "removeApprovalAction")).run();
			viewer.refresh();
			// Removal only marks the approval "approval.toberemoved" and fires one change for it;
			// the viewer is then expected to hide it, leaving two rows.
			assertEquals("approval.toberemoved", root.getAttribute("approvals.2").getValue());
			assertEquals(List.of(root.getAttribute("approvals.2")), changed);
			assertEquals(2, viewer.getTable().getItemCount());
		});
	}

	@Test
	void workRecordsListValidateAndCreate() throws Throwable {
		TaskData data = create("Shelf scanner slow");
		// A record of type "testing" is created on the server, and column 1 shows its label
		// "Testing".
		client().getSoapClient().createWorkRecord(MONITOR, uri(data), "admin", "testing", "2h", "first look");
		UiThread.run(() -> {
			PolarionTaskEditorPage page = openEditor(data);
			AbstractTaskEditorPart part = page.getPart("com.selvovo.polarion.ui.editors.parts.workrecords");
			Composite client = expand(page, "com.selvovo.polarion.ui.editors.parts.workrecords");
			TableViewer viewer = (TableViewer) field(part, "workRecordsViewer");
			assertEquals("Testing", viewer.getTable().getItem(0).getText(1));
			IAction remove = (IAction) field(part, "removeWorkRecordAction");
			// The remove action stays disabled until a row is selected.
			assertFalse(remove.isEnabled());
			viewer.setSelection(new StructuredSelection(viewer.getElementAt(0)));
			assertTrue(remove.isEnabled());
			// the record is already gone from the server: the failed removal leaves the editor usable
			client().getSoapClient().removeWorkRecord(MONITOR, uri(data),
					((TaskAttribute) viewer.getElementAt(0)).getAttribute("workrecord.uri").getValue());
			remove.run();
			assertTrue(waitFor(() -> !busy(page)));

			List<Text> texts = findAll(client, Text.class);
			Button create = find(client, Button.class, "Create");
			// "soon" is not an accepted duration, so Create stays disabled and Enter starts no
			// server call; "1 1/2h" is accepted.
			texts.get(0).setText("soon");
			assertFalse(create.isEnabled());
			texts.get(0).notifyListeners(SWT.DefaultSelection, new Event());
			assertFalse(busy(page));
			texts.get(0).setText("1 1/2h");
			assertTrue(create.isEnabled());
			texts.get(1).setText("fixed the driver");
			press(client, "Create");
			// The first record is gone, so one work record on the server means the new one was
			// created.
			assertTrue(serverHas(data, "type.workrecord", 1));
		});
	}

	@Test
	void revisionsAdd() throws Throwable {
		TaskData data = create("Statistics report empty");
		UiThread.run(() -> {
			PolarionTaskEditorPage page = openEditor(data);
			Composite client = expand(page, "com.selvovo.polarion.ui.editors.parts.revisions");
			Text commit = find(client, Text.class, null);
			// Enter in the empty field starts no server call.
			commit.notifyListeners(SWT.DefaultSelection, new Event());
			assertFalse(busy(page));
			// Non-numeric text is refused and the field stays empty, so Create stays disabled.
			commit.setText("r2");
			assertEquals("", commit.getText());
			assertFalse(find(client, Button.class, "Create").isEnabled());
			// a revision the server does not know: the failed link leaves the editor usable
			commit.setText("99");
			press(client, "Create");
			assertTrue(waitFor(() -> !busy(page)));
			// Revision 2 is known, so linking it gives the work item one revision.
			commit.setText("2");
			press(client, "Create");
			assertTrue(serverHas(data, "type.revision", 1));
		});
	}

	@Test
	void deleteAttachmentRemovesTheSelectedAttachment() throws Throwable {
		TaskData data = create("Printer prints blank pages");
		client().getSoapClient().postAttachment(MONITOR, uri(data), "log.txt", "printer log", "jam".getBytes());
		UiThread.run(() -> {
			PolarionTaskEditorPage page = openEditor(data);
			Table table = find((Composite) page.getPart("org.eclipse.mylyn.tasks.ui.editors.parts.attachments")
					.getControl(), Table.class, null);
			// Firing Selection after select makes the attachment table report the chosen row,
			// which the delete action then acts on.
			table.select(0);
			table.notifyListeners(SWT.Selection, new Event());
			// Runs with a null action argument; the server is then expected to have no attachments
			// left.
			new PolarionDeleteAttachmentAction().run(null);
			assertTrue(serverHas(data, TaskAttribute.TYPE_ATTACHMENT, 0));
		});
	}

}
