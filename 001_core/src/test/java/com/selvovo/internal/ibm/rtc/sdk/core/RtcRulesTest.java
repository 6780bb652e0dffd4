/*
 * Checks the rules beneath the jobs one at a time, using RtcFixture's shared connector. The
 * conversion checks build bare attributes on a plain TaskAttributeMapper and call each
 * RtcAttributeType directly with no work item: getRtcValue converts a Mylyn value for RTC and
 * setAttributeValue converts back, so paired assertions pin both directions. The URL, collision,
 * link and cache checks create real work items on the server. Failures are told apart by the
 * status code of the CoreException.
 */
package com.selvovo.internal.ibm.rtc.sdk.core;

import static com.selvovo.internal.ibm.rtc.sdk.core.RtcFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.net.URI;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.commons.core.CoreUtil;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.wikitext.core.parser.MarkupParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.WorkItemOperation;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.selvovo.client.associations.core.TaskAssociationsUtil;
import com.selvovo.client.associations.core.TaskRelation;
import com.selvovo.client.associations.core.TaskRelationKind;
import com.selvovo.commons.tasks.core.ExternalLink;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkRepositoryConfiguration;
import com.selvovo.internal.ibm.rtc.sdk.core.markup.RtcHtmlMarkupLanguage;

/**
 * The rules the jobs rest on: value conversions, task URLs and ids, the mid-air collision check, the
 * configuration cache and the rich-text rendering.
 */
public class RtcRulesTest {

	@BeforeAll
	static void setUpConnector() {
		setUp();
	}

	/**
	 * Builds an attribute "a" on task "1"; each option maps to its upper-case label, so options
	 * "a", "b" give a→A and b→B, and the value is set last.
	 */
	private static TaskAttribute attribute(String value, String... options) {
		TaskData data = new TaskData(new TaskAttributeMapper(repository), KIND, URL, "1");
		TaskAttribute attribute = data.getRoot().createAttribute("a");
		for (String option : options) {
			attribute.putOption(option, option.toUpperCase());
		}
		attribute.setValue(value);
		return attribute;
	}

	private static int code(CoreException e) {
		return e.getStatus().getCode();
	}

	@Test
	public void attributeValueConversions() throws Exception {
		// BOOLEAN accepts "TRUE" but rejects "yes" with status code 7.
		assertEquals(Boolean.TRUE, RtcAttributeType.BOOLEAN.getRtcValue(attribute("TRUE"), null));
		assertEquals(7, code(assertThrows(CoreException.class,
				() -> RtcAttributeType.BOOLEAN.getRtcValue(attribute("yes"), null))));

		// PRIORITY gives a literal Identifier only for a value among the options; "c" is not one
		// of "a", "b", so it fails with code 7.
		assertEquals(Identifier.create(ILiteral.class, "b"),
				RtcAttributeType.PRIORITY.getRtcValue(attribute("b", "a", "b"), null));
		assertEquals(7, code(assertThrows(CoreException.class,
				() -> RtcAttributeType.PRIORITY.getRtcValue(attribute("c", "a", "b"), null))));
		// An empty multi-select enum value converts to null, not an empty list.
		assertNull(RtcAttributeType.MULTISELECT_ENUM.getRtcValue(attribute(""), null));

		// "x,,z,y" is split on commas; the empty piece and "z", which is no option, are dropped,
		// leaving [x, y], which goes back as "x,y".
		TaskAttribute multi = attribute("", "x", "y");
		RtcAttributeType.MULTISELECT_STRING.setAttributeValue(multi, "x,,z,y");
		assertEquals(Arrays.asList("x", "y"), multi.getValues());
		assertEquals("x,y", RtcAttributeType.MULTISELECT_STRING.getRtcValue(multi, null));

		// Tags are split on newlines too, so "crash\nstartup" gives two tags and the stored value
		// is "ui,crash,startup"; the other way, "a,,b" keeps its empty middle tag.
		TaskAttribute tags = attribute("");
		RtcAttributeType.TAG.setAttributeValue(tags, Arrays.asList("ui", "crash\nstartup"));
		assertEquals("ui,crash,startup", tags.getValue());
		assertEquals(Arrays.asList("a", "", "b"), RtcAttributeType.TAG.getRtcValue(attribute("a,,b"), null));

		// < and & are escaped toward RTC and unescaped on the way back; a value of only blanks
		// converts to null.
		assertEquals("a &lt; b &amp; c", RtcAttributeType.PLAIN_STRING.getRtcValue(attribute("a < b & c"), null));
		TaskAttribute plain = attribute("");
		RtcAttributeType.PLAIN_STRING.setAttributeValue(plain, "a &lt; b &amp; c");
		assertEquals("a < b & c", plain.getValue());
		assertNull(RtcAttributeType.PLAIN_STRING.getRtcValue(attribute("  "), null));

		// The timestamp must come back equal to the millisecond.
		Timestamp time = new Timestamp(1234567890123L);
		TaskAttribute date = attribute("");
		RtcAttributeType.TIMESTAMP.setAttributeValue(date, time);
		assertEquals(time, RtcAttributeType.TIMESTAMP.getRtcValue(date, null));

		// A fractional duration fails with NumberFormatException itself, while a category that is
		// no UUID fails with a CoreException.
		assertThrows(NumberFormatException.class, () -> RtcAttributeType.DURATION.getRtcValue(attribute("1.5"), null));
		assertThrows(CoreException.class, () -> RtcAttributeType.CATEGORY.getRtcValue(attribute("no uuid"), null));
	}

	@Test
	public void noOptionsBeforeAProjectAreaIsChosen() {
		// With the project area attribute present but empty, the mapper gives severity an empty
		// option map rather than null or an exception.
		TaskData data = new TaskData(connector.getTaskDataHandler().getAttributeMapper(repository), KIND, URL, "");
		data.getRoot().createAttribute(RtcCoreAttributes.PROJECT_AREA.getRtcKey());
		TaskAttribute severity = data.getRoot().createAttribute(RtcCoreAttributes.SEVERITY.getRtcKey());
		assertEquals(Collections.emptyMap(), data.getAttributeMapper().getOptions(severity));
	}

	@Test
	public void taskUrlAndIdHelpers() throws Exception {
		String taskId = create("Alpha", "task", "Has a URL");
		String url = connector.getTaskUrl(URL, taskId);
		// For example, URL with a decoded id X gives URL +
		// "/resource/itemOid/com.ibm.team.workitem.WorkItem/" + X; the query string is ignored
		// when parsing it back.
		assertEquals(URL + "/resource/itemOid/com.ibm.team.workitem.WorkItem/" + CoreUtil.decode(taskId), url);
		assertEquals(taskId, connector.getTaskIdFromTaskUrl(url + "?highlight=1"));
		assertEquals(URL, connector.getRepositoryUrlFromTaskUrl(url));
		// A plain number yields no URL, and URLs outside this form or outside the repository yield
		// null.
		assertNull(connector.getTaskUrl(URL, "42"));
		assertNull(connector.getTaskIdFromTaskUrl(URL + "/web/projects"));
		assertNull(connector.getRepositoryUrlFromTaskUrl("http://localhost/elsewhere"));
	}

	@Test
	public void midAirCollisionIsRefused() throws Exception {
		// Both copies are read at the same state; the first update succeeds, then the stale second
		// copy is refused with code 6 in a RepositoryStatus and the stored summary stays the first
		// edit.
		String taskId = create("Alpha", "task", "Edited twice");
		TaskData first = read(taskId);
		TaskData second = read(taskId);
		Set<TaskAttribute> changed = changes();
		set(first, changed, TaskAttribute.SUMMARY, "First edit");
		client().updateRtcTask(first, changed, monitor());

		Set<TaskAttribute> late = changes();
		set(second, late, TaskAttribute.SUMMARY, "Second edit");
		CoreException e = assertThrows(CoreException.class, () -> client().updateRtcTask(second, late, monitor()));
		assertEquals(6, code(e));
		assertTrue(e.getStatus() instanceof RepositoryStatus);
		assertEquals("First edit", value(read(taskId), TaskAttribute.SUMMARY));
	}

	@Test
	public void relationsAndOtherLinksSurviveAnUpdate() throws Exception {
		String taskId = create("Alpha", "defect", "Has relations");
		// One LINK and one DEPENDENCY relation to two new tasks, stored by an update with an empty
		// changed set.
		String[] relations = { new TaskRelation(TaskRelationKind.LINK, KIND, connector.getTaskUrl(URL, create("Alpha",
				"task", "Related one"))).toString(), new TaskRelation(TaskRelationKind.DEPENDENCY, KIND,
				connector.getTaskUrl(URL, create("Alpha", "task", "Related two"))).toString() };
		TaskData data = read(taskId);
		TaskAssociationsUtil.createRelationAttribute(data.getRoot()).setValues(Arrays.asList(relations));
		client().updateRtcTask(data, changes(), monitor());
		// another client links a page with extra info that is no relation string
		IWorkItemHandle handle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(client().getTeamRepository(),
				UUID.valueOf(CoreUtil.decode(taskId)), null);
		// The wiki link is added through the RTC client API, outside the connector, on a handle
		// built from the decoded task id.
		new WorkItemOperation("link", IWorkItem.FULL_PROFILE) {
			@Override
			protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) {
				workingCopy.getReferences().add(WorkItemEndPoints.RELATED_ARTIFACT, IReferenceFactory.INSTANCE
						.createReferenceFromURI(URI.create("http://example.com/wiki"), "Wiki", "wiki-page"));
			}
		}.run(handle, monitor());

		// Only the summary changes here; afterwards the relations must match as a set and the one
		// external link must be the wiki page, so the update neither drops nor duplicates links.
		TaskData second = read(taskId);
		Set<TaskAttribute> changed = changes();
		set(second, changed, TaskAttribute.SUMMARY, "Has relations, renamed");
		client().updateRtcTask(second, changed, monitor());

		TaskData updated = read(taskId);
		assertEquals(Set.of(relations), Set.copyOf(updated.getRoot().getAttribute("task_relations").getValues()));
		List<ExternalLink> links = connector.getRepositoryConnectorAdapter().createExternalLinkMapper(
				updated.getRoot().getAttribute(RtcCoreAttributes.RELATED_ARTIFACT)).getExternalLinks();
		assertEquals(1, links.size());
		assertEquals(URI.create("http://example.com/wiki"), links.get(0).getUri());
	}

	@Test
	public void configurationCacheIsWrittenAndReadBack() throws Exception {
		// Reading an Alpha defect fills Alpha's schema in the live configuration before
		// saveConfiguration writes the cache file.
		String taskId = create("Alpha", "defect", "Loads the Alpha schema");
		assertNotNull(read(taskId));
		connector.saveConfiguration();

		// A separate manager reads the same file; its configuration is a different object that
		// must match the live one in project areas, ids, the sorted custom keys of defect and
		// contributor lookup.
		RtcSdkClientManager reread = new RtcSdkClientManager(RtcCorePlugin.getDefault()
				.getRepositoryConfigurationCacheFile());
		reread.readCache();
		RtcSdkRepositoryConfiguration cached = reread.getClient(repository).getRepositoryConfiguration();
		RtcSdkRepositoryConfiguration live = client().getRepositoryConfiguration();
		assertNotSame(live, cached);
		assertEquals(live.getProjectAreas(), cached.getProjectAreas());
		assertTrue(cached.hasBareConfig());
		assertEquals(live.getProjectAreaByName("Alpha"), cached.getProjectAreaByName("Alpha"));
		List<String> customKeys = cached.getSchemaForProjectArea(cached.getProjectAreaByName("Alpha"))
				.getCustomAttributes("defect").stream().map(RtcAttribute::getRtcKey).sorted().toList();
		assertEquals(Arrays.asList("com.example.components", "com.example.customer", "com.example.platforms",
				"com.example.risk"), customKeys);
		assertEquals("alice", cached.getUserIdForContributor(cached.getContributor("alice")));
	}

	@Test
	public void richTextIsRenderedFlat() {
		// parse with false gives a fragment: the heading becomes bold plus two breaks, the bold
		// span becomes b, the paragraph ends in two breaks, top items get "* " and the nested
		// ordered item "## ".
		StringWriter out = new StringWriter();
		RtcHtmlMarkupLanguage language = new RtcHtmlMarkupLanguage();
		new MarkupParser(language, language.createDocumentBuilder(out)).parse(
				"<div><h1>Title</h1><p>Some <span style=\"font-weight: bold\">bold</span> text</br></p>"
						+ "<ul><li>one</li><li>two<ol><li>deep</li></ol></li></ul></div>",
				false);
		assertEquals("<b>Title</b><br/><br/>Some <b>bold</b> text<br/><br/>* one<br/>* two<br/>## deep", out.toString());
	}
}
