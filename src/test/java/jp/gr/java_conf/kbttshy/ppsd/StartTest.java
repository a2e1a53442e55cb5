package jp.gr.java_conf.kbttshy.ppsd;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsAndAnswersItsPage() throws Exception {
		try (Daemon daemon = new Daemon()) {
			String answer = daemon.page("/cgi-bin/ReserveList.class");
			assertTrue(answer, answer.startsWith("HTTP/1.0 200"));
			assertTrue(answer, answer.contains("<H1>\r\nreserveListFile</H1>"));
		}
	}
}
