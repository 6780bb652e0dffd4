/*
 * Checks core rules without the editor UI: which product licences count as free, how query
 * attributes become Lucene query text, round trips between work item URIs, task ids and task URLs,
 * parsing of time-of-day strings into GMT calendars, the attributes a new work item's task data
 * gets, and the messages of the exceptions the SOAP client raises. Each test builds its own query,
 * repository or client, so no state is shared between tests. The fault test needs a repository
 * reachable at its local URL that knows the users admin and bob.
 */
package com.selvovo.internal.polarion.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.junit.jupiter.api.Test;

import com.polarion.alm.ws.client.types.security.LicenseData;
import com.polarion.alm.ws.client.types.security.ProductLicense;
import com.polarion.alm.ws.client.types.tracker.EnumOptionId;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.selvovo.internal.polarion.core.client.PolarionQueryBuilder;
import com.selvovo.internal.polarion.core.client.PolarionSoapClient;
import com.selvovo.internal.polarion.core.exceptions.PolarionException;

/**
 * The rules the jobs rest on: licence kinds, query generation, URI and URL helpers, conversions and the
 * mapping of server faults.
 */
public class PolarionRulesTest {

	/**
	 * Builds a licence from the five values, so each case below differs from its neighbour in just
	 * one field.
	 */
	private static ProductLicense licence(String profile, String mac, Date expires, LicenseData[] named,
			LicenseData[] concurrent) {
		ProductLicense licence = new ProductLicense();
		licence.setLicenseProfile(profile);
		licence.setMacAddress(mac);
		licence.setExpirationDate(expires);
		licence.setNamedLicenseData(named);
		licence.setConcurrentLicenseData(concurrent);
		return licence;
	}

	@Test
	void freeLicenceKinds() {
		LicenseData[] none = new LicenseData[0];
		LicenseData[] trackAndWiki3 = { new LicenseData("TrackAndWiki", 3) };
		// A missing licence is never free.
		assertFalse(PolarionAuthenticationUtil.isFreeLicense(null));
		// Standard profile with three TrackAndWiki named licences and no concurrent ones is free;
		// the next two cases show that a fourth named licence, or any concurrent one, makes it not
		// free.
		assertTrue(PolarionAuthenticationUtil.isFreeLicense(licence("Standard", null, null, trackAndWiki3, none)));
		assertFalse(PolarionAuthenticationUtil.isFreeLicense(
				licence("Standard", null, null, new LicenseData[] { new LicenseData("TrackAndWiki", 4) }, none)));
		assertFalse(PolarionAuthenticationUtil.isFreeLicense(licence("Standard", null, null, trackAndWiki3,
				new LicenseData[] { new LicenseData("ALM", 1) })));
		// Evaluation counts as free with an empty MAC address and an expiry date; a non-empty MAC,
		// or neither MAC nor date set, does not.
		assertTrue(PolarionAuthenticationUtil.isFreeLicense(licence("Evaluation", "", new Date(), none, none)));
		assertFalse(PolarionAuthenticationUtil.isFreeLicense(licence("Evaluation", "00:11", new Date(), none, none)));
		assertFalse(PolarionAuthenticationUtil.isFreeLicense(licence("Evaluation", null, null, none, none)));
	}

	@Test
	void complexQueryGeneration() {
		RepositoryQuery query = new RepositoryQuery(PolarionCoreConstants.CONNECTOR_KIND, "q");
		// A query with no attributes set yields an empty string, not an empty group.
		assertEquals("", PolarionQueryBuilder.from(query).generateLuceneQuery());
		query.setAttribute(PolarionCoreConstants.QUERY_SEARCH_STRING, "foo bar");
		query.setAttribute(PolarionCoreConstants.QUERY_SEARCH_TITLE, "true");
		query.setAttribute(PolarionCoreConstants.QUERY_SEARCH_COMMENTS, "true");
		// Multi-valued attributes separate values with "||", and the trailing separator adds no
		// empty term, so two projects give two OR terms.
		query.setAttribute(PolarionCoreConstants.QUERY_PROJECT, "elibrary||drive||");
		// The ##ANY## token becomes "NOT status:######NULL" and is ORed with the literal status,
		// while ##NONE## becomes "resolution:######NULL".
		query.setAttribute(PolarionCoreConstants.QUERY_STATUS, "##ANY##||open||");
		query.setAttribute(PolarionCoreConstants.QUERY_RESOLUTION, "##NONE##||");
		// Groups are joined with AND in the order search, project, status, resolution; the search
		// string is inserted unquoted after each searched field.
		assertEquals("(title:foo bar OR comments.text:foo bar) AND (project.id:elibrary OR project.id:drive)"
				+ " AND (NOT status:######NULL OR status:open) AND (resolution:######NULL)",
				PolarionQueryBuilder.from(query).generateLuceneQuery());
	}

	@Test
	void uriIdAndUrlHelpers() {
		String uri = PolarionUtil.generateWorkitemUri("elibrary", "EL-12");
		assertEquals("elibrary", PolarionUtil.extractProjectIdFromUri(uri));
		assertEquals("EL-12", PolarionUtil.extractWorkItemIdFromUri(uri));
		// Text without the URI marker gives null rather than throwing.
		assertNull(PolarionUtil.extractProjectIdFromUri("no marker"));
		// The task id form must contain no '$', and decoding it gives back the exact URI.
		String taskId = PolarionUtil.encode(uri);
		assertFalse(taskId.contains("$"));
		assertEquals(uri, PolarionUtil.decode(taskId));

		PolarionRepositoryConnector connector = PolarionCorePlugin.getRepositoryConnector();
		// The task URL is the repository URL plus "/#/project/<project>/workitem?id=<id>", and
		// both the task id and the repository URL are parsed back from it.
		String url = connector.getTaskUrl("http://h:8080/alm", taskId);
		assertEquals("http://h:8080/alm/#/project/elibrary/workitem?id=EL-12", url);
		assertEquals(taskId, connector.getTaskIdFromTaskUrl(url));
		assertEquals("http://h:8080/alm", connector.getRepositoryUrlFromTaskUrl(url));
		// A URL without a project segment carries project and id together as "id=Test/201517",
		// split at the slash.
		assertEquals(PolarionUtil.generateWorkitemUri("Test", "201517"),
				PolarionUtil.getWorkitemUriFromUrl("http://localhost/polarion/#/workitem?id=Test/201517"));
	}

	@Test
	void timeOfDayConversions() {
		// the local time of day, kept as the same instant in GMT
		Calendar gmt = PolarionUtil.getTimeFromString("9:05").getAsCalendar();
		assertEquals("GMT", gmt.getTimeZone().getID());
		// Minutes of the day in GMT equal 9:05 local minus the raw zone offset, wrapped into
		// 0..1439; at UTC+2 that is 545 - 120 = 425 (7:05), and at UTC+10 545 - 600 = -55, which
		// the added 1440 lifts to 1385 (23:05) before the modulo. ZONE_OFFSET excludes daylight
		// saving.
		assertEquals((9 * 60 + 5 - new GregorianCalendar().get(Calendar.ZONE_OFFSET) / 60000 + 1440) % 1440,
				gmt.get(Calendar.HOUR_OF_DAY) * 60 + gmt.get(Calendar.MINUTE));
		// Seconds are kept when the string has them.
		assertEquals(30, PolarionUtil.getTimeFromString("23:59:30").getAsCalendar().get(Calendar.SECOND));
		// Non-numeric text and blank text both give null.
		assertNull(PolarionUtil.getTimeFromString("noon"));
		assertNull(PolarionUtil.getTimeFromString(" "));
	}

	@Test
	void requiredWorkflowFieldsReachTheirAttributes() throws Exception {
		TaskRepository repository = PolarionJobsTest.repository("http://localhost/polarion-rules", "admin");
		PolarionRepositoryConnector connector = PolarionCorePlugin.getRepositoryConnector();
		// The repository configuration is updated before initializeTaskData runs with the elibrary
		// requirement mapping.
		connector.updateRepositoryConfiguration(repository, new NullProgressMonitor());
		TaskData data = new TaskData(connector.getTaskDataHandler().getAttributeMapper(repository),
				PolarionCoreConstants.CONNECTOR_KIND, repository.getRepositoryUrl(), "");
		connector.getTaskDataHandler().initializeTaskData(repository, data,
				new PolarionTaskMapping("elibrary", "requirement"), null);
		// Each feature must map to some root attribute; passing the feature as the message makes a
		// failure name it.
		for (String feature : new String[] { "severity", "title", "dueDate", "source" }) {
			assertNotNull(data.getRoot().getMappedAttribute(feature), feature);
		}
	}

	@Test
	void faultMapping() throws Exception {
		PolarionSoapClient soap = PolarionCorePlugin.getRepositoryConnector().getClientManager()
				.createTemporaryClient(PolarionJobsTest.repository("http://localhost/polarion-rules", "admin"))
				.getSoapClient();
		// A missing work item fails with a message that quotes its full URI.
		PolarionException missing = assertThrows(PolarionException.class,
				() -> soap.getWorkItem(PolarionUtil.generateWorkitemUri("elibrary", "EL-999"), new String[0], null));
		assertEquals("Work item '" + PolarionUtil.generateWorkitemUri("elibrary", "EL-999") + "' does not exist",
				missing.getStatus().getMessage());
		// faults other than "no such objects" reach the caller of the configuration reads
		assertEquals("Project 'nowhere' does not exist", assertThrows(PolarionException.class,
				() -> soap.getTimepoints("nowhere", null)).getStatus().getMessage());
		assertEquals("Project 'nowhere' does not exist", assertThrows(PolarionException.class,
				() -> soap.getCategories("nowhere", null)).getStatus().getMessage());

		// Built directly rather than through the helper so the credentials are bob's; the last
		// argument keeps the password from being saved.
		TaskRepository bob = new TaskRepository(PolarionCoreConstants.CONNECTOR_KIND, "http://localhost/polarion-rules");
		bob.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials("bob", "builder"), false);
		PolarionSoapClient bobs = PolarionCorePlugin.getRepositoryConnector().getClientManager()
				.createTemporaryClient(bob).getSoapClient();
		WorkItem item = new WorkItem();
		// The project is read through bob's own client, so reading is allowed while the following
		// create is expected to be refused with a message naming user and project.
		item.setProject(bobs.getProject(null, "drive"));
		item.setType(new EnumOptionId("task"));
		PolarionException denied = assertThrows(PolarionException.class, () -> bobs.createWorkItem(null, item));
		assertEquals("User 'bob' may not change work items of project 'drive'", denied.getStatus().getMessage());

		// A host in the reserved .invalid domain never resolves, so the first call fails with a
		// connection message and keeps UnknownHostException as the status cause.
		PolarionSoapClient unknownHost = PolarionCorePlugin.getRepositoryConnector().getClientManager()
				.createTemporaryClient(PolarionJobsTest.repository("http://polarion.invalid/polarion", "admin"))
				.getSoapClient();
		PolarionException offline = assertThrows(PolarionException.class, () -> unknownHost.isLoggedIn());
		assertEquals("Could not connect to repository (unknown host)", offline.getStatus().getMessage());
		assertInstanceOf(UnknownHostException.class, offline.getStatus().getException());
	}

}
