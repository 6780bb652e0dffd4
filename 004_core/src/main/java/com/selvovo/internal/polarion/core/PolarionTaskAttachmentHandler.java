/*
 * Connects attachment download and upload for tasks to the repository. Downloads use a plain HTTP
 * GET through one lazily built HTTP client that is reused across calls. Uploads go through the
 * repository's SOAP client. Both paths first check authentication and throw CoreException before
 * any network call. Download takes the repository location from the client only to build the host
 * configuration, then fetches the URL stored on the attachment attribute. Upload reads the whole
 * source into memory, posts it to the work item named by the decoded task id, and then adds a
 * non-blank comment as a separate plain-text comment.
 */
package com.selvovo.internal.polarion.core;

import com.polarion.alm.ws.client.types.Text;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.exceptions.PolarionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.net.WebUtil;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentHandler;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.osgi.util.NLS;

public class PolarionTaskAttachmentHandler extends AbstractTaskAttachmentHandler {

	/**
	 * Stays null until the first download; getHttpClient then builds it, and the same instance
	 * serves every later download by this handler.
	 */
	private HttpClient httpClient;

	@Override
	public boolean canGetContent(TaskRepository repository, ITask task) {
		// Reports every repository and task as downloadable; no per-task check is made here, and
		// canPostContent below does the same for uploads.
		return true;
	}

	@Override
	public boolean canPostContent(TaskRepository repository, ITask task) {
		return true;
	}

	@Override
	public InputStream getContent(TaskRepository repository, ITask task, TaskAttribute attachmentAttribute,
			IProgressMonitor monitor) throws CoreException {
		if (!PolarionAuthenticationUtil.isAuthenticated(monitor, repository)) {
			throw new CoreException(PolarionAuthenticationUtil.createValidationErrorStatus());
		}
		PolarionClient client = PolarionCorePlugin.getRepositoryConnector().getClientManager().getClient(repository);
		// Expects the attribute to hold an ATTACHMENT_URL child; without one, getAttribute returns
		// null and getValue throws NullPointerException.
		String fileDownloadUrl = attachmentAttribute.getAttribute(TaskAttribute.ATTACHMENT_URL).getValue();
		HttpClient httpClient = getHttpClient();
		// The host configuration comes from the client's repository location, so WebUtil applies
		// the host and proxy settings for that location rather than for the attachment URL.
		HostConfiguration hostConfiguration = WebUtil.createHostConfiguration(httpClient, client.getLocation(), monitor);
		GetMethod getMethod = new org.apache.commons.httpclient.methods.GetMethod(fileDownloadUrl);
		try {
			int code = WebUtil.execute(httpClient, hostConfiguration, getMethod, monitor);
			// Any status other than 200 is an error, even another 2xx code. The response body,
			// read as UTF-8, becomes the status message and the HTTP code becomes the status code,
			// so a 404 yields a CoreException whose status code is 404.
			if (code != HttpStatus.SC_OK) {
				InputStream responseBodyAsStream = WebUtil.getResponseBodyAsStream(getMethod, monitor);
				String response = IOUtils.toString(responseBodyAsStream, "UTF-8");
				throw new CoreException(new Status(IStatus.ERROR, "com.selvovo.polarion.core", code, response, null));
			}
			// The stream is handed back unread; the caller consumes and closes it.
			return WebUtil.getResponseBodyAsStream(getMethod, monitor);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.selvovo.polarion.core", NLS.bind(
					"Could not download attachment  ({0})", e.getMessage()), e));
		}
	}

	@Override
	public void postContent(TaskRepository repository, ITask task, AbstractTaskAttachmentSource source, String comment,
			TaskAttribute attachmentAttribute, IProgressMonitor monitor) throws CoreException {

		if (!PolarionAuthenticationUtil.isAuthenticated(monitor, repository)) {
			throw new CoreException(PolarionAuthenticationUtil.createValidationErrorStatus());
		}

		PolarionClient client = PolarionCorePlugin.getRepositoryConnector().getClientManager().getClient(repository);

		// Task ids hold the work item URI in encoded form, and the SOAP calls below need it
		// decoded.
		String workitemUri = PolarionUtil.decode(task.getTaskId());
		String fileName = source.getName();
		String description = source.getDescription();

		// Filename and description values on the attachment attribute take precedence over those
		// of the source, one field at a time; a null attribute keeps both source values.
		if (attachmentAttribute != null) {
			if (attachmentAttribute.getAttribute(TaskAttribute.ATTACHMENT_FILENAME) != null) {
				fileName = attachmentAttribute.getAttribute(TaskAttribute.ATTACHMENT_FILENAME).getValue();
			}
			if (attachmentAttribute.getAttribute(TaskAttribute.ATTACHMENT_DESCRIPTION) != null) {
				description = attachmentAttribute.getAttribute(TaskAttribute.ATTACHMENT_DESCRIPTION).getValue();
			}
		}

		// postAttachment takes a byte array, so the whole attachment is buffered in memory first.
		byte[] data;
		InputStream inputStream = null;
		try {
			inputStream = source.createInputStream(monitor);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			IOUtils.copy(inputStream, outputStream);
			data = outputStream.toByteArray();
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.selvovo.polarion.core", e.getMessage(), e));
		} finally {
			// Runs on both success and failure. closeQuietly also accepts a null stream, which is
			// left when createInputStream threw.
			IOUtils.closeQuietly(inputStream);
		}
		try {
			// The attachment is posted before the comment, so a failure while creating the comment
			// leaves the attachment already posted.
			client.getSoapClient().postAttachment(monitor, workitemUri, fileName, description, data);

			// Null, empty and whitespace-only comments are skipped.
			if (StringUtils.isNotBlank(comment)) {
				client.getSoapClient().createComment(monitor, workitemUri, new Text("text/plain", comment, false));
			}
		} catch (PolarionException e) {
			// The status carried by PolarionException is rethrown unchanged.
			throw new CoreException(e.getStatus());
		}
	}

	/**
	 * Builds the client on first call with WebUtil's connection manager and the RFC 2109 cookie
	 * policy, then passes the connector label to WebUtil's client configuration.
	 */
	private HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = new HttpClient();
			httpClient.setHttpConnectionManager(WebUtil.getConnectionManager());
			httpClient.getParams().setCookiePolicy(CookiePolicy.RFC_2109);
			WebUtil.configureHttpClient(httpClient, "Polarion_connector");
		}
		return httpClient;
	}

}
