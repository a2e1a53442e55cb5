package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: an origin HTTP server on loopback that serves the pages put into it, answers 304
 * to an If-Modified-Since equal to its Last-Modified, and records every request it gets.
 */
class Origin implements AutoCloseable {
	static final String LAST_MODIFIED = "Thu, 01 Jan 2026 00:00:00 GMT";

	/** One request as received: "METHOD uri", the If-Modified-Since sent, and the body. */
	record Hit(String line, String ifModifiedSince, String body) {}

	final Map<String, String> pages = new ConcurrentHashMap<>();
	final List<Hit> hits = new CopyOnWriteArrayList<>();
	final HttpServer server;
	final int port;

	Origin() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		port = server.getAddress().getPort();
	}

	String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	/** Requests whose request line ends with the path. */
	long hits(String path) {
		return hits.stream().filter(h -> h.line.endsWith(path)).count();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		String uri = exchange.getRequestURI().toString();
		hits.add(new Hit(exchange.getRequestMethod() + " " + uri, ifModifiedSince, body));
		String page = pages.get(exchange.getRequestURI().getPath());
		exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
		exchange.getResponseHeaders().set("Content-Type", uri.contains(".htm") ? "text/html" : "text/plain");
		if (page == null) {
			exchange.sendResponseHeaders(404, -1);
		} else if (LAST_MODIFIED.equals(ifModifiedSince)) {
			exchange.sendResponseHeaders(304, -1);
		} else {
			byte[] bytes = page.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	public void close() {
		server.stop(0);
	}
}
