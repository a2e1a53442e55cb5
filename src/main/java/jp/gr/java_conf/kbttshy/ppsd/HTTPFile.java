/*
 * Maps a URL, a proxy request, or a protocol, host, port and path to cached files on local disk,
 * each being a body file plus a sibling ".header" file. Each instance builds a list of candidate
 * locations in priority order, one group per configured data directory, and keeps only those whose
 * canonical path stays inside that directory. The first candidate that exists and is readable
 * becomes the current one; reads fall back to the first candidate when none does. Writing through
 * getBodyOutputStream or bodyRenameOutput picks the first candidate whose body file can be
 * created, backing up and removing the previous current file. The data directory list is parsed
 * once from the "dataDir" property and shared by all instances.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.io.NullOutputStream;

public class HTTPFile {

	/**
	 * Static, so the first instance builds it from its own Properties and every later instance
	 * reuses it.
	 */
	private static Vector dataDirVector;

	private Properties prop;
	private String protocol;
	private String hostName;
	private int portNo;
	private String canonicalFilePath;
	/**
	 * Filled by subHTTPFile in priority order; a candidate outside its data directory is never
	 * added.
	 */
	private Vector realHTTPFileVector = new Vector();
	/**
	 * The first existing readable candidate, or the one bodyOutput last chose; null when neither
	 * applies.
	 */
	private RealHTTPFile realHTTPFile;
	/**
	 * The first candidate considered; getRealHTTPFile falls back to it, and mkdir always creates
	 * this one.
	 */
	private RealHTTPFile firstRealHTTPFile;

	public HTTPFile(Properties prop, String urlString) throws MalformedURLException {
		this.prop = prop;
		if (urlString.endsWith("/")) {
			urlString += "index.html";
		}
		subHTTPFile(urlString);
	}

	public HTTPFile(
		Properties prop,
		String protocol,
		String hostName,
		int portNo,
		String canonicalFilePath) {
		this.prop = prop;
		subHTTPFile(protocol, hostName, portNo, canonicalFilePath);
	}

	public HTTPFile(Properties prop, URL url) {
		this.prop = prop;
		subHTTPFile(url);
	}

	public HTTPFile(Properties prop, Request request) {
		this.prop = prop;
		String filePath = request.getFilePath();
		// A directory request is stored as its index.html
		if (filePath.endsWith("/")) {
			filePath += "index.html";
		}
		// POST requests to one path get separate entries: the body text's hashCode is appended
		// after "POST"; a null body adds nothing.
		if (request.getMethod().equals("POST")) {
			byte[] buffer = request.getBody();
			if (buffer != null) {
				String s = new String(buffer);
				filePath += "POST" + s.hashCode();
			}
		}
		subHTTPFile(
			request.getProtocol(),
			request.getHostName(),
			request.getPortNo(),
			filePath);
	}

	/**
	 * Tries the candidates in order after creating the parent directories. Unless backupMode is
	 * "false", an existing current file is first renamed to this candidate's ".===" backup names,
	 * and a different previous candidate is deleted along with any parents it leaves empty. The
	 * first body file that can be created empty becomes realHTTPFile and is returned; an
	 * IOException moves on to the next candidate, and null means none could be created.
	 */
	private File bodyOutput() throws IOException {
		HTTPFile parent = getParent();
		parent.mkdirs();
		for (Enumeration e = realHTTPFileVector.elements(); e.hasMoreElements();) {
			RealHTTPFile tmpRealHTTPFile = (RealHTTPFile)e.nextElement();
			try {
				if (!prop.getProperty("backupMode").equals("false")
					&& realHTTPFile != null && realHTTPFile.exists()) {
					realHTTPFile.backup(tmpRealHTTPFile);
				}
				File tmpBodyFile = tmpRealHTTPFile.getBodyFile();
				if (realHTTPFile != null && !realHTTPFile.equals(tmpRealHTTPFile)) {
					realHTTPFile.deleteParent();
				}
				realHTTPFile = tmpRealHTTPFile;
				// Creating the file here is what makes an unwritable location fail and fall
				// through to the next candidate.
				new FileOutputStream(tmpBodyFile).close();
				return tmpBodyFile;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * Moves an already written file into the chosen body location, replacing an old body there;
	 * when no location can be created the given file is returned as is.
	 */
	public File bodyRenameOutput(File file) throws IOException {
		File bodyFile = bodyOutput();
		if (bodyFile == null) {
			return file;
		}
		if (bodyFile.exists()) {
			bodyFile.delete();
		}
		file.renameTo(bodyFile);
		return bodyFile;
	}
	public boolean canRead() {
		return getRealHTTPFile().canRead();
	}
	public boolean canWrite() {
		return getRealHTTPFile().canWrite();
	}
	/**
	 * Removes every existing candidate; an empty protocol or host means the root or a protocol
	 * directory, which this method never touches.
	 */
	public void delete() {
		if (protocol.equals("") || hostName.equals("")) {
			return;
		}
		for (Enumeration e = realHTTPFileVector.elements(); e.hasMoreElements();) {
			RealHTTPFile realHTTPFile = (RealHTTPFile)e.nextElement();
			if (realHTTPFile.exists()) {
				realHTTPFile.delete();
			}
		}
	}
	public boolean exists() {
		return getRealHTTPFile().exists();
	}
	/**
	 * Reads the ".===" copy that bodyOutput made, so it is only meaningful once a current file is
	 * set.
	 */
	public InputStream getBackupBodyInputStream() throws IOException {
		if (realHTTPFile == null) {
			return null;
		}
		return new FileInputStream(realHTTPFile.getBackupBodyFile());
	}
	public OutputStream getBackupHeaderOutputStream() throws IOException {
		if (realHTTPFile == null) {
			// Without a current file, header bytes are discarded instead of raising an error.
			return new NullOutputStream();
		}
		return new FileOutputStream(realHTTPFile.getBackupHeaderFile());
	}
	public File getBodyFile() {
		return getRealHTTPFile().getBodyFile();
	}
	public InputStream getBodyInputStream() throws IOException {
		if (realHTTPFile == null) {
			return null;
		}
		return new FileInputStream(realHTTPFile.getBodyFile());
	}
	public long getBodyLength() {
		return getBodyFile().length();
	}
	public OutputStream getBodyOutputStream() throws IOException {
		File bodyFile = bodyOutput();
		if (bodyFile == null) {
			return new NullOutputStream();
		}
		return new FileOutputStream(bodyFile);
	}
	public String getCanonicalFilePath() {
		return canonicalFilePath;
	}
	/**
	 * Always joins with ":" rather than the separatePortNo property, e.g. "h:8080", or just "h" on
	 * the default HTTP port.
	 */
	public String getCanonicalHostPortName() {
		return getHostPortNameSub(":", hostName, portNo);
	}
	public String getCanonicalPath() {
		if (protocol.equals("")) {
			return "";
		}
		String hostPortName = getCanonicalHostPortName();
		if (hostPortName.equals("")) {
			return protocol + ":/";
		}
		String path = getCanonicalFilePath();
		if (path.equals("/")) {
			return protocol + "://" + hostPortName;
		} else {
			return protocol + "://" + hostPortName + path;
		}
	}
	/**
	 * Recursive total of length() of every listed entry, which counts header files as well as
	 * bodies.
	 */
	public long getDirectorySize() {
		long total = 0;
		for (Enumeration e = list(); e.hasMoreElements();) {
			HTTPFile f = (HTTPFile)e.nextElement();
			if (f.isDirectory()) {
				total += f.getDirectorySize();
			} else {
				total += f.length();
			}
		}
		return total;
	}
	public File getHeaderFile() {
		return getRealHTTPFile().getHeaderFile();
	}
	public InputStream getHeaderInputStream() throws IOException {
		File headerFile = getHeaderFile();
		if (headerFile.exists()) {
			return new FileInputStream(headerFile);
		}
		return null;
	}
	public long getHeaderLastModified() {
		return getHeaderFile().lastModified();
	}
	public long getHeaderLength() {
		return getHeaderFile().length();
	}
	public OutputStream getHeaderOutputStream() throws IOException {
		if (realHTTPFile == null) {
			return new NullOutputStream();
		}
		return new FileOutputStream(getHeaderFile());
	}
	public String getHostName() {
		return hostName;
	}
	private String getHostPortName(String hostName, int portNo) {
		// On-disk host directories join host and port with the separatePortNo property instead of
		// ":".
		return getHostPortNameSub(prop.getProperty("separatePortNo"), hostName, portNo);
	}
	private String getHostPortNameSub(
		String separatePortNo,
		String hostName,
		int portNo) {
		String hostPortName;
		if (hostName.equals("")) {
			hostPortName = "";
		} else {
			// The port is omitted for the default HTTP port so both spellings of a default-port
			// URL share one directory.
			if (portNo == PersonalProxyServerDaemon.defaultHTTPPortNo) {
				hostPortName = hostName;
			} else {
				hostPortName = hostName + separatePortNo + Integer.toString(portNo);
			}
		}
		return hostPortName;
	}
	public String getName() {
		return getRealHTTPFile().getName();
	}
	/**
	 * An empty path goes up to the protocol level with no host; otherwise the path is cut at its
	 * last "/", e.g. "/a/b" gives "/a", and "/a" gives "", which names the host directory.
	 */
	public HTTPFile getParent() {
		if (getCanonicalFilePath().equals("")) {
			return new HTTPFile(prop, protocol, "", PersonalProxyServerDaemon.defaultHTTPPortNo, "");
		} else {
			return new HTTPFile(
				prop,
				protocol,
				hostName,
				portNo,
				getParentCanonicalFilePath());
		}
	}
	private String getParentCanonicalFilePath() {
		int i = getCanonicalFilePath().lastIndexOf("/");
		if (i >= 0) {
			return getCanonicalFilePath().substring(0, i);
		} else {
			// Reached only for a path with no "/", which is returned as its own parent.
			return getCanonicalFilePath();
		}
	}
	public String getPath() {
		return getRealHTTPFile().getPath();
	}
	public String getProtocol() {
		return protocol;
	}
	/**
	 * Lets queries on a missing entry still report the path and type of the preferred location.
	 */
	private RealHTTPFile getRealHTTPFile() {
		if (realHTTPFile == null) {
			return firstRealHTTPFile;
		} else {
			return realHTTPFile;
		}
	}
	public String getType() {
		return getRealHTTPFile().getType();
	}
	public boolean isAbsolute() {
		return getRealHTTPFile().isAbsolute();
	}
	public boolean isDirectory() {
		return getRealHTTPFile().isDirectory();
	}
	public boolean isFile() {
		return getRealHTTPFile().isFile();
	}
	public long lastModified() {
		return getRealHTTPFile().lastModified();
	}
	public long length() {
		return getRealHTTPFile().length();
	}
	/**
	 * Merges the listings of all candidates and wraps each name as a child one level down: under
	 * the root names become protocols, under a protocol they become hosts, under a host they
	 * become paths.
	 */
	public Enumeration list() {
		Vector v = new Vector();
		if (!isDirectory()) {
			return v.elements();
		}
		Hashtable htable = new Hashtable();
		for (Enumeration e = realHTTPFileVector.elements(); e.hasMoreElements();) {
			RealHTTPFile realHTTPFile = (RealHTTPFile)e.nextElement();
			for (Enumeration f = realHTTPFile.list(); f.hasMoreElements();) {
				String s = (String)f.nextElement();
				// put returns null only for a name not yet seen, so a name present in several data
				// directories is listed once.
				if (htable.put(s, "") == null) {
					// A name that does not parse as a URL raises MalformedURLException and is left
					// out of the result.
					try {
						HTTPFile file;
						if (protocol.equals("")) {
							file = new HTTPFile(prop, s + ":/");
						} else if (hostName.equals("")) {
							file = new HTTPFile(prop, protocol + "://" + s);
						} else {
							String path = getCanonicalFilePath();
							if (path.equals("/")) {
								file =
									new HTTPFile(
										prop,
										protocol,
										hostName,
										portNo,
										"/" + s);
							} else {
								file =
									new HTTPFile(
										prop,
										protocol,
										hostName,
										portNo,
										path + "/" + s);
							}
						}
						v.addElement(file);
					} catch (MalformedURLException mue) {
					}
				}
			}
		}
		return v.elements();
	}
	public boolean mkdir() {
		return firstRealHTTPFile.mkdir();
	}
	/**
	 * Returns false when the first candidate is already a directory; otherwise tries mkdir, and if
	 * that fails creates the parent chain recursively and retries.
	 */
	public boolean mkdirs() throws IOException {
		if (firstRealHTTPFile.exists() && firstRealHTTPFile.isDirectory()) {
			return false;
		}
		if (mkdir()) {
			return true;
		}
		HTTPFile parent = getParent();
		return parent != null && parent.mkdirs() && mkdir();
	}

	/**
	 * One on-disk location: the body is the path itself, with ".header", ".===" and ".===.header"
	 * siblings.
	 */
	private class RealHTTPFile {
		private String dataDir;
		private String protocol;
		private String hostPortName;
		private File file;
		/**
		 * Empty protocol gives the data directory itself; "file" uses the path as given; no host
		 * gives dataDir/protocol; otherwise dataDir/protocol/hostport/path. A data directory of
		 * "/" is treated as "", e.g. "/" with "http", "h", "/a" gives "/http/h/a" rather than
		 * "//http/h/a".
		 */
		RealHTTPFile(String dataDir, String protocol, String hostPortName, String filePath) {
			this.dataDir = dataDir;
			this.protocol = protocol;
			this.hostPortName = hostPortName;
			String pathName;
			if (protocol.equals("")) {
				pathName = dataDir;
			} else if (protocol.equals("file")) {
				pathName = filePath;
			} else if (hostPortName.equals("")) {
				if (dataDir.equals("/")) {
					dataDir = "";
				}
				pathName = dataDir + "/" + protocol;
			} else if (filePath.equals("/")) {
				if (dataDir.equals("/")) {
					dataDir = "";
				}
				pathName = dataDir + "/" + protocol + "/" + hostPortName;
			} else {
				if (dataDir.equals("/")) {
					dataDir = "";
				}
				pathName = dataDir + "/" + protocol + "/" + hostPortName + filePath;
			}
			// The field and the path are converted alike, so isInDataDir and delete compare paths
			// in the same form.
			if (File.separatorChar != '/') {
				this.dataDir = dataDir.replace('/', File.separatorChar);
				pathName = pathName.replace('/', File.separatorChar);
			}
			file = new File(pathName);
		}
		/**
		 * Moves this body and its header to the backup names of the given location, replacing
		 * older backups; a directory has nothing to back up.
		 */
		void backup(RealHTTPFile backupFile) {
			if (file.isDirectory()) {
				return;
			}
			File tmpBackupBodyFile = backupFile.getBackupBodyFile();
			if (tmpBackupBodyFile.exists()) {
				tmpBackupBodyFile.delete();
			}
			file.renameTo(tmpBackupBodyFile);
			File tmpBackupHeaderFile = backupFile.getBackupHeaderFile();
			if (tmpBackupHeaderFile.exists()) {
				tmpBackupHeaderFile.delete();
			}
			getHeaderFile().renameTo(tmpBackupHeaderFile);
		}
		boolean canRead() {
			return file.canRead();
		}
		boolean canWrite() {
			return file.canWrite();
		}
		void delete() {
			String canonicalPath = "";
			try {
				canonicalPath = getCanonicalPath();
			} catch (IOException ioe) {
				return;
			}
			// Never delete the data directory itself or anything above it
			if (canonicalPath.length() <= getDataDir().length()) {
				return;
			}
			// A file loses both its body and its header; a directory is removed with everything in
			// it.
			if (isFile()) {
				if (file.exists()) {
					file.delete();
				}
				File headerFile = getHeaderFile();
				if (headerFile.exists() && headerFile.isFile()) {
					headerFile.delete();
				}
			} else {
				deleteDirectory(canonicalPath);
			}
		}
		/**
		 * Depth-first, so each directory is empty by the time it is deleted itself.
		 */
		private boolean deleteDirectory(File dir) {
			String[] list = dir.list();
			for (int i = 0; i < list.length; i++) {
				// Child entries must be resolved against their directory
				File f = new File(dir, list[i]);
				if (f.isDirectory()) {
					deleteDirectory(f);
				} else {
					f.delete();
				}
			}
			return dir.delete();
		}
		private boolean deleteDirectory(String dirString) {
			File dirFile = new File(dirString);
			return deleteDirectory(dirFile);
		}
		/**
		 * Deletes this entry, then removes each ancestor directory that is left empty, stopping at
		 * the first with entries left.
		 */
		void deleteParent() {
			File dirFile = new File(getParent());
			delete();
			if (dirFile.list().length == 0) {
				deleteParentDirectory(dirFile);
			}
		}
		private void deleteParentDirectory(File f) {
			File dirFile = new File(f.getParent());
			f.delete();
			if (dirFile.list().length == 0) {
				deleteParentDirectory(dirFile);
			}
		}
		boolean exists() {
			// A header alone is enough to count as existing.
			return file.exists() || getHeaderFile().exists();
		}
		File getBackupBodyFile() {
			return new File(getPath() + ".===");
		}
		File getBackupHeaderFile() {
			return new File(getPath() + ".===.header");
		}
		File getBodyFile() {
			return file;
		}
		String getCanonicalPath() throws IOException {
			return file.getCanonicalPath();
		}
		String getDataDir() {
			return dataDir;
		}
		/**
		 * Canonical paths resolve ".." and links, so "/a/../../x" is judged by where it lands; the
		 * trailing separator keeps "/cache2" from matching a data directory "/cache".
		 */
		boolean isInDataDir() {
			try {
				// An empty data directory stands for the filesystem root.
				String dir = dataDir.equals("") ? File.separator : dataDir;
				String base = new File(dir).getCanonicalPath();
				String path = file.getCanonicalPath();
				if (!base.endsWith(File.separator)) {
					if (path.equals(base)) {
						return true;
					}
					base += File.separator;
				}
				return path.equals(base) || path.startsWith(base);
			} catch (IOException ioe) {
				return false;
			}
		}
		File getHeaderFile() {
			return new File(getPath() + ".header");
		}
		String getName() {
			return file.getName();
		}
		String getParent() {
			return file.getParent();
		}
		String getPath() {
			return file.getPath();
		}
		/**
		 * Chosen only by extension, case-insensitively: ".html" or ".htm" gives "text/html",
		 * anything else "text/plain".
		 */
		String getType() {
			String fileName = getName().toLowerCase();
			if (fileName.endsWith(".html") || fileName.endsWith(".htm")) {
				return "text/html";
			} else {
				return "text/plain";
			}
		}
		boolean isAbsolute() {
			return file.isAbsolute();
		}
		boolean isDirectory() {
			if (file.exists()) {
				return file.isDirectory();
			} else {
				return false;
			}
		}
		boolean isFile() {
			if (file.exists()) {
				return file.isFile();
			} else {
				// A missing entry is treated as a file
				return true;
			}
		}
		long lastModified() {
			if (file.exists()) {
				return file.lastModified();
			} else {
				return 0;
			}
		}
		/**
		 * Sums body and header sizes, counting 0 for either when absent.
		 */
		long length() {
			long length = 0;
			if (file.exists()) {
				length += file.length();
			}
			File headerFile = getHeaderFile();
			if (headerFile.exists()) {
				length += headerFile.length();
			}
			return length;
		}
		/**
		 * Header sidecars are hidden; a missing, unreadable or non-directory entry lists nothing.
		 */
		Enumeration list() {
			Vector v = new Vector();
			if (!file.exists() || !file.canRead() || !file.isDirectory()) {
				return v.elements();
			}
			String[] fList = file.list();
			for (int i = 0; i < fList.length; i++) {
				if (fList[i].endsWith(".header")) {
					continue;
				}
				v.addElement(fList[i]);
			}
			return v.elements();
		}
		/**
		 * An existing entry that is not a directory, such as a cached body, is deleted so the
		 * directory can take its place.
		 */
		boolean mkdir() {
			if (exists()) {
				if (isDirectory()) {
					return false;
				} else {
					delete();
					return file.mkdir();
				}
			} else {
				return file.mkdir();
			}
		}
	}

	private synchronized void setDataDirVector() {
		if (dataDirVector == null) {
			// Filled before it is shared, as the lock is this object's and the vector is static.
			Vector v = new Vector();
			String dataDirs = prop.getProperty("dataDir");
			// For example "/c1:/c2" on a platform whose path separator is ':' gives two data
			// directories, searched in that order.
			StringTokenizer st = new StringTokenizer(dataDirs, File.pathSeparator);
			while (st.hasMoreTokens()) {
				v.addElement(st.nextToken());
			}
			dataDirVector = v;
		}
	}

	private void addDataDirRealHTTPFile(RealHTTPFile file) {
		if (file.isInDataDir()) {
			realHTTPFileVector.addElement(file);
		}
	}

	/**
	 * Replaces every occurrence left to right, e.g. ("/~a/~b", "~", "%7E") gives "/%7Ea/%7Eb".
	 */
	private String stringReplace(
		String source,
		String before,
		String after) {
		StringBuffer dest = new StringBuffer();
		int i = 0;
		int j = 0;
		do {
			if ((j = source.indexOf(before, i)) == -1) {
				dest.append(source.substring(i));
				break;
			}
			dest.append(source.substring(i, j));
			dest.append(after);
			i = j + before.length();
		} while (i <= source.length());
		return new String(dest);
	}

	/**
	 * Text the URL class rejects is accepted only when empty (the root) or when its part before
	 * ':' is "http" or "ftp", giving a protocol entry with no host; anything else throws
	 * MalformedURLException.
	 */
	private void subHTTPFile(String urlString) throws MalformedURLException {
		try {
			subHTTPFile(new URL(urlString));
		} catch (MalformedURLException mue) {
			if (urlString.equals("")) {
				subHTTPFile("", "", 0, "");
				return;
			}
			int i = urlString.indexOf(":");
			String protocol;
			if (i != -1) {
				protocol = urlString.substring(0, i);
			} else {
				protocol = urlString;
			}
			if (!protocol.equals("http") && !protocol.equals("ftp")) {
				throw new MalformedURLException();
			}
			subHTTPFile(protocol, "", 0, "");
		}
	}

	/**
	 * For each data directory the candidates are the path as given, "~" rewritten to "%7E", "%7E"
	 * rewritten to "~", and finally "/" plus the path's hashCode; protocol "file" has the single
	 * candidate at the path itself.
	 */
	private void subHTTPFile(
		String protocol,
		String hostName,
		int portNo,
		String filePath) {
		this.protocol = protocol;
		this.hostName = hostName;
		this.portNo = portNo;
		canonicalFilePath = filePath;
		String hostPortName = getHostPortName(hostName, portNo);
		if (!protocol.equals("file")) {
			setDataDirVector();
			for (Enumeration e = dataDirVector.elements(); e.hasMoreElements();) {
				String dataDir = (String)e.nextElement();
				addDataDirRealHTTPFile(
					new RealHTTPFile(
						dataDir,
						protocol,
						hostPortName,
						filePath));
				if (filePath.indexOf('~') != -1) {
					String newPath =
						stringReplace(filePath, "~", "%7E");
					addDataDirRealHTTPFile(
						new RealHTTPFile(
							dataDir,
							protocol,
							hostPortName,
							newPath));
				}
				if ((filePath.indexOf("%7E")) != -1) {
					String newPath =
						stringReplace(filePath, "%7E", "~");
					addDataDirRealHTTPFile(
						new RealHTTPFile(
							dataDir,
							protocol,
							hostPortName,
							newPath));
				}
				// Fallback location named after the hash of the file path
				addDataDirRealHTTPFile(
					new RealHTTPFile(
						dataDir,
						protocol,
						hostPortName,
						"/" + filePath.hashCode()));
			}
		} else {
			realHTTPFileVector.addElement(
				new RealHTTPFile(
					"/",
					protocol,
					hostPortName,
					filePath));
		}
		// The first candidate with a readable body or directory becomes current; firstRealHTTPFile
		// is set to the first candidate.
		for (Enumeration e = realHTTPFileVector.elements(); e.hasMoreElements();) {
			realHTTPFile = (RealHTTPFile)e.nextElement();
			if (firstRealHTTPFile == null) {
				firstRealHTTPFile = realHTTPFile;
			}
			if (realHTTPFile.exists() && realHTTPFile.canRead()) {
				if (realHTTPFile.isFile()) {
					return;
				} else if (realHTTPFile.isDirectory()) {
					return;
				}
			}
		}
		// The loop leaves the last candidate in the field, so it must be cleared when nothing
		// matched.
		realHTTPFile = null;
	}

	private void subHTTPFile(URL url) {
		String protocol = url.getProtocol();
		// Lowercasing the host makes "Host" and "host" share one cache entry; a missing port (-1)
		// becomes the default HTTP port.
		String hostName = url.getHost().toLowerCase();
		int portNo = url.getPort();
		if (portNo == -1) {
			portNo = PersonalProxyServerDaemon.defaultHTTPPortNo;
		}
		String filePath = url.getFile();
		subHTTPFile(protocol, hostName, portNo, filePath);
	}

	public String toString() {
		return getCanonicalPath();
	}
}
