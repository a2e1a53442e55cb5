/*
 * Picks one responder for a request, may replace it with a network fetch, then relays the filtered
 * body to the client and records what was sent. The constructor settles the first responder.
 * netConnect may then swap in an HTTP or FTP fetch that shares the cache. out must come last,
 * since it closes the output stream and updates Information and the logs.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.io.Relay;
import jp.gr.java_conf.kbttshy.net.HTML;

public class Response {
	private Properties prop;
	private Request request;

	private ResponseOut responseOut;
	/**
	 * Parsed once on first use by getFrames, getImages or getTitle; getHTML itself reparses on
	 * every call.
	 */
	private HTML html;
	private Cache cache;

	/**
	 * Responders are tried in priority order: error, cut, local server, cache, then NoData. The first
	 * valid one wins. cache is set only when the cache step is reached, so netConnect refuses
	 * error and local responses.
	 */
	public Response(Properties prop,Request request){
		this.prop = prop;
		this.request = request;

		responseOut = new ErrorResponseOut(prop,request);
		if(responseOut.isValid()){
			return;
		}

		responseOut = new Cut(prop,request,request.getInformation());
		if(responseOut.isValid()){
			return;
		}

		responseOut = new LocalServerResponseOut(prop,request);
		if(responseOut.isValid()){
			return;
		}

		cache = new Cache(prop,request,new HTTPFile(prop,request));
		responseOut = cache;
		if(responseOut.isValid()){
			return;
		}
		responseOut = new NoDataResponseOut(prop,request);
	}
	public String getContentType(){
		return responseOut.getContentType();
	}
	public Enumeration getFrames(){
		if(html == null){
			html = getHTML();
		}

		return html.getFrames();
	}
	public HTML getHTML(){
		return responseOut.getHTML(prop.getProperty("htmlInputEncoding"),request.getURL());
	}
	public Enumeration getImages(){
		if(html == null){
			html = getHTML();
		}

		return html.getImages();
	}
	public int getStatusCode(){
		return responseOut.getStatusCode();
	}
	/**
	 * Non-200 responses are titled by their URL. For text/html, a non-empty title is stored in
	 * Information; otherwise the stored title is cleared and the URL returned. Both paths save
	 * Information with the current header.
	 */
	public String getTitle(){
		if(getStatusCode() != HttpURLConnection.HTTP_OK){
			return request.getURL();
		}
		if(getContentType().equals("text/html")){
			if(html == null){
				html = getHTML();
			}
			String title = html.getTitle();
			if(!title.equals("")){
				request.getInformation().setTitle(title);
				request.saveInformation(responseOut.getHeader());
				return title;
			}
		}
		request.getInformation().clearTitle();
		request.saveInformation(responseOut.getHeader());
		return request.getURL();
	}
	public boolean isBodyUpdate(){
		return request.getInformation().isUpdate();
	}
	public boolean netConnect(){
		if(cache == null){
			return false;
		}
		if(prop.getProperty("offLineMode").equals("true")){
			return false;
		}
		ResponseOut response;
		ProxyState proxyState = PermanentObject.getProxyState();
		// Through a proxy every protocol goes over HTTP; direct connections use FTP only for the
		// ftp protocol.
		if(proxyState.isProxy()){
			response = new HTTPResponse(prop,request,cache);
		} else {
			if(request.getProtocol().equals("ftp")){
				response = new FTPResponse(prop,request,cache);
			} else {
				response = new HTTPResponse(prop,request,cache);
			}
		}
		// On failure, responseOut keeps the responder chosen by the constructor.
		if(response.isValid()){
			responseOut = response;
			return true;
		} else {
			return false;
		}
	}
	public void out(OutputStream out) throws IOException{
		ResponseOut filter = Filter.getInstance(prop,request,responseOut);
		BufferedInputStream in;
		in = new BufferedInputStream(filter.getInputStream());
		try{
			new Relay(in,out);
		}catch(IOException e){
			// The error is reported and out returns early only for a truncated body, and only when
			// no cache is involved or the cache is still valid. Otherwise the exception is dropped
			// and the bookkeeping below still runs. The finally block closes both streams either
			// way.
			if(responseOut.getBodyLength() != responseOut.getContentLength()){
				if(cache == null || cache.isValid()){
					if(e.toString().equals("java.io.IOException: Broken pipe")){
						System.err.println(e + "(No bug. Do not mind!)");
					} else {
						e.printStackTrace();
					}
					return;
				}
			}
		}finally{
			in.close();
			out.close();
		}
		Information information = request.getInformation();
		// Only a 200 records the body length; any other status records 0.
		if(getStatusCode() == HttpURLConnection.HTTP_OK){
			information.setContentLength(responseOut.getBodyLength());
		} else {
			information.setContentLength(0L);
		}
		if(request.isUserSession()){
			information.userAccess();
		}
		filter.close();

		if(information.isWriteLog()){
			writeLog();
		}
	}
	private void writeLog(){
		PermanentObject.getAccessURL().put(request,this);
		if(!request.isUserSession()){
			return;
		}
		PermanentObject.getURLLog().write(request,this);
		if(!request.getMethod().equals("GET")){
			return;
		}
		// A GET answered with 200 text, or with 304 whose cached copy is text, goes to the user
		// access list.
		if(getStatusCode() == HttpURLConnection.HTTP_OK && responseOut.isContentTypeText() ||
			getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED && responseOut instanceof HTTPResponse && ((HTTPResponse)responseOut).isCacheContentTypeText()){
			PermanentObject.getUserAccessURL().put(request,this);
			return;
		}
		// Of the rest, only non-200, non-304 responses to requests whose path suggests text/html
		// are also recorded.
		if(getStatusCode() == HttpURLConnection.HTTP_OK || getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED || !request.getType().equals("text/html")){
			//キャッシュ専用
		} else {
			//ユーザーに送りはしたけどまだキャッシュに入れていないもの
			PermanentObject.getUserAccessURL().put(request,this);
			return;
		}
	}
}
