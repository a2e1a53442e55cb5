/*
 * Tests FTP URLs served through the daemon, and the FTPConnection and FtpGet clients, against an
 * Apache FtpServer on a loopback port. The server, its temp root and the test files are set up
 * once and shared by all tests. The root holds a 10000-byte binary, a CRLF text file and a folder
 * with two files. An anonymous user and a writable user/pass share that root as their home. The
 * daemon test starts its own child daemon; the client tests connect, log in, switch between active
 * and passive mode and check the files in root after uploads, resumes, renames and deletions.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import JP.ac.calneria.shugo.net.FTPConnection;
import JP.ac.calneria.shugo.net.FTPException;
import jp.gr.java_conf.kbttshy.net.FtpGet;

/** FTP URLs through the daemon, and the FTP client, against a real FTP server. */
public class FtpTest {
	static Path root;
	static FtpServer server;
	static int port;
	/**
	 * Filled with i*7 cast to a byte, so the values wrap and every byte value appears, which
	 * catches any text conversion of binary data.
	 */
	static byte[] binary = new byte[10000];

	@BeforeClass
	public static void start() throws Exception {
		root = Files.createTempDirectory("ftp");
		for (int i = 0; i < binary.length; i++) binary[i] = (byte) (i * 7);
		Files.write(root.resolve("f.bin"), binary);
		Files.writeString(root.resolve("f.txt"), "line one\r\nline two\r\n");
		Files.createDirectories(root.resolve("sub"));
		Files.writeString(root.resolve("sub/a.txt"), "a");
		Files.writeString(root.resolve("sub/b.txt"), "b");

		// The port is learned first, because the listener needs a fixed number before the server
		// starts.
		port = Daemon.freePort();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		// A null password with no authorities lets anonymous log in read-only, while user/pass
		// gets WritePermission for the upload and rename tests.
		users.save(user("anonymous", null, false));
		users.save(user("user", "pass", true));
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
	}

	static BaseUser user(String name, String password, boolean write) {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(root.toString());
		if (write) user.setAuthorities(List.of(new WritePermission()));
		return user;
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * Logs in as the writable user, then picks active or passive mode for the later data
	 * connections.
	 */
	static FTPConnection connect(boolean passive) throws Exception {
		FTPConnection connection = new FTPConnection("127.0.0.1", port);
		connection.login("user", "pass");
		connection.setPassive(passive);
		return connection;
	}

	@Test
	public void daemonAnswersAnFtpFileAndListing() throws Exception {
		try (Daemon daemon = new Daemon("emailAddress=ppsd@example.org")) {
			String answer = daemon.get("ftp://127.0.0.1:" + port + "/f.txt");
			assertEquals(200, Daemon.status(answer));
			assertEquals("line one\r\nline two\r\n", Daemon.body(answer));
			// The daemon stores an FTP file under data/ftp/host:port/path, writing it after the
			// answer, so the test waits for it.
			Path cached = daemon.dir.resolve("data/ftp/127.0.0.1:" + port + "/f.txt");
			assertTrue(Daemon.waitFor(cached));

			// The listing ends with CRLF, so splitting with limit -1 gives the two names plus an
			// empty last element.
			String[] lines = Daemon.body(daemon.get("ftp://127.0.0.1:" + port + "/sub/")).split("\r\n", -1);
			assertEquals(Arrays.toString(lines), 3, lines.length);
			assertTrue(lines[0].endsWith("a.txt") && lines[1].endsWith("b.txt") && lines[2].isEmpty());
			assertEquals("line one\r\nline two\r\n", Files.readString(cached));
		}
	}

	@Test
	public void retrievesInActiveAndPassiveMode() throws Exception {
		// Runs the same checks first with active mode (the server connects back) and then with
		// passive mode.
		for (boolean passive : new boolean[] {false, true}) {
			FTPConnection connection = connect(passive);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Blocks arrive at up to 1024 bytes each, and the callback appends them in order.
			connection.retrieveBinary("RETR f.bin", 1024, block -> bytes.write(block, 0, block.length));
			assertArrayEquals(binary, bytes.toByteArray());
			List<String> lines = new ArrayList<>();
			// Each line is passed without its CRLF.
			connection.retrieveLines("RETR f.txt", lines::add);
			assertEquals(List.of("line one", "line two"), lines);
			List<String> listing = new ArrayList<>();
			connection.list("sub", listing::add);
			assertEquals(2, listing.size());
			// nlst lists the names in the current folder, here the root, which includes the folder
			// sub.
			assertTrue(connection.nlst().containsAll(List.of("f.bin", "f.txt", "sub")));
			connection.quit();
			connection.close();
		}
	}

	@Test
	public void storesBinaryAndLines() throws Exception {
		FTPConnection connection = connect(true);
		connection.storeBinary("STOR up.bin", new ByteArrayInputStream(binary), 1024);
		connection.storeLines("STOR up.txt", new StringReader("one\ntwo"));
		connection.close();
		assertArrayEquals(binary, Files.readAllBytes(root.resolve("up.bin")));
		// lines go as text, so the server stores them with its own line ends
		assertEquals("one\ntwo\n".replace("\n", System.lineSeparator()), Files.readString(root.resolve("up.txt")));
	}

	@Test
	public void resumesTransfersAtAnOffset() throws Exception {
		FTPConnection connection = connect(false);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Starting at offset 9000 returns only the last 1000 bytes.
		connection.resumeRetrieveBinary("RETR f.bin", 1024, 9000, block -> bytes.write(block, 0, block.length));
		assertArrayEquals(Arrays.copyOfRange(binary, 9000, binary.length), bytes.toByteArray());

		connection.storeBinary("STOR part.bin", new ByteArrayInputStream("abc".getBytes()), 1024);
		// Resuming at offset 3 writes "def" after the three bytes already stored, giving "abcdef".
		connection.resumeStoreBinary("STOR part.bin", new ByteArrayInputStream("def".getBytes()), 1024, 3);
		connection.close();
		assertEquals("abcdef", Files.readString(root.resolve("part.bin")));
	}

	@Test
	public void managesFilesAndDirectories() throws Exception {
		Files.writeString(root.resolve("old.txt"), "x");
		Files.writeString(root.resolve("gone.txt"), "x");
		FTPConnection connection = connect(true);
		assertEquals(10000, connection.getFileSize("f.bin"));
		connection.renameFile("old.txt", "new.txt");
		connection.deleteFile("gone.txt");
		// createDirectory returns the path of the new folder as the server reports it.
		assertEquals("/made", connection.createDirectory("made"));
		connection.changeDirectory("made");
		assertEquals("/made", connection.getCurrentDirectory());
		assertTrue(Files.isDirectory(root.resolve("made")));
		connection.changeDirectoryUp();
		assertEquals("/", connection.getCurrentDirectory());
		connection.deleteDirectory("made");
		// CWD to a folder that does not exist must raise FTPException, whose message starts with
		// the 550 reply code.
		try {
			connection.changeDirectory("missing");
			fail("CWD to a missing folder must throw");
		} catch (FTPException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("550"));
		}
		connection.quit();
		connection.close();
		assertTrue(Files.exists(root.resolve("new.txt")));
		// The rename removed old.txt, and the deletes removed gone.txt and the made folder.
		assertFalse(Files.exists(root.resolve("old.txt")) || Files.exists(root.resolve("gone.txt")) || Files.exists(root.resolve("made")));
	}

	@Test(timeout = 20000)
	public void ftpGetStreamsOneUrl() throws Exception {
		// The second argument is the email address; start begins the transfer, and the stream
		// yields the whole file. The 20-second timeout ends the test if it hangs.
		FtpGet get = new FtpGet(new URL("ftp://127.0.0.1:" + port + "/f.bin"), "me@example.org");
		get.start();
		assertArrayEquals(binary, get.getInputStream().readAllBytes());
	}
}
