package com.obmerex.test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the real web app (src/main/webapp, its web.xml and definitions) once per test JVM
 * in embedded Jetty on a free port, and talks HTTP to it.
 */
public final class WebAppServer {

	public static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64)";

	private static Server server;
	private static String base;
	private static final HttpClient client = HttpClient.newHttpClient();

	public static synchronized String start() throws Exception {
		// Starts once per JVM. Later calls return the same base, and after stop() the next call
		// starts a new server.
		if (server == null) {
			// Port 0 lets the system pick a free port, which is read back below.
			server = new Server(0);
			WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
			// Web app classes come from the test class path, so services from Context.getRoot()
			// cast to the test's own classes.
			ctx.setParentLoaderPriority(true);
			// A failed startup throws from start() instead of leaving the app unavailable.
			ctx.setThrowUnavailableOnStartupException(true);
			// The Jasper initializer and the instance manager let embedded Jetty compile and run
			// JSP pages.
			ctx.setAttribute("org.eclipse.jetty.containerInitializers",
				Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
			ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
			ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
			server.setHandler(ctx);
			server.start();
			base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return base;
	}

	/** POSTs a form to a servlet of the tree, /servlet/&lt;name&gt;; returns the response */
	public static HttpResponse<String> post(String servlet, String userAgent, String form) throws Exception {
		return post(URI.create(start() + "/servlet/" + servlet), userAgent, form);
	}

	/** POSTs a form to an address, such as a page's form action resolved as a browser does */
	public static HttpResponse<String> post(URI address, String userAgent, String form) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(address)
			.header("User-Agent", userAgent)
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return client.send(req, HttpResponse.BodyHandlers.ofString());
	}

	/** the text of the element with the given id in a reply page */
	public static String field(String page, String id) {
		// Matches only id="..." directly followed by '>', and returns the text up to the next '<'.
		// It gives null if absent and empty for an empty element.
		int i = page.indexOf("id=\"" + id + "\">");
		if (i < 0)
			return null;
		i = page.indexOf('>', i) + 1;
		return page.substring(i, page.indexOf('<', i));
	}

	/** GETs an address, such as a link resolved as a browser does */
	public static HttpResponse<String> get(URI address) throws Exception {
		return client.send(HttpRequest.newBuilder(address).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** stops the web app; its start servlet's destroy ends the services */
	public static synchronized void stop() throws Exception {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** also serves the running web app on a fixed port (a peer address the definitions name) */
	public static synchronized void listen(int port) throws Exception {
		start();
		ServerConnector connector = new ServerConnector(server);
		connector.setPort(port);
		server.addConnector(connector);
		connector.start();
	}
}
