/*
 * Runs a shared daemon as an HTTP proxy in front of a local Origin server and checks relaying,
 * caching, offline answers, the parent proxy, error pages, client filtering and the logs. The
 * daemon and origin are started once before all tests and closed after them. Each test uses its
 * own page paths, so hit counts on the shared origin stay separate. Tests that need other settings
 * start their own daemons or origins and close them with try-with-resources.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The proxy and its cache, through the running daemon. */
public class ProxyTest {
	static Origin origin;
	static Daemon daemon;
	static int noUserPort;

	@BeforeClass
	public static void start() throws Exception {
		origin = new Origin();
		noUserPort = Daemon.freePort();
		// The ppsd.log text given here is what writesTheCumulativeLogAtStart later expects in
		// cumppsd.log, with the count-5 entry ahead of the count-2 entry.
		daemon = new Daemon("noUserSessionPortNo=" + noUserPort, "cumulativeLogFileWrite=true",
				"@ppsd.log=http://a.example/ 2 text/html 200\nhttp://b.example/ 5 text/html 200\n");
		// Waiting on the second port as well keeps noUserSessionPortKeepsNoRecord from racing the
		// daemon's startup.
		daemon.waitForPort(noUserPort);
	}

	@AfterClass
	public static void stop() throws Exception {
		daemon.close();
		origin.close();
	}

	/**
	 * Reads the whole log, so a check on it covers every entry written so far.
	 */
	String logFile() throws Exception {
		return Files.readString(daemon.dir.resolve("ppsd.log"));
	}

	@Test
	public void relaysGetAndPostAndSavesThem() throws Exception {
		origin.pages.put("/p2.html", "<html><head><title>Page two</title></head><body>two</body></html>");
		String answer = daemon.get(origin.url("/p2.html"));
		assertTrue(answer, Daemon.status(answer) == 200);
		assertTrue(answer, answer.endsWith("<body>two</body></html>"));
		// A log entry is the URL, the access count, the MIME type and the status. It is written
		// after the answer, so the test waits for it instead of reading the log at once.
		daemon.waitForLine("ppsd.log", origin.url("/p2.html") + " 1 text/html 200", 1);
		assertEquals("<html><head><title>Page two</title></head><body>two</body></html>", Files.readString(daemon.cached(origin, "/p2.html")));
		String header = Files.readString(daemon.cached(origin, "/p2.html.header"));
		assertTrue(header, header.contains("PPSD PageInformation/1.0\r\n") && header.contains("Access-Counter: 1"));

		// the title is kept, MIME-encoded, once the cache file is there
		daemon.send(daemon.port, "GET " + origin.url("/p2.html") + " HTTP/1.1\r\n\r\n");
		// The title is written to the header file after this answer, so the test gives the daemon
		// time before reading that file.
		Thread.sleep(500);
		// The header keeps the title as a MIME encoded-word in UTF-8 and base64.
		assertTrue(Files.readString(daemon.cached(origin, "/p2.html.header")).contains("Title: =?UTF-8?B?UGFnZSB0d28=?="));
		String dir = daemon.page("/cgi-bin/DirDisplay.class?pointer=" + origin.url(""));
		// (?s) lets .* match across lines, so the row with the file name, a second link and the
		// title can sit anywhere in the listing.
		assertTrue(dir, dir.matches("(?s).*>p2.html</A> [^\\n]*</A> Page two\\r\\n.*"));

		origin.pages.put("/form.html", "posted");
		// Content-Length 3 matches the three bytes of the body "a=1".
		answer = Daemon.send(daemon.port, "POST " + origin.url("/form.html") + " HTTP/1.0\r\nContent-Length: 3\r\n\r\na=1");
		assertTrue(answer, answer.endsWith("\r\n\r\nposted"));
		assertEquals("a=1", origin.hits.stream().filter(h -> h.line().equals("POST /form.html")).findFirst().get().body());
		// A POST is cached under the path plus "POST" plus the body's String.hashCode, so
		// different bodies get different cache files.
		assertTrue(Daemon.waitFor(daemon.cached(origin, "/form.htmlPOST" + "a=1".hashCode())));
	}

	@Test
	public void answersFromTheCacheWhenRecentOrNotModified() throws Exception {
		origin.pages.put("/p3.html", "three");
		daemon.visit(origin, "/p3.html");
		String answer = daemon.get(origin.url("/p3.html"));
		assertTrue(answer, Daemon.status(answer) == 200 && answer.endsWith("three"));
		// visit already fetched the page once, so the get above was answered without a second
		// origin hit.
		assertEquals("a page accessed recently comes from the cache", 1, origin.hits("/p3.html"));
		daemon.waitForLine("ppsd.log", "/p3.html", 2);

		answer = Daemon.send(daemon.port, "GET " + origin.url("/p3.html") + " HTTP/1.0\r\nPragma: no-cache\r\n\r\n");
		assertTrue(answer, Daemon.status(answer) == 200 && answer.endsWith("three"));
		assertEquals(Origin.lastModified("three"), origin.hits.get(origin.hits.size() - 1).ifModifiedSince());
		// the browser's own If-Modified-Since gets the origin's 304, once the cache was saved again
		daemon.waitForLine("ppsd.log", "/p3.html", 3);
		answer = Daemon.send(daemon.port, "GET " + origin.url("/p3.html") + " HTTP/1.0\r\nPragma: no-cache\r\nIf-Modified-Since: " + Origin.lastModified("three") + "\r\n\r\n");
		assertEquals(answer, 304, Daemon.status(answer));
	}

	@Test
	public void answersFromTheCacheOfflineOrWhenTheOriginIsDown() throws Exception {
		Origin later = new Origin();
		for (String page : new String[] {"/q1.html", "/q2.html", "/q3.html"}) {
			later.pages.put(page, "cached " + page);
			daemon.visit(later, page);
		}
		// fresh daemons on the same cache, so no page counts as accessed recently
		String dataDir = "dataDir=" + daemon.dir.resolve("data");
		// The -D setting overrides the conf value, so this daemon runs offline.
		try (Daemon offline = new Daemon(dataDir, "offLineMode=false", "-DoffLineMode=true")) {
			assertTrue(offline.get(later.url("/q1.html")).endsWith("cached /q1.html"));
		}
		try (Daemon second = new Daemon(dataDir)) {
			assertTrue(second.get(later.url("/q2.htmlOFFLINEPRIORITYCONNECT")).endsWith("cached /q2.html"));
			// Hit counts stay at 1, so q1 offline and q2 with its suffix were both answered from
			// the cache.
			assertEquals(1, later.hits("/q1.html"));
			assertEquals(1, later.hits("/q2.html"));
			later.close();
			// The origin is closed at this point, so the answer can only come from the cache.
			assertTrue(second.get(later.url("/q3.html")).endsWith("cached /q3.html"));
		}
	}

	@Test
	public void goesThroughTheParentProxy() throws Exception {
		try (Origin parent = new Origin(); Origin other = new Origin();
				Daemon proxied = new Daemon("proxySet=true", "proxyHost=127.0.0.1", "proxyPort=" + parent.port,
						"alternativeProxy=127.0.0.1:" + other.port)) {
			parent.pages.put("/p7.html", "parent");
			other.pages.put("/p7b.html", "other");
			assertTrue(proxied.get("http://p7.example/p7.html").endsWith("parent"));
			// The parent receives the absolute URL in its request line, the form used when talking
			// to a proxy.
			assertEquals("GET http://p7.example/p7.html", parent.hits.get(0).line());
			String mode = proxied.page("/cgi-bin/Mode.class?cacheSaveMode=true&alternativeProxy=127.0.0.1:" + other.port);
			assertTrue(mode, mode.contains("<OPTION SELECTED>127.0.0.1:" + other.port));
			assertTrue(proxied.get("http://p7.example/p7b.html").endsWith("other"));
			// After the Mode switch the request goes to the alternative proxy, so the parent's
			// count stays at one.
			assertEquals(1, parent.hits.size());
		}
	}

	@Test
	public void answers502WithoutNetworkOrCache() throws Exception {
		// freePort gives a port with no listener and the URL was never cached, so neither source
		// can answer.
		String answer = daemon.get("http://127.0.0.1:" + Daemon.freePort() + "/none.html?a=1&b=2");
		assertTrue(answer, Daemon.status(answer) == 502);
		// Both copies of the URL in the error page escape & as &amp;.
		assertTrue(answer, answer.contains("/none.html?a=1&amp;b=2<FORM") && answer.contains("/none.html?a=1&amp;b=2\">"));
		assertTrue(answer, answer.contains("<INPUT TYPE=\"hidden\" NAME=\"filter\" VALUE=\"AddReserveList\">"));
	}

	@Test
	public void answers400ToABadRequest() throws Exception {
		assertTrue(Daemon.status(Daemon.send(daemon.port, "GET nothing HTTP/1.0\r\n\r\n")) == 400);
		String answer = daemon.get("https://127.0.0.1/");
		assertTrue(answer, Daemon.status(answer) == 400 && answer.contains("https protocol is not supported"));
	}

	@Test
	public void servesOnlyTheAllPowerAddress() throws Exception {
		origin.pages.put("/p6.html", "six");
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), daemon.port, InetAddress.getByName("127.0.0.2"), 0)) {
			s.getOutputStream().write(("GET " + origin.url("/p6.html") + " HTTP/1.0\r\n\r\n").getBytes());
			s.setSoTimeout(2000);
			assertEquals(-1, s.getInputStream().read());
		} catch (SocketTimeoutException e) {
			// not served: the daemon leaves the connection unanswered
		}
		// The origin was never reached, and the same page is served to the usual loopback client
		// just below.
		assertEquals(0, origin.hits("/p6.html"));
		assertTrue(daemon.get(origin.url("/p6.html")).endsWith("six"));
	}

	@Test
	public void noUserSessionPortKeepsNoRecord() throws Exception {
		origin.pages.put("/p8.html", "eight");
		assertTrue(Daemon.send(noUserPort, "GET " + origin.url("/p8.html") + " HTTP/1.0\r\n\r\n").endsWith("eight"));
		assertTrue(Daemon.waitFor(daemon.cached(origin, "/p8.html")));
		origin.pages.put("/p8b.html", "user");
		daemon.visit(origin, "/p8b.html");
		// Fetching p8b afterwards through the user port shows the log is being written, yet the
		// no-user request left no entry.
		assertFalse(logFile().contains("/p8.html"));
		assertFalse(daemon.page("/cgi-bin/LogHistory.class").contains("/p8.html"));
	}

	@Test
	public void writesTheCumulativeLogAtStart() throws Exception {
		daemon.waitForLine("cumppsd.log", "http://b.example/ 5 text/html 200\nhttp://a.example/ 2 text/html 200\n", 1);
	}

	@Test
	public void cutsTheAd() throws Exception {
		String answer = daemon.get("http://www.pages.example/site/ad.html");
		// The ad URL gets an empty 204 answer.
		assertTrue(answer, Daemon.status(answer) == 204);
	}
}
