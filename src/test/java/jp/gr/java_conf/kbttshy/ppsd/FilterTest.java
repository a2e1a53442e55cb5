/*
 * Exercises the page filters a client selects by appending "HTMLACTION?action=..." to a URL
 * fetched through the proxy, and the background downloads. All tests share one Origin and one
 * daemon, started once; each test uses its own page names (f1, f2, and so on), so the state they
 * share does not interfere. The daemon is configured with automatic download from a reserve list,
 * backups, a bookmark file and an HTML reserve list, and the tests check the pages served, the
 * cached files and the hit counts on the origin.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The page filters and the background downloads. */
public class FilterTest {
	static Origin origin;
	static Daemon daemon;

	@BeforeClass
	public static void start() throws Exception {
		origin = new Origin();
		origin.pages.put("/auto.html", "<html><body><img src=\"pic.gif\"><frameset><frame src=\"frame.html\"></frameset></body></html>");
		origin.pages.put("/pic.gif", "GIF");
		origin.pages.put("/frame.html", "<html><body>frame</body></html>");
		// autoDownloadTime=+0:00 with reserve.list naming /auto.html starts the background
		// download at once, and backupMode keeps the previous copy of a refetched page.
		daemon = new Daemon("autoDownload=true", "autoDownloadTime=+0:00", "backupMode=true",
				"@reserve.list=" + origin.url("/auto.html") + "\n", "bookmarkFile={dir}/bookmark.html",
				"@bookmark.html=<DL><DT><A HREF=\"http://b.example/\">B</A></DL>",
				"@reservelist/list.html=<html><body><DL>\n<DT><A HREF=\"http://x.example/\">x</A>\n</DL></body></html>\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		daemon.close();
		origin.close();
	}

	/**
	 * Builds a page with one anchor per href, with the href itself as the link text, so expected
	 * bodies can be rebuilt from the same arguments.
	 */
	static String links(String... hrefs) {
		StringBuilder page = new StringBuilder("<html><head><title>links</title></head><body>");
		for (String href : hrefs) page.append("<a href=\"").append(href).append("\">").append(href).append("</a>\n");
		return page.append("</body></html>").toString();
	}

	@Test
	public void linkIndexListsTheLinksWithMarkers() throws Exception {
		origin.pages.put("/f1.html", links("f1a.html", "f1b.html"));
		origin.pages.put("/f1a.html", "a");
		// Caches f1a only, so the index marks it "0    " and the unvisited f1b "0***".
		daemon.visit(origin, "/f1a.html");
		String page = daemon.get(origin.url("/f1.htmlHTMLACTION?action=LinkIndex&title=idx"));
		assertTrue(page, page.contains("<H1>\r\n#idx</H1>"));
		assertTrue(page, page.contains("<li>0    <A HREF=\"" + origin.url("/f1a.html") + "\">f1a.html</A>"));
		assertTrue(page, page.contains("<li>0*** <A HREF=\"" + origin.url("/f1b.html") + "\">f1b.html</A>"));
	}

	@Test
	public void linkDownFetchesTheChosenLinks() throws Exception {
		origin.pages.put("/f2.html", links("f2seen.html", "http://localhost:" + origin.port + "/f2out.html", "f2new.html"));
		for (String page : new String[] {"/f2seen.html", "/f2out.html", "/f2new.html"}) origin.pages.put(page, page);
		daemon.visit(origin, "/f2seen.html");
		// existFileDown=false skips the cached f2seen and outsideLinkDown=false skips f2out, which
		// leaves only f2new to fetch.
		daemon.get(origin.url("/f2.htmlHTMLACTION?action=LinkDown&existFileDown=false&outsideLinkDown=false"));
		assertTrue(Daemon.waitFor(daemon.cached(origin, "/f2new.html")));
		// Waits a second more after f2new appears, so that any late fetch of the skipped links
		// would show up in the hit counts.
		Thread.sleep(1000);
		assertEquals(1, origin.hits("/f2seen.html"));
		assertEquals(0, origin.hits("/f2out.html"));
	}

	@Test
	public void linkReplaceAddsTheTargetToEveryLink() throws Exception {
		origin.pages.put("/f3.html", links("a.html", "b.html"));
		String answer = daemon.get(origin.url("/f3.htmlHTMLACTION?action=LinkReplace&targetFrame=main"));
		// With targetFrame, each link gains TARGET="main"; without it, the body comes back
		// unchanged.
		assertEquals(links("a.html", "b.html").replace("\">", "\" TARGET=\"main\">"), Daemon.body(answer));
		assertEquals(links("a.html", "b.html"), Daemon.body(daemon.get(origin.url("/f3.htmlHTMLACTION?action=LinkReplace"))));

		// The Forwarder's Bookmark action redirects to the bookmark file with LinkReplace, so the
		// target is added there too.
		String bookmark = Daemon.location(daemon.page("/cgi-bin/Forwarder.class?action=Bookmark&targetFrame=main"));
		assertEquals("<DL><DT><A HREF=\"http://b.example/\" TARGET=\"main\">B</A></DL>", Daemon.body(daemon.get(bookmark)));
	}

	@Test
	public void addReserveListAppendsToTheList() throws Exception {
		origin.pages.put("/f4.html", "f4");
		// The answer is 204 with no page, and the URL is appended as one line to reserve.list.
		assertEquals(204, Daemon.status(daemon.get(origin.url("/f4.htmlHTMLACTION?action=AddReserveList"))));
		assertTrue(Files.readString(daemon.dir.resolve("reserve.list")).endsWith(origin.url("/f4.html") + "\n"));

		Path list = daemon.dir.resolve("reservelist/list.html");
		// With reserveListFile pointing to an HTML list, a DT entry with the given title goes just
		// before </DL>.
		daemon.get(origin.url("/f4.htmlHTMLACTION?action=AddReserveList&title=Four&reserveListFile=" + list));
		String html = Files.readString(list);
		assertTrue(html, html.matches("(?s).*<DT><A HREF=\"" + origin.url("/f4.html") + "\">Four</A>\\s*</DL>.*"));

		// The test requires that a file outside the reservelist folder keeps its contents when
		// named as the list.
		Path other = daemon.dir.resolve("secret.txt");
		Files.writeString(other, "keep");
		daemon.get(origin.url("/f4.htmlHTMLACTION?action=AddReserveList&reserveListFile=" + other));
		assertEquals("keep", Files.readString(other));
	}

	@Test
	public void autoDownloadFetchesTheReserveListWithImagesAndFrames() throws Exception {
		// The background download fetches the reserve-listed page together with the image and
		// frame it references.
		for (String page : new String[] {"/auto.html", "/pic.gif", "/frame.html"}) assertTrue(page, Daemon.waitFor(daemon.cached(origin, page)));
	}

	@Test
	public void backupKeepsThePreviousPageForAddLinkDown() throws Exception {
		origin.pages.put("/f6.html", links("f6old.html"));
		daemon.visit(origin, "/f6.html");
		origin.pages.put("/f6.html", links("f6old.html", "f6new.html"));
		origin.pages.put("/f6old.html", "old");
		origin.pages.put("/f6new.html", "new");
		Daemon.send(daemon.port, "GET " + origin.url("/f6.htmlHTMLACTION?action=LinkDown&addLinkDown=true") + " HTTP/1.0\r\nPragma: no-cache\r\n\r\n");
		assertTrue(Daemon.waitFor(daemon.cached(origin, "/f6new.html")));
		assertEquals(links("f6old.html"), Files.readString(daemon.cached(origin, "/f6.html.===")));
		Thread.sleep(1000);
		// f6old appears in both versions, so it must not be fetched.
		assertEquals(0, origin.hits("/f6old.html"));
	}
}
