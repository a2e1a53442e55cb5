/*
 * Base for responders. Each one says through isValid whether it can answer and exposes its
 * ResponseHeader and body. All header reads go through getResponseHeader, and getHTML parses the
 * body of a 200 text/html response.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import jp.gr.java_conf.kbttshy.io.Relay;
import jp.gr.java_conf.kbttshy.net.HTML;

public abstract class ResponseOut extends HTTPMessage{
	public abstract boolean isValid();
	public abstract void close() throws IOException;
	public abstract ResponseHeader getResponseHeader();
	public abstract URLList getURLList();
	
	public final Header getHeader() {
		return getResponseHeader();
	}

	public final void setLocation(String location){
		getHeader().setField("Location",location);
	}
	/**
	 * Drops media-type parameters, so "text/html; charset=UTF-8" gives "text/html".
	 */
	public final String getContentType(){
		String mediaType = getHeader().getField("Content-Type");
		int i = mediaType.indexOf(';');
		if(i == -1){
			return mediaType;
		} else {
			return mediaType.substring(0,i);
		}
	}
	public final String getLastModified(){
		return getHeader().getField("Last-Modified");
	}
	public final int getStatusCode(){
		return getResponseHeader().getStatusCode();
	}
	public final String getLocation(){
		return getHeader().getField("Location");
	}
	public final boolean isContentTypeText(){
		return getContentType().equals("text/html") || getContentType().equals("text/plain");
	}
	/**
	 * The whole body is buffered in memory and decoded with htmlEncoding. Any other status or
	 * type, or an IOException (including one for an unknown encoding name), gives an empty HTML
	 * for url. The body stream is closed even if copying fails.
	 */
	public final HTML getHTML(String htmlEncoding,String url){
		try{
			if(getStatusCode() == HttpURLConnection.HTTP_OK && getContentType().equals("text/html")){
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
				InputStream input = getBodyInputStream();
				try{
					new Relay(new BufferedInputStream(input),buffer);
				}finally{
					input.close();
				}
				return new HTML(buffer.toString(htmlEncoding),url);
			}
		}catch(IOException e){e.printStackTrace();}
		return new HTML("",url);
	}
}
