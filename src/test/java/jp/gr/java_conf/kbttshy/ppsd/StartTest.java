package jp.gr.java_conf.kbttshy.ppsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The program starts with its settings and answers on both its ports. */
public class StartTest {
	@Test
	public void startsWithItsSettings() throws Exception {
		int noUserPort = Daemon.freePort();
		try (Daemon daemon = new Daemon("serverAddress=conf.example", "-DserverAddress=" + Daemon.SERVER,
				"noUserSessionPortNo=" + noUserPort, "@reserve.list=http://r.example/x.html\n")) {
			// -D wins over the conf file; reserveListFile defaults to the conf file's folder
			String answer = daemon.page("/cgi-bin/ReserveList.class");
			assertEquals(200, Daemon.status(answer));
			assertTrue(answer, answer.contains("<A HREF=\"http://r.example/x.html\">"));
			daemon.waitForPort(noUserPort);
			answer = Daemon.send(noUserPort, "GET http://" + Daemon.SERVER + ":" + daemon.port + "/cgi-bin/Mode.class HTTP/1.0\r\n\r\n");
			assertTrue(answer, answer.contains("<H1>PPSD mode control</H1>"));
		}
		// a conf file named without its folder is read from the working folder
		try (Daemon bare = new Daemon("-DconfFile=ppsd.conf")) {
			assertEquals(200, Daemon.status(bare.page("/cgi-bin/Mode.class")));
		}
	}
}
