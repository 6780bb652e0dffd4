/*
 * Stand-in part of the Polarion web-service client (com.polarion.alm.ws.client, not served): the loopback
 * HTTP endpoint that serves the content of the attachments the in-memory servers store.
 */
package com.polarion.alm.ws.client.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.axis.AxisFault;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves {@code GET /polarion/wi-attachment/<server>/<project>/<work item>/<attachment>} on 127.0.0.1 and an
 * ephemeral port, started with the first attachment.
 */
final class AttachmentEndpoint {

	private static final String PATH = "/polarion/wi-attachment/";

	private static final Map<String, byte[]> CONTENTS = new ConcurrentHashMap<String, byte[]>();

	private static HttpServer server;

	private AttachmentEndpoint() {
	}

	/**
	 * Stores the content under the path and returns its URL.
	 */
	static synchronized String put(String path, byte[] content) throws AxisFault {
		if (server == null) {
			try {
				HttpServer started = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				started.createContext(PATH, AttachmentEndpoint::serve);
				// started from a daemon thread, so that its dispatcher thread does not keep the JVM alive
				Thread starter = new Thread(started::start, "Polarion stand-in attachments");
				starter.setDaemon(true);
				starter.start();
				starter.join();
				server = started;
			} catch (IOException | InterruptedException e) {
				throw new AxisFault("Could not start the attachment endpoint", e);
			}
		}
		CONTENTS.put(path, content);
		try {
			return new URI("http", null, "127.0.0.1", server.getAddress().getPort(), PATH + path, null, null)
					.toASCIIString();
		} catch (URISyntaxException e) {
			throw new AxisFault("No URL for " + path, e);
		}
	}

	static void remove(String path) {
		CONTENTS.remove(path);
	}

	private static void serve(HttpExchange exchange) throws IOException {
		byte[] content = CONTENTS.get(exchange.getRequestURI().getPath().substring(PATH.length()));
		int status = !"GET".equals(exchange.getRequestMethod()) ? 405 : content == null ? 404 : 200;
		if (status != 200) {
			content = (status == 404 ? "Attachment not found" : "Method not allowed").getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, content.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(content);
		}
	}

}
