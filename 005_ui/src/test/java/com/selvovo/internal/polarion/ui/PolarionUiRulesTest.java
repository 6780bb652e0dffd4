/*
 * Tests for the rules behind the Polarion editor and wizard parts: which duration strings pass,
 * how the duration editor marks bad text, how the link, hyperlink and back-link providers add,
 * keep and refuse relations, and which display names the label provider gives. The work items come
 * from PolarionUi.create, which registers the repository and fetches its configuration on first
 * use. The providers are run against editor models from PolarionUi.model. Only the duration editor
 * test needs widgets, so only it runs inside UiThread.run.
 */
package com.selvovo.internal.polarion.ui;

import static com.selvovo.internal.polarion.ui.PolarionUi.MONITOR;
import static com.selvovo.internal.polarion.ui.PolarionUi.URL;
import static com.selvovo.internal.polarion.ui.PolarionUi.client;
import static com.selvovo.internal.polarion.ui.PolarionUi.connector;
import static com.selvovo.internal.polarion.ui.PolarionUi.create;
import static com.selvovo.internal.polarion.ui.PolarionUi.model;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.jupiter.api.Test;

import com.selvovo.client.associations.core.TaskRelation;
import com.selvovo.client.associations.core.TaskRelationKind;
import com.selvovo.internal.polarion.core.PolarionCoreConstants;
import com.selvovo.internal.polarion.core.PolarionUtil;
import com.selvovo.internal.polarion.core.client.PolarionRepositoryConfiguration;
import com.selvovo.internal.polarion.ui.editor.DurationAttributeEditor;
import com.selvovo.internal.polarion.ui.editor.PolarionDurationUtil;
import com.selvovo.internal.polarion.ui.editor.associations.BackLinkedWorkItemsProvider;
import com.selvovo.internal.polarion.ui.editor.associations.HyperlinkRoleProvider;
import com.selvovo.internal.polarion.ui.editor.associations.WorkItemLinkRoleProvider;
import com.selvovo.internal.polarion.ui.wizard.PolarionAttributeLabelProvider;

/**
 * The rules the Polarion screens rest on: durations, relation categories and labels.
 */
public class PolarionUiRulesTest {

	@Test
	void durationRules() {
		// The accepted forms are an empty value, a bare number, fractions such as "1/2h" and "2
		// 1/2h", and units in falling order such as "3d 1h".
		for (String valid : new String[] { "", "1d", "10d", "3d 1h", "1/2h", "2 1/2h", "10", "12h" }) {
			assertTrue(PolarionDurationUtil.isValid(valid), valid);
		}
		// The refused forms are zero amounts, a unit with no number, an unknown unit, a decimal
		// point, a number trailing a unit ("3d1"), a minus sign, and hours given before days ("1h
		// 2d").
		for (String invalid : new String[] { "0", "0d", "h", "1x", "1.5h", "3d1", "-1d", "1h 2d" }) {
			assertFalse(PolarionDurationUtil.isValid(invalid), invalid);
		}
	}

	@Test
	void durationEditorMarksInvalidText() throws Throwable {
		// The model wraps a working copy of a new defect, so text typed in the editor lands in
		// that copy's effort attribute.
		TaskDataModel model = model(create("Renewal reminder is late"));
		UiThread.run(() -> {
			Shell shell = new Shell(Display.getCurrent());
			FormToolkit toolkit = new FormToolkit(shell.getDisplay());
			try {
				DurationAttributeEditor editor = new DurationAttributeEditor(model,
						model.getTaskData().getRoot().getAttribute("custom.attribute.effort"));
				editor.createControl(shell, toolkit);
				shell.open();
				Text text = (Text) editor.getControl();
				text.setText("two days");
				// Invalid text is still written to the attribute; the editor only flags it with
				// its decoration and does not refuse it.
				assertEquals("two days", model.getTaskData().getRoot().getAttribute("custom.attribute.effort")
						.getValue());
				assertTrue(isShown(editor));
				// Valid text hides the decoration again, so it follows each edit and not only the
				// first error.
				text.setText("2d 4h");
				assertFalse(isShown(editor));
			} finally {
				// The toolkit and shell are disposed in finally so a failed assertion does not
				// leave them open for the next test.
				toolkit.dispose();
				shell.dispose();
			}
		});
	}

	/** Whether the editor's duration error decoration is shown. */
	private static boolean isShown(DurationAttributeEditor editor) throws Exception {
		// The private field is read by name, so renaming "decoration" in the editor makes this
		// throw NoSuchFieldException.
		java.lang.reflect.Field field = DurationAttributeEditor.class.getDeclaredField("decoration");
		field.setAccessible(true);
		return ((ControlDecoration) field.get(editor)).isVisible();
	}

	@Test
	void linkRolesAddAndRemoveLinks() throws Exception {
		// Three items are created: one gets a link added in the editor, one a link made on the
		// server, and one is never linked.
		TaskData source = create("Overdue list misses items");
		TaskData target = create("Loan period wrong");
		TaskData other = create("Fine calculation wrong");
		// a link read from the server (raw work item URI) and one added in the editor (encoded URI)
		client().getSoapClient().addLinkedItem(MONITOR, PolarionUtil.decode(source.getTaskId()),
				PolarionUtil.decode(other.getTaskId()), "relates_to");
		TaskDataModel model = model(PolarionUi.open(source.getTaskId()));
		WorkItemLinkRoleProvider provider = new WorkItemLinkRoleProvider("relates_to", "relates to");
		provider.setModel(model);
		String targetUrl = connector().getTaskUrl(URL, target.getTaskId());
		String otherUrl = connector().getTaskUrl(URL, other.getTaskId());
		// The returned relation carries the role id "relates_to", not its label.
		assertEquals("relates_to", provider.addCustomRelation(targetUrl).getCustomKind());
		// Two elements: the server-side link to the other item plus the link just added to the
		// target.
		assertEquals(2, provider.getElements(null).length);

		provider.removeCustomRelation(targetUrl);
		// Both links are removed by task URL, whether they were read from the server or added in
		// the editor.
		provider.removeCustomRelation(otherUrl);
		assertEquals(0, provider.getElements(null).length);

		// A URL that is not a task URL of this repository is refused with a CoreException of
		// warning severity.
		CoreException refused = assertThrows(CoreException.class,
				() -> provider.addCustomRelation("http://example.org/page"));
		assertEquals(IStatus.WARNING, refused.getStatus().getSeverity());
		// The provider is matched by the role's label, not by its id.
		assertTrue(provider.canHandleRelationKind("relates to"));
	}

	@Test
	void hyperlinkRolesKeepTheirOwnLinks() throws Exception {
		TaskDataModel model = model(create("Opening hours page outdated"));
		// Two hyperlink roles share one model, so each must keep apart the links it added.
		HyperlinkRoleProvider internal = new HyperlinkRoleProvider("ref_int", "Internal reference", model);
		HyperlinkRoleProvider external = new HyperlinkRoleProvider("ref_ext", "External reference", model);
		internal.setModel(model);
		external.setModel(model);
		String url = "http://example.org/hours";
		internal.addCustomRelation(url);
		external.addCustomRelation(url);
		// The same URL added under both roles shows once under each.
		assertEquals(1, internal.getElements(null).length);
		assertEquals(1, external.getElements(null).length);

		// Removing the URL from one role leaves it under the other.
		internal.removeCustomRelation(url);
		assertFalse(internal.hasChildren(null));
		// The remaining element is a plain LINK relation of this connector's kind holding the URL.
		assertArrayEquals(new Object[] { new TaskRelation(TaskRelationKind.LINK, PolarionCoreConstants.CONNECTOR_KIND,
				url) }, external.getElements(null));
		// The kind label is "Hyperlink [" plus the role label plus "]".
		assertTrue(external.canHandleRelationKind("Hyperlink [External reference]"));
	}

	@Test
	void backLinksListLinkingItemsAndAreReadOnly() throws Exception {
		TaskData source = create("Reservation queue stuck");
		TaskData target = create("Reservation mail not sent");
		// The source depends on the target, so the target's model should list the source as a back
		// link.
		client().getSoapClient().addLinkedItem(MONITOR, PolarionUtil.decode(source.getTaskId()),
				PolarionUtil.decode(target.getTaskId()), "depends_on");
		BackLinkedWorkItemsProvider provider = new BackLinkedWorkItemsProvider();
		provider.setModel(model(PolarionUi.open(target.getTaskId())));
		assertArrayEquals(new Object[] { new TaskRelation(TaskRelationKind.LINK, PolarionCoreConstants.CONNECTOR_KIND,
				connector().getTaskUrl(URL, source.getTaskId())) }, provider.getElements(null));
		// Back links can be listed but not added, and the provider claims no relation kind.
		assertFalse(provider.canAddCustomRelation());
		assertFalse(provider.canHandleRelationKind("depends on"));
	}

	@Test
	void labelProviderShowsNames() throws Exception {
		PolarionRepositoryConfiguration config = client().getRepositoryConfiguration();
		PolarionAttributeLabelProvider labels = new PolarionAttributeLabelProvider();
		for (com.polarion.alm.ws.client.types.projects.Project project : config.getProjects()) {
			// The assertion runs only for the elibrary project, so a configuration without it
			// checks nothing here.
			if ("elibrary".equals(project.getId())) {
				assertEquals("E-Library", labels.getText(project));
			}
		}
		// Each value is picked by id from the fetched configuration, and its display name is
		// checked; get() fails the test if the id is missing.
		assertEquals("Defect", labels.getText(config.getTypes("elibrary").stream()
				.filter(type -> "defect".equals(type.getTypeId())).findFirst().get()));
		assertEquals("Major", labels.getText(config.getSeverities("elibrary", "defect").stream()
				.filter(severity -> "major".equals(severity.getId())).findFirst().get()));
		assertEquals("Back end", labels.getText(config.getCategories("elibrary").stream()
				.filter(category -> "backend".equals(category.getId())).findFirst().get()));
		assertEquals("Won't Fix", labels.getText(config.getResolutions("elibrary", "defect").stream()
				.filter(resolution -> "wontfix".equals(resolution.getId())).findFirst().get()));
		// An object that is not a configuration item, here a plain string, is shown as its own
		// text.
		assertEquals("other", labels.getText("other"));
	}

}
