/*
 * Stand-in for Mylyn's SoapHttpSender (bundle org.eclipse.mylyn.commons.soap, not served): an Axis transport
 * that posts the SOAP message with commons-httpclient through the Mylyn web location named in the message
 * context; addContextInfo is protected so that connectors can add headers.
 */
package org.eclipse.mylyn.internal.provisional.commons.soap;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Map;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.commons.net.WebUtil;

/**
 * Axis HTTP transport that uses the proxy and credentials of a Mylyn {@link AbstractWebLocation}.
 */
public class SoapHttpSender extends BasicHandler {

	private static final long serialVersionUID = 1L;

	/** Message-context property holding the {@link AbstractWebLocation} to connect through. */
	public static final String LOCATION = "org.eclipse.mylyn.commons.soap.location";

	@Override
	public void invoke(MessageContext msgContext) throws AxisFault {
		AbstractWebLocation location = (AbstractWebLocation) msgContext.getProperty(LOCATION);
		if (location == null) {
			throw new AxisFault("Required property SoapHttpSender.LOCATION not set");
		}
		PostMethod method = null;
		try {
			URL url = new URL(msgContext.getStrProp(MessageContext.TRANS_URL));
			HttpClient httpClient = new HttpClient(WebUtil.getConnectionManager());
			WebUtil.configureHttpClient(httpClient, "Axis/1.4");
			HostConfiguration hostConfiguration = WebUtil.createHostConfiguration(httpClient, location, null);
			method = new PostMethod(url.toString());
			addContextInfo(method, httpClient, msgContext, url);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			msgContext.getRequestMessage().writeTo(body);
			method.setRequestEntity(new ByteArrayRequestEntity(body.toByteArray(), "text/xml; charset=utf-8"));
			int code = WebUtil.execute(httpClient, hostConfiguration, method, null);
			byte[] response = method.getResponseBody();
			if (code != 200 && code != 500 || response == null) {
				throw new AxisFault("(" + code + ")" + method.getStatusText());
			}
			msgContext.setResponseMessage(new Message(new String(response, "UTF-8"), false));
		} catch (AxisFault e) {
			throw e;
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}

	/**
	 * Sets the SOAP action and the user headers of {@link HTTPConstants#REQUEST_HEADERS} on the request.
	 * The body is always sent with a length, so the chunked-encoding header is only read, not sent.
	 */
	protected void addContextInfo(HttpMethodBase method, HttpClient httpClient, MessageContext msgContext, URL tmpURL)
			throws Exception {
		String action = msgContext.useSOAPAction() ? msgContext.getSOAPActionURI() : null;
		method.setRequestHeader(HTTPConstants.HEADER_SOAP_ACTION, "\"" + (action == null ? "" : action) + "\"");
		Map<?, ?> headers = (Map<?, ?>) msgContext.getProperty(HTTPConstants.REQUEST_HEADERS);
		if (headers != null) {
			for (Map.Entry<?, ?> header : headers.entrySet()) {
				String name = String.valueOf(header.getKey());
				if (!name.equalsIgnoreCase(HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED)) {
					method.setRequestHeader(name, String.valueOf(header.getValue()));
				}
			}
		}
	}

}
