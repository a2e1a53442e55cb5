/*
 * Wraps an HTTP request whose header object comes from the subclass through getRequestHeader.
 * Every accessor here reads or writes that one header, so the subclass must return the same live
 * instance each time for the setters to take effect. Plain setters write named header fields.
 * Request-line details, error state and action properties are delegated to RequestHeader. Derived
 * views include a content type guessed from the path extension and a replayable stream that
 * rewrites the request line and appends the body.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.ExtendURL;

public abstract class RequestMessage extends HTTPMessage{
	public abstract RequestHeader getRequestHeader();
	
	public final Header getHeader() {
		return getRequestHeader();
	}

	final void setContentLength(int contentLength){
		getHeader().setField("Content-Length",Integer.toString(contentLength));
	}
	final void setIfModifiedSince(String httpDate){
		getHeader().setField("If-Modified-Since",httpDate);
	}
	final void setReferer(URL url){
		setReferer(url.toString());
	}
	final void setReferer(String url){
		getHeader().setField("Referer",url);
	}
	final void setHost(String host){
		getHeader().setField("Host",host);
	}
	final void setUserAgent(String userAgent){
		getHeader().setField("User-Agent",userAgent);
	}
	final void setFrom(String from){
		getHeader().setField("From",from);
	}
	final void clearIfModifiedSince(){
		getHeader().clearField("If-Modified-Since");
	}

	final Properties getActionProp() {
		return getRequestHeader().getActionProp();
	}
	final int getErrorCode(){
		return getRequestHeader().getErrorCode();
	}
	final String getErrorMessage(){
		return getRequestHeader().getErrorMessage();
	}
	final String getRequestLine() {
		return getRequestHeader().getFirstLine();
	}
	final String getURL() {
		return getRequestHeader().getURL();
	}
	final String getOriginalURL(){
		return getRequestHeader().getOriginalURL();
	}
	final String getMethod() {
		return getRequestHeader().getMethod();
	}
	final String getProtocol() {
		return getRequestHeader().getProtocol();
	}
	final String getHostName() {
		return getRequestHeader().getHostName();
	}
	final int getPortNo() {
		return getRequestHeader().getPortNo();
	}
	final String getFilePath() {
		return getRequestHeader().getFilePath();
	}
	final String getVersion() {
		return getRequestHeader().getVersion();
	}
	
	final void setRequestLine(String requestLine) throws MalformedURLException{
		getRequestHeader().setRequestLine(requestLine);
	}

	final boolean isError(){
		return getRequestHeader().isError();
	}

	final boolean isNoCache(){
		String noCache = getHeader().getField("Pragma");
		if(noCache != null && noCache.equals("no-cache")){
			return true;
		}
		return false;
	}
	final boolean isOffLinePriorityConnect(){
		return getRequestHeader().isOffLinePriorityConnect();
	}
	/**
	 * Parses the HTTP date. A missing value or one that format rejects gives null.
	 */
	final Date getIfModifiedSinceDate(){
		String s = getHeader().getField("If-Modified-Since");
		try{
			return getHeader().parseHTTPDate(s);
		}catch(ParseException e){
			return null;
		}
	}

	/**
	 * The type is guessed from the path extension: "/a/index.htm" gives text/html, "/dir/" gives
	 * text/html through the trailing slash, and "/a/b.txt" gives text/plain. With no dot,
	 * lastIndexOf returns -1, so the whole path is compared, which yields text/plain unless the
	 * path ends in "/".
	 */
	public final String getType(){
		String path = getRequestHeader().getPureFilePath();
		String type = path.substring(path.lastIndexOf(".")+1);
		if (!type.equalsIgnoreCase("html") && !type.equalsIgnoreCase("htm") && !type.equalsIgnoreCase("cgi") && !path.endsWith("/")){
			return "text/plain";
		}else{
			return "text/html";
		}
	}
	public final Properties getPPSDParametersProperties(){
		return ExtendURL.analyze(getFilePath());
	}
	
	/**
	 * Builds a copy of the header whose first line is the method, getFilePath() and the version,
	 * then streams that copy followed by the body. The original header is left unchanged.
	 */
	public final InputStream getProxyOffInputStream() throws IOException{
		Header modifyHeader = new Header(getHeader().getInputStream());
		modifyHeader.setFirstLine(getMethod() + " " + getFilePath() + " " + getVersion());
		return new SequenceInputStream(modifyHeader.getInputStream(),getBodyInputStream());
	}

}
