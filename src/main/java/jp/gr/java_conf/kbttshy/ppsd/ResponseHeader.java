/*
 * Holds a response header, either parsed from a stream or built from a status code with Date,
 * Server and content type fields. The status code is read back from the first line.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.StringTokenizer;

public class ResponseHeader extends Header{
	private final String CONTENTLENGTH = "Content-Length";

	ResponseHeader(InputStream in){
		super(in);
	}
	ResponseHeader(int statusCode){
		this(statusCode,"text/html");
	}
	/**
	 * Codes other than the five listed get an empty reason phrase; for example, 404 gives
	 * "HTTP/1.0 404 " with a trailing space.
	 */
	ResponseHeader(int statusCode,String type){
		String reasonPhrase;
		if(statusCode == HttpURLConnection.HTTP_OK){
			reasonPhrase = "OK";
		} else if(statusCode == HttpURLConnection.HTTP_NO_CONTENT){
			reasonPhrase = "No Response";
		} else if(statusCode == HttpURLConnection.HTTP_MOVED_TEMP){
			reasonPhrase = "Moved Temporarily";
		} else if(statusCode == HttpURLConnection.HTTP_BAD_REQUEST){
			reasonPhrase = "Bad Request";
		} else if(statusCode == HttpURLConnection.HTTP_BAD_GATEWAY){
			reasonPhrase = "Bad Gateway";
		} else {
			reasonPhrase = "";
		}

		setFirstLine("HTTP/1.0" + " " + Integer.toString(statusCode) + " " + reasonPhrase);
		setField("Date",formatHTTPDate(new Date()));
		setField("Server","ppsd/" + PersonalProxyServerDaemon.version);
		setField("Content-type",type);
	}
	/**
	 * Takes the second space-separated token, so "HTTP/1.1 304 Not Modified" gives 304. A first
	 * line with only one token yields "000", which parses to 0. A non-numeric token makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getStatusCode(){
		StringTokenizer tk = new StringTokenizer(getFirstLine()," ");
		String statusCode;
		if(tk.hasMoreTokens()){
			tk.nextToken();
		}
		if(tk.hasMoreTokens()){
			statusCode = tk.nextToken();
		} else {
			statusCode = "000";
		}
		if(tk.hasMoreTokens()){
			tk.nextToken();
		}
		return Integer.parseInt(statusCode);
	}
	public void setContentLength(long contentLength){
		setField(CONTENTLENGTH,String.valueOf(contentLength));
	}
}
