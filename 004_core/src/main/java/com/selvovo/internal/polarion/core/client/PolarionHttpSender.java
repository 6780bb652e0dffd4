/*
 * Sends SOAP requests over HTTP the way its parent sender does, but first sets the chunked
 * transfer encoding request header to false in the Axis message context's header table.
 */
package com.selvovo.internal.polarion.core.client;

import java.net.URL;
import java.util.Hashtable;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.eclipse.mylyn.internal.provisional.commons.soap.SoapHttpSender;

public class PolarionHttpSender extends SoapHttpSender {

    private static final long serialVersionUID = 2054282557271744831L;

    public PolarionHttpSender() {
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void addContextInfo(HttpMethodBase method, HttpClient httpClient, MessageContext msgContext, URL tmpURL)
            throws Exception {
        Hashtable userHeaderTable = (Hashtable) msgContext.getProperty(HTTPConstants.REQUEST_HEADERS);
        // When the context has no header table yet, a new one is stored in it, so the parent reads
        // the same table that gets the header below.
        if (userHeaderTable == null) {
            userHeaderTable = new Hashtable();
            msgContext.setProperty(HTTPConstants.REQUEST_HEADERS, userHeaderTable);
        }
        // disable chunked transfer encoding for requests
        userHeaderTable.put(HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED, "false");
        // The parent call comes last so that it sees the header set above.
        super.addContextInfo(method, httpClient, msgContext, tmpURL);
    }

}
