/*
 * Tests the reusable classes directly, without starting the daemon. The proxy test runs a one-shot
 * origin on loopback and a Server on a free port, then checks the bytes both ways and the traffic
 * copy. The other tests cover title and link parsing in HTML, the copy kept by BufferRelay, and
 * the order in which Environment looks up its settings.
 */
package jp.gr.java_conf.kbttshy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

import jp.gr.java_conf.kbttshy.environment.Environment;
import jp.gr.java_conf.kbttshy.environment.SystemEnvironment;
import jp.gr.java_conf.kbttshy.io.BufferRelay;
import jp.gr.java_conf.kbttshy.net.HTML;
import jp.gr.java_conf.kbttshy.net.Server;
import jp.gr.java_conf.kbttshy.net.SimpleProxyServerService;

/** The classes other programs call, where no daemon test takes their path. */
public class ReusableTest {
	@Test(timeout = 20000)
	public void simpleProxyRelaysBothWaysAndCopiesTheTraffic() throws Exception {
		// Port 0 lets the system choose a port, and the origin is read back from
		// origin.getLocalPort() when the proxy is built.
		try (ServerSocket origin = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
			// Reads exactly five bytes, the length of "ping!", and answers with "pong " followed
			// by them; closing the socket ends the stream the client reads to its end.
			Thread answering = new Thread(() -> {
				try (Socket s = origin.accept()) {
					byte[] question = new byte[5];
					s.getInputStream().readNBytes(question, 0, 5);
					s.getOutputStream().write(("pong " + new String(question)).getBytes());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			answering.start();

			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			int port;
			// Binds and releases a port only to learn a free number for the proxy to listen on.
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			// The service method runs once for each accepted connection and relays it to the
			// origin, writing both directions into copy.
			Server proxy = new Server(port) {
				protected void service(Socket socket) {
					new SimpleProxyServerService(socket, "127.0.0.1", origin.getLocalPort(), copy).start();
				}
			};
			// A daemon thread, so the never-ending accept loop does not keep the test JVM alive.
			proxy.setDaemon(true);
			proxy.start();

			Socket client = null;
			// The proxy binds on its own thread, so connecting is retried every 50 ms and gives up
			// after about 100 refusals.
			for (int i = 0; client == null; i++) {
				try {
					client = new Socket("127.0.0.1", port);
				} catch (java.net.ConnectException e) {
					if (i > 100) throw e;
					Thread.sleep(50);
				}
			}
			try (Socket s = client) {
				OutputStream out = s.getOutputStream();
				out.write("ping!".getBytes());
				out.flush();
				// readAllBytes returns only once the relayed connection closes, which follows the
				// origin closing its socket.
				assertEquals("pong ping!", new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
			}
			// The copy holds the request and the answer, so it contains both texts.
			String both = copy.toString(StandardCharsets.ISO_8859_1);
			assertTrue(both, both.contains("ping!") && both.contains("pong ping!"));
		}
	}

	@Test
	public void htmlReadsTheTitleFirstAndTheLinksAfter() {
		// a page without </HEAD> or BASE: the head pass for the title scans it all
		HTML html = new HTML("<title>t</title><a href=\"x.html\">x</a>", "http://h.example/d/");
		// No BASE tag gives an empty base, and the relative link resolves against the URL given to
		// the constructor.
		assertEquals("t", html.getTitle());
		assertEquals("", html.getBase());
		assertEquals("[http://h.example/d/x.html]", Collections.list(html.getAnchors()).toString());
		// addTarget inserts TARGET="m" into the anchor tag and leaves the rest of the page as it
		// was.
		assertEquals("<title>t</title><a href=\"x.html\" TARGET=\"m\">x</a>", html.addTarget("m"));
	}

	@Test
	public void bufferRelayRelaysAndKeepsACopy() throws Exception {
		byte[] data = new byte[3000];
		// The cast wraps, so byte 256 is 0 again, and the data repeats every 256 bytes.
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferRelay relay = new BufferRelay(new ByteArrayInputStream(data), out, 0);
		// length reports all 3000 bytes relayed, which is more than the 1024 of a typical buffer.
		assertEquals(3000, relay.length());
		ByteArrayOutputStream replay = new ByteArrayOutputStream();
		relay.writeTo(replay);
		assertTrue(java.util.Arrays.equals(data, out.toByteArray()) && java.util.Arrays.equals(data, replay.toByteArray()));
	}

	@Test
	public void environmentChainAndSystemEnvironment() {
		String key = "ppsd.test.setting";
		Properties conf = new Properties(), defaults = new Properties();
		defaults.setProperty(key, "default");
		Environment env = new Environment(key);
		// Only defaults holds the key at first, so its value is used; after conf gets the key,
		// conf wins.
		env.setValue(conf, defaults);
		assertEquals("default", env.getValue());
		conf.setProperty(key, "conf");
		env.setValue(conf, defaults);
		assertEquals("conf", env.getValue());

		try {
			SystemEnvironment published = new SystemEnvironment(key);
			// Publishes "literal" as a JVM system property, which Environment then prefers over
			// conf and defaults.
			published.setValueSystemProperties(new Properties(), new Properties(), "literal");
			assertEquals("literal", System.getProperty(key));
			env.setValue(conf, defaults);
			assertEquals("a system property wins", "literal", env.getValue());
		} finally {
			// Clears the property so later tests in the same JVM do not see it.
			System.clearProperty(key);
		}
	}
}
