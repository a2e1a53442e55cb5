/*
 * Base for HTTP messages: subclasses supply the header and body, and the final helpers build on
 * them. getInputStream yields the header stream followed by the body stream.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Date;

public abstract class HTTPMessage {
	public abstract Header getHeader();
	public abstract InputStream getBodyInputStream() throws IOException;
	public abstract long getBodyLength();
	public final int getContentLength() {
		String contentLength = getHeader().getField("Content-Length");
		// An empty field counts as 0; any other value goes to parseInt, which throws
		// NumberFormatException if it is not numeric.
		if (contentLength.equals("")) {
			return 0;
		}
		return Integer.parseInt(contentLength);
	}
	public final int getHeaderLength() {
		return getHeader().getHeaderLength();
	}
	public final InputStream getHeaderInputStream() {
		return getHeader().getInputStream();
	}
	public final InputStream getInputStream() throws IOException {
		return new SequenceInputStream(getHeaderInputStream(), getBodyInputStream());
	}
	public final void setNoCache() {
		getHeader().setField("Cache-Control", "proxy-revalidate");
		getHeader().setField("Pragma", "no-cache");
	}
	public final String formatHTTPDate(Date date) {
		return getHeader().formatHTTPDate(date);
	}
}
