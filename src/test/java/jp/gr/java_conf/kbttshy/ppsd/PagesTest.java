package jp.gr.java_conf.kbttshy.ppsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The daemon's own pages. */
public class PagesTest {
	static Origin origin;
	static Daemon daemon;
	static String local;

	@BeforeClass
	public static void start() throws Exception {
		origin = new Origin();
		// The title "T" plus the path lets LogHistory and DirDisplay be checked for the title they
		// show.
		for (String page : new String[] {"/d/a.html", "/d/b.html", "/d/sub/c.html", "/h1.html", "/h2.html", "/seen.html", "/l1.html", "/l2.html"})
			origin.pages.put(page, "<html><head><title>T" + page + "</title></head><body>" + page + "</body></html>");
		// dataDir is given as a relative path; the child runs in the temp folder, which is where
		// Daemon.cached looks under data.
		daemon = new Daemon("dataDir=data", "bookmarkFile={dir}/bookmark.html",
				"@bookmark.html=<html><body><DL><DT><A HREF=\"http://b.example/\">B</A></DL></body></html>",
				"@reserve.list=" + origin.url("/seen.html") + "\n" + origin.url("/unseen.html") + "\n",
				"@reservelist/mylist=" + origin.url("/l1.html") + "\n",
				"@reservelist/once=" + origin.url("/l2.html") + "\n",
				"@public_html/p.html=home page", "@secret.txt=secret", "@local.txt=local file");
		// The base URL of the daemon's own pages, used to check the redirects that point back to
		// it.
		local = "http://" + Daemon.SERVER + ":" + daemon.port;
	}

	@AfterClass
	public static void stop() throws Exception {
		daemon.close();
		origin.close();
	}

	@Test
	public void modeShowsAndSetsTheModes() throws Exception {
		// cacheSaveMode is shown checked before any change is made.
		assertTrue(daemon.page("/cgi-bin/Mode.class").contains("NAME=\"cacheSaveMode\" VALUE=\"true\" CHECKED>"));
		// Sends a full form; offLineMode is left out, so it comes back unchecked.
		String page = daemon.page("/cgi-bin/Mode.class?cacheSaveMode=true&addressCheckMode=true&directorySortMode=true&directorySizeComputeMode=true&alternativeProxy=");
		assertTrue(page, page.contains("NAME=\"directorySizeComputeMode\" VALUE=\"true\" CHECKED>") && page.contains("mode changed!"));
		assertTrue(page.contains("NAME=\"offLineMode\" VALUE=\"true\">"));
	}

	@Test
	public void actionSelectsAndDownloadsLists() throws Exception {
		// %26 encodes the "&" inside the action value "Select&Download".
		String page = daemon.page("/cgi-bin/Action.class?action=Select%26Download&downloadFile=mylist");
		assertTrue(page, page.contains("<OPTION SELECTED>mylist</OPTION>") && page.contains("Action start!"));
		assertTrue(Daemon.waitFor(daemon.cached(origin, "/l1.html")));
		daemon.page("/cgi-bin/Action.class?action=Select%26OnlyOneTimeDownload&downloadFile=once");
		assertTrue(Daemon.waitFor(daemon.cached(origin, "/l2.html")));
		page = daemon.page("/cgi-bin/Action.class?action=Select&downloadFile=reserveListFile");
		assertTrue(page, page.contains("<OPTION SELECTED>reserveListFile</OPTION>"));
		// Each list page is fetched exactly once, and selecting reserveListFile afterwards starts
		// no new fetch.
		assertEquals(1, origin.hits("/l1.html"));
		assertEquals(1, origin.hits("/l2.html"));
	}

	@Test
	public void forwarderRedirects() throws Exception {
		String forwarder = "/cgi-bin/Forwarder.class?";
		// The pointer resolves against the base; "100%" is kept as written, with no attempt to
		// decode it.
		assertEquals("http://h.example/dir/x.html", Daemon.location(daemon.page(forwarder + "pointer=x.html&base=http://h.example/dir/")));
		assertEquals("http://h.example/dir/100%", Daemon.location(daemon.page(forwarder + "pointer=100%&base=http://h.example/dir/")));
		assertEquals(local + "/cgi-bin/LogHistory.class", Daemon.location(daemon.page(forwarder + "action=LogHistory")));
		assertEquals(local + "/cgi-bin/ReserveList.class", Daemon.location(daemon.page(forwarder + "action=ReserveList")));
		assertEquals(local + "/file/" + daemon.dir + "/bookmark.htmlHTMLACTION?action=LinkReplace&targetFrame=main",
				Daemon.location(daemon.page(forwarder + "action=Bookmark&targetFrame=main")));
		// With filter, the pointer gets "HTMLACTION?action=" plus the filter, followed by the
		// reserveListFile parameter.
		assertEquals("http://p.example/a.htmlHTMLACTION?action=AddReserveList&reserveListFile=once",
				Daemon.location(daemon.page(forwarder + "pointer=http://p.example/a.html&filter=AddReserveList&reserveListFile=once")));
		assertTrue(Daemon.location(daemon.page(forwarder + "action=DirDisplay")).startsWith(local + "/cgi-bin/DirDisplay.class?pointer="));
	}

	@Test
	public void bookmarkAddsTheTarget() throws Exception {
		String page = daemon.page("/cgi-bin/Bookmark.class?targetFrame=main");
		assertTrue(page, page.contains("<A HREF=\"http://b.example/\" TARGET=\"main\">B</A>"));
	}

	@Test
	public void reserveListShowsItsMarkers() throws Exception {
		// After the visit, seen.html has the "0    " marker and the unvisited page "0***".
		daemon.visit(origin, "/seen.html");
		String page = daemon.page("/cgi-bin/ReserveList.class");
		assertTrue(page, page.contains("<li>0    <A HREF=\"" + origin.url("/seen.html") + "\">"));
		assertTrue(page, page.contains("<li>0*** <A HREF=\"" + origin.url("/unseen.html") + "\">"));
	}

	@Test
	public void dirDisplayListsSortedAndDeleteRemoves() throws Exception {
		// Visited in the order b, a, sub, so the order asserted below comes from sorting and not
		// from the order of caching.
		daemon.visit(origin, "/d/b.html");
		daemon.visit(origin, "/d/a.html");
		daemon.visit(origin, "/d/sub/c.html");
		String base = origin.url("/d");
		String page = daemon.page("/cgi-bin/DirDisplay.class?pointer=" + base);
		int sub = page.indexOf(">sub</A>"), a = page.indexOf(">a.html</A>"), b = page.indexOf(">b.html</A>");
		assertTrue(page, sub > 0 && sub < a && a < b);
		// "a.html.header" is 13 characters long, so end falls just past that name; the last
		// "/file/" before it starts the link to the header file.
		int end = page.indexOf("a.html.header\"") + 13;
		String header = page.substring(page.lastIndexOf("/file/", end), end);
		assertTrue(header, daemon.page(header).contains("PPSD PageInformation/1.0"));

		// Numbered parameters name the files to delete under base; the answer redirects to
		// DirDisplay with the base URL-encoded, and the page's header file goes too.
		String answer = daemon.page("/cgi-bin/Delete.class?base=" + base + "&1=a.html");
		assertEquals(local + "/cgi-bin/DirDisplay.class?pointer=" + URLEncoder.encode(base, StandardCharsets.UTF_8), Daemon.location(answer));
		Path dir = daemon.cached(origin, "/d");
		assertFalse(Files.exists(dir.resolve("a.html")) || Files.exists(dir.resolve("a.html.header")));
		assertTrue(Files.exists(dir.resolve("b.html")));
	}

	@Test
	public void logHistoryShowsTheNewestFirst() throws Exception {
		daemon.visit(origin, "/h1.html");
		daemon.visit(origin, "/h2.html");
		String page = daemon.page("/cgi-bin/LogHistory.class");
		// The later visit, h2, must come before h1.
		assertTrue(page, page.indexOf(origin.url("/h2.html")) < page.indexOf(origin.url("/h1.html")));
		assertTrue(page, page.contains(">T/h2.html</A>"));
	}

	@Test
	public void dirDisplayAndLogHistoryShowTextAsText() throws Exception {
		// A path and a title with "&" test that both are escaped as text in the HTML.
		String path = "/q&a/t.html";
		origin.pages.put(path, "<html><head><title>Tom & Jerry</title></head><body>t</body></html>");
		daemon.visit(origin, path);
		daemon.get(origin.url(path));
		// The second fetch adds a second log line for the path, and the wait lasts until both are
		// logged.
		daemon.waitForLine("ppsd.log", path, 2);
		String page = daemon.page("/cgi-bin/DirDisplay.class?targetFrame=main&pointer=" + origin.url("/q%26a"));
		assertTrue(page, page.contains("<TITLE>DirDisplay " + origin.url("/q&amp;a/") + "</TITLE>") && page.contains(">q&amp;a</A>/</H1>"));
		// In the query string the URL is percent-encoded, while in text and attributes "&" becomes
		// "&amp;".
		assertTrue(page, page.contains("?pointer=" + URLEncoder.encode(origin.url("/q&a"), StandardCharsets.UTF_8) + "\" TARGET=\"main\">"));
		assertTrue(page, page.contains("</A> Tom &amp; Jerry\r\n") && page.contains("NAME=\"base\" VALUE=\"" + origin.url("/q&amp;a") + "\">"));
		page = daemon.page("/cgi-bin/LogHistory.class");
		assertTrue(page, page.contains(origin.url("/q&amp;a/t.html") + "\">Tom &amp; Jerry</A>"));
	}

	@Test
	public void servesLocalFilesAndTheDocumentRoot() throws Exception {
		// /file followed by an absolute path serves that local file, and a plain path is served
		// from public_html.
		assertTrue(daemon.page("/file" + daemon.dir + "/local.txt").endsWith("local file"));
		assertTrue(daemon.page("/p.html").endsWith("home page"));
		// A path that climbs out of the document root gets 502 and none of the file's text.
		String answer = daemon.page("/../secret.txt");
		assertEquals(502, Daemon.status(answer));
		assertFalse(answer.contains("secret\r\n") || answer.endsWith("secret"));
	}

	@Test
	public void exitEndsTheProcess() throws Exception {
		// Uses its own daemon, because Exit ends the process; the process must end within 10
		// seconds with exit code 0.
		try (Daemon exiting = new Daemon()) {
			exiting.page("/cgi-bin/Exit.class?action=Exit");
			assertTrue(exiting.process.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, exiting.process.exitValue());
		}
	}
}
