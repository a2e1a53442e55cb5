/*
 * Holds one logged request (method, URL, version and body) plus the content type, status code and
 * title when it is built with a response. equals and toString use only the request part, so
 * Vector.indexOf in UserAccessURL treats records of the same request as one, whatever response
 * they got.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.util.Arrays;

/**
 *
 * @see Request
 * @see Response
 */
public class URLLogData {
    private String method = "";
    private String url    = "";
    private String version = "";
    private byte[] bodyBuffer;
    private String type = "";
    private int statusCode;
    private String title = "";

    URLLogData(Request request) {
	this(request.getMethod(), request.getURL(), request.getVersion(), request.getBody());
    }

    URLLogData(Request request, Response response) {
	this(request.getMethod(), request.getURL(), request.getVersion(), request.getBody());
	setResponseData(response);
    }


    /**
     * Without a response, the type defaults to text/html and the status to 0.
     */
    URLLogData(String method, String url, String version, byte[] bodyBuffer) {
	this(method, url, version, bodyBuffer, "text/html", 0);
    }

    URLLogData(String method, String url, String version, byte[] bodyBuffer, String type, int statusCode) {
	this.method      = method;
	this.url         = url;
	this.version     = version;
	this.bodyBuffer    = bodyBuffer;
	this.type        = type;
	this.statusCode     = statusCode;
    }

    URLLogData(URLLogData data) {
	this.method  = data.method;
	this.url     = data.url;
	this.version = data.version;
	this.bodyBuffer = data.bodyBuffer;
	this.type    = data.type;
        this.statusCode = data.statusCode;
        this.title   = data.title;
    }

    private void setResponseData(Response response) {
	this.type        = response.getContentType();
        this.statusCode  = response.getStatusCode();
        this.title       = response.getTitle();
    }

    String getMethod() {
	return this.method;
    }

    String getURL() {
	return this.url;
    }

    /**
     * Cuts at the last slash, so ".../a/b.html" gives ".../a".
     */
    String getURLParent() {
	int i = this.url.lastIndexOf("/");
	return this.url.substring(0, i);
    }

    String getVersion() {
	return this.version;
    }

    byte[] getBodyBuffer() {
	return this.bodyBuffer;
    }

    String getType() {
	return this.type;
    }

    int getStatusCode() {
	return this.statusCode;
    }

    String getTitle() {
	// Falls back to the URL when no title was recorded.
	if ((title == null) || (title.equals(""))) {
	    return getURL();
	}
	return this.title;
    }



    public boolean equals(Object urlLogData) {
	// Bodies match when both are null or both hold equal bytes.
	if (this.method.equals(((URLLogData)urlLogData).method) && this.url.equals(((URLLogData)urlLogData).url) && this.version.equals(((URLLogData)urlLogData).version) && ((this.bodyBuffer == null && ((URLLogData)urlLogData).bodyBuffer == null) || (this.bodyBuffer != null && Arrays.equals(this.bodyBuffer, ((URLLogData)urlLogData).bodyBuffer)))) {
	    return true;
	}
	return false;
    }

    public String toString() {
	String bodyBufferString;
	if (bodyBuffer == null) {
	    bodyBufferString = "";
	}
	else {
	    bodyBufferString = new String(bodyBuffer);
	}
	// The parts are joined with no separator, and the body is decoded with the platform's default
	// charset.
	return new StringBuffer(String.valueOf(method)).append(url).append(version).append(bodyBufferString).toString();
    }
}
