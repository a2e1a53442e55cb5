package jp.gr.java_conf.kbttshy.ppsd;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Test helper: runs the daemon as users do, a child java process running ppsd with its own conf
 * file in a temp folder, and sends requests through its proxy port.
 */
class Daemon implements AutoCloseable {
	static final String SERVER = "ppsd.test.example";

	final Path dir;
	final int port = freePort();
	final Process process;

	/**
	 * @param conf extra conf lines "key=value"; "-Dkey=value" goes on the command line and
	 *            "@name=text" writes the file name in the conf folder first; "{dir}" stands for
	 *            that folder
	 */
	Daemon(String... conf) throws Exception {
		dir = Files.createTempDirectory("ppsd");
		StringBuilder text = new StringBuilder("portNo=" + port + "\nserverAddress=" + SERVER + "\ndataDir=" + dir.resolve("data") + "\n");
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-DconfFile=" + dir.resolve("ppsd.conf")));
		for (String line : conf) {
			line = line.replace("{dir}", dir.toString());
			if (line.startsWith("-D")) command.add(line);
			else if (line.startsWith("@")) {
				Path file = dir.resolve(line.substring(1, line.indexOf('=')));
				Files.createDirectories(file.getParent());
				Files.writeString(file, line.substring(line.indexOf('=') + 1));
			} else text.append(line).append('\n');
		}
		Files.writeString(dir.resolve("ppsd.conf"), text);
		if (!Files.exists(dir.resolve("reserve.list"))) Files.writeString(dir.resolve("reserve.list"), "");
		command.addAll(List.of("-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator
				+ new File(gnu.regexp.RE.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "ppsd"));
		process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("daemon.out").toFile()).start();
		waitForPort(port);
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	void waitForPort(int p) throws Exception {
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", p)) {
				return;
			} catch (IOException e) {
				if (!process.isAlive()) break;
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("daemon did not start: " + output());
	}

	String output() throws IOException {
		return Files.readString(dir.resolve("daemon.out"), StandardCharsets.ISO_8859_1);
	}

	/** The daemon's own page, e.g. "/cgi-bin/Mode.class". */
	String page(String path) throws IOException {
		return get("http://" + SERVER + ":" + port + path);
	}

	String get(String url) throws IOException {
		return send(port, "GET " + url + " HTTP/1.0\r\n\r\n");
	}

	/** Sends a raw request to a port and returns the whole answer, one char a byte. */
	static String send(int port, String request) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(20000);
			OutputStream out = s.getOutputStream();
			out.write(request.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return read(s.getInputStream());
		}
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		in.transferTo(buffer);
		return buffer.toString(StandardCharsets.ISO_8859_1);
	}

	static int status(String answer) {
		return Integer.parseInt(answer.split(" ", 3)[1]);
	}

	/** The body as a client reads it: no longer than the Content-Length, when one is sent. */
	static String body(String answer) {
		int end = answer.indexOf("\r\n\r\n");
		String body = answer.substring(end + 4);
		Matcher length = Pattern.compile("(?i)\r\ncontent-length: *(\\d+)").matcher(answer.substring(0, end));
		return length.find() ? body.substring(0, Math.min(body.length(), Integer.parseInt(length.group(1)))) : body;
	}

	/** Waits until a file in the conf folder, such as "ppsd.log", holds the text the given number of times. */
	void waitForLine(String file, String text, int times) throws Exception {
		Path path = dir.resolve(file);
		for (int i = 0; i < 100 && !(Files.exists(path) && Files.readString(path).split(Pattern.quote(text), -1).length > times); i++) Thread.sleep(100);
		assertTrue(text, Files.readString(path).split(Pattern.quote(text), -1).length > times);
	}

	/** Fetches a page of the origin through the proxy and waits until its access is logged. */
	void visit(Origin origin, String path) throws Exception {
		get(origin.url(path));
		waitForLine("ppsd.log", path, 1);
	}

	static String location(String answer) {
		return answer.substring(answer.indexOf("Location: ") + 10, answer.indexOf("\r\n", answer.indexOf("Location: ")));
	}

	/** Where the daemon caches a page of the origin. */
	Path cached(Origin origin, String path) {
		return dir.resolve("data/http/127.0.0.1:" + origin.port + path);
	}

	/** Waits up to 20 seconds for a file to appear. */
	static boolean waitFor(Path file) throws InterruptedException {
		for (int i = 0; i < 200 && !Files.exists(file); i++) Thread.sleep(100);
		return Files.exists(file);
	}

	/** Ends the daemon and removes its temp folder. */
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}
}
