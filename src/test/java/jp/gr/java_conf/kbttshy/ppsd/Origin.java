package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: an origin HTTP server on loopback that serves the pages put into it, answers 304
 * to an If-Modified-Since equal to the page's Last-Modified, and records every request it gets.
 */
class Origin implements AutoCloseable {
	/** A date that changes with the page's text. */
	static String lastModified(String page) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(1700000000L + (page.hashCode() & 0xffffff)).atOffset(ZoneOffset.UTC));
	}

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
		exchange.getResponseHeaders().set("Content-Type", uri.contains(".htm") ? "text/html" : "text/plain");
		if (page == null) {
			exchange.sendResponseHeaders(404, -1);
		} else if (lastModified(page).equals(ifModifiedSince)) {
			exchange.getResponseHeaders().set("Last-Modified", ifModifiedSince);
			exchange.sendResponseHeaders(304, -1);
		} else {
			byte[] bytes = page.getBytes(StandardCharsets.ISO_8859_1);
			exchange.getResponseHeaders().set("Last-Modified", lastModified(page));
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
