// Stand-in for the vendor's web server, which cannot be had here: a small HTTP server on loopback.
// Its licence paths (every page LicenseManager calls) refuse every request the way a licence server
// that says no answers ("ERROR", a tab and the message), so activation, trial and reactivation fail.
// Other pages are added to handlers() as path -> handler.
package com.wellarel.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WebServer {

	static final String REFUSAL = "ERROR\tThis server does not issue licenses.";

	/** the folder the served files live in */
	final File data;
	private final HttpServer server;

	/**
	 * Starts serving on 127.0.0.1.
	 * @param port the port, 0 for any free one
	 */
	public WebServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		for (Map.Entry<String, HttpHandler> e : handlers().entrySet())
			server.createContext("/" + e.getKey(), e.getValue());
		server.start();
	}

	/** path (without the leading '/') -> handler */
	Map<String, HttpHandler> handlers() {
		Map<String, HttpHandler> m = new LinkedHashMap<String, HttpHandler>();
		for (String path : new String[] { "register.jsp", "deRegister.jsp", "testConnection.jsp", "postTrialNotification.jsp", "portal/login.jsp" })
			m.put(path, ex -> reply(ex, REFUSAL));
		return m;
	}

	static void reply(HttpExchange ex, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** the URL served, ending with '/' (what the program's server= argument takes) */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** args: port (0 = any free one), data folder */
	public static void main(String[] args) throws IOException {
		WebServer s = new WebServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
		System.out.println(s.getUrl());
	}
}
