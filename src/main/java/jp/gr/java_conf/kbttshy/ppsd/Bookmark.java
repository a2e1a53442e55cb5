/*
 * Serves the stored bookmark HTML as a local 200 response, optionally aiming its links at the
 * frame named by the targetFrame parameter.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.HTML;

public class Bookmark extends LocalResponseOut
{
	private Properties prop;
	private Request request;
	private ResponseHeader responseHeader;
	private String targetFrame;
	private long bodyLength;
	private static HTML html;
	
	public Bookmark(Properties prop, Request request) {
		this.prop = prop;
		this.request = request;

		Properties parametersProp = request.getPPSDParametersProperties();
		// targetFrame stays null when the request has no PPSD parameters or no targetFrame key.
		if ( parametersProp != null)
			targetFrame = parametersProp.getProperty("targetFrame");

		responseHeader = new ResponseHeader(200);
	}

	public ResponseHeader getResponseHeader() {
		return responseHeader;
	}

	public InputStream getBodyInputStream()
	                   throws IOException {
		// The page comes from the shared bookmark data in PermanentObject, passes through
		// addTarget and is encoded with htmlDisplayEncoding. bodyLength is set only once this
		// method runs.
		HTML html = PermanentObject.getBookmarkData().get();
		String message = html.addTarget(targetFrame);
		byte[] byteMessage = message.getBytes(prop.getProperty("htmlDisplayEncoding"));
	    bodyLength = byteMessage.length;
		return new ByteArrayInputStream(byteMessage);
	}

	public boolean isValid()
	{
		return true;
	}
	
	public void close() {}

	public long getBodyLength(){
		return bodyLength;
	}

    public URLList getURLList() {
        return null;
    }
}
