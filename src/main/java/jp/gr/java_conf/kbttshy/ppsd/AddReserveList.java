/*
 * Appends the requested URL to a reserve list file and answers with 204 No Response. The
 * constructor reads the action parameters, removes the control keys action, reserveListFile and
 * title, and builds the line to store. It then picks the target file: the default list's file when
 * no file is named, otherwise a named file that isReserveListFile allows. It writes HTML or plain
 * text depending on the file extension. close passes on to the wrapped ResponseOut.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.io.Relay;
import jp.gr.java_conf.kbttshy.net.HTML;

public class AddReserveList extends Filter
{
	private Properties prop;
	private ResponseOut responseOut;
	private ResponseHeader responseHeader;
	private long bodyLength;
	
	public AddReserveList(Properties prop, Request request, ResponseOut responseOut) {
		this.prop = prop;
		this.responseOut = responseOut;

		responseHeader = new ResponseHeader(204);

		Properties actionProp = request.getActionProp();
		if ( actionProp == null )
		    return;
		actionProp.remove("action");
		String reserveListFileName = actionProp.getProperty("reserveListFile");
		if ( reserveListFileName != null )
		    actionProp.remove("reserveListFile");
		else
		    reserveListFileName = "";
		String title = actionProp.getProperty("title");
		if ( title != null ) {
		    title = toJ(title);
		    actionProp.remove("title");
		}
		else
		    title = "";
		StringBuffer addLine = new StringBuffer();
		addLine.append(request.getURL());
		// With down=true the line also carries the configured htmlActionString and a LinkDown
		// query holding the title and every leftover parameter. For example, URL u, title t and
		// depth=2 give u + htmlActionString + "?action=LinkDown&title=t&depth=2".
		if ( actionProp.getProperty("down") != null && actionProp.getProperty("down").equals("true")) {
			addLine.append(new StringBuffer(String.valueOf(prop.getProperty("htmlActionString"))).append("?action=LinkDown").toString());
			addLine.append("&title=");
			addLine.append(title);
			Enumeration e = actionProp.propertyNames();
			while ( e.hasMoreElements() ) {
				String key = (String)e.nextElement();
				addLine.append("&");
				String value = actionProp.getProperty(key);
				addLine.append(new StringBuffer(String.valueOf(key)).append("=").append(value).toString());
			}
		}

		try {
			File file = null;
			if ( reserveListFileName.equals("") ) {
				URLList urlList = PermanentObject.getDefaultURLList();
				file = urlList.getFile(); 
				if ( file == null )
					return;
			}					
			else {
				file = new File(reserveListFileName);
				// A named file outside the allowed set is ignored, and nothing is written.
				if ( ! isReserveListFile(file) )
					return;
			}
			String fileName = file.getName().toLowerCase();
			if ( fileName.endsWith(".html") || fileName.endsWith(".htm") )
				htmlFileWrite(file, new String(addLine), title);
			else
				textFileWrite(file, new String(addLine));
		}
		catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * True when the canonical path equals the canonical reserveListFile or bookmarkFile setting,
	 * or lies under reserveListDirectory. Canonical paths resolve ".." before the comparison. The
	 * added trailing separator keeps /lists2/x from matching the directory /lists.
	 */
	private boolean isReserveListFile(File file) throws IOException {
		String path = file.getCanonicalPath();
		String[] keys = {"reserveListFile", "bookmarkFile"};
		for ( int i = 0; i < keys.length; i++ ) {
			String name = prop.getProperty(keys[i]);
			if ( name != null && new File(name).getCanonicalPath().equals(path) )
				return true;
		}
		String directory = prop.getProperty("reserveListDirectory");
		if ( directory == null )
			return false;
		String base = new File(directory).getCanonicalPath();
		if ( ! base.endsWith(File.separator) )
			base = base + File.separator;
		return path.startsWith(base);
	}

	/**
	 * Round-trips the string through the JIS charset; if that charset is unsupported, the result
	 * is the empty string.
	 */
	private String toJ(String in) {
        byte[] dest = new byte[in.length()];
		String jstring = "";
		try {
			dest = in.getBytes("JIS");
			jstring = new String(dest, "JIS");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return jstring;
	}

	private void htmlFileWrite(File file, String url, String title) 
	          throws IOException {
		BufferedInputStream input;
		// An existing writable file is decoded with htmlInputEncoding, HTML.lastPutString adds the
		// link, and the result is re-encoded with htmlDisplayEncoding. Otherwise a new one-entry
		// DL list replaces the file's content.
		if ( file.exists() && file.canWrite() ) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
		    new Relay(new BufferedInputStream(new FileInputStream(file)), buffer);
		    String htmlEncoding = prop.getProperty("htmlInputEncoding");
		    HTML html = new HTML(buffer.toString(htmlEncoding), "");
		    String message = html.lastPutString(url, title);
		    input = new BufferedInputStream(new ByteArrayInputStream(message.getBytes(prop.getProperty("htmlDisplayEncoding"))));
		}
		else {
			StringBuffer message = new StringBuffer("");
			message.append("<DL>\r\n");
			message.append("<DT><A HREF=\"");
			message.append(url);
			message.append("\">");
			message.append(title);
			message.append("</A>\r\n");
			message.append("</DL><p>\r\n");
			input = new BufferedInputStream(new ByteArrayInputStream(
			            new String(message).getBytes()));
		}
		// The file is truncated and rewritten in full from input; the finally block closes it even
		// when the copy fails.
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		try {
		    new Relay(input, fileOutputStream);
		} finally {
		    fileOutputStream.close();
		}
	}

	private void textFileWrite(File file, String url)
	          throws IOException {
	    RandomAccessFile f = new RandomAccessFile(file, "rw");
	    try {
	        // Seeking to the current length puts the URL and a platform line separator after the
	        // existing content; mode "rw" creates the file if it is absent.
	        f.seek(f.length());
	        f.write(url.getBytes());
	        f.write(System.getProperty("line.separator").getBytes());
	    } finally {
	        f.close();
	    }
	}
	
	public ResponseHeader getResponseHeader() {
		return responseHeader;
	}

	public InputStream getBodyInputStream() {
		StringBuffer message = new StringBuffer("");
		message.append("<HTML><HEAD><TITLE>204</TITLE></HEAD><BODY><BR>");
		message.append("<H1>No Response</H1>");
	    message.append(bodySignature());
	    byte[] byteMessage = new String(message).getBytes();
	    // The page uses the default charset, and bodyLength stays 0 until this method runs.
	    bodyLength = byteMessage.length;
		return new ByteArrayInputStream(byteMessage);
	}

	public void close() throws IOException {
		responseOut.close();
	}

	public long getBodyLength(){
		return bodyLength;
	}

    public URLList getURLList() {
        return null;
    }
}
