/*
 * Fetches a request's page in the background and follows its images and frames to fill the cache.
 * down starts recurrsiveDown at depth 1 and records the final status code and content type, plus
 * the page title when none was given. A page is fetched only when the parent list accepts the
 * request and cacheSaveMode is "true". Links are followed only for updated text/html bodies.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.io.NullOutputStream;

/**
  * 勝手に  URLをダウンロードさせるためのクラス。
  * クライアントと異なり、リンク先までダウンロードすることを考慮して作らる。
  */
public class AutoDownload {

	private Properties prop; 
	private Request request; 
    private String originalTitle;
    private String title;
	private URLList parentURLList;
	private String contentType = "";
	private int statusCode;

	public AutoDownload(Properties prop, Request request) {
		this(prop, request, null);
	}

    public AutoDownload(Properties prop, Request request, String title) {
    	this.prop = prop;
    	this.request = request;
    	originalTitle = title;
        // With no explicit title, the request's stored information supplies one; setResponse may
        // later replace it with the title from the response.
        if ( title == null )
            this.title = request.getInformation().getTitle();
        else
		    this.title = title;
    }
    
	private void setResponse(Response downResponse) {
		contentType = downResponse.getContentType();
		if ( originalTitle == null )
		    title = downResponse.getTitle();
	}
	
	public void setParentURLList(URLList parentURLList) {
		this.parentURLList = parentURLList;
	}

	public Request getRequest() {
		return request;
	}

    public String getURL() {
		return request.getURL();
	}

    public String getOriginalURL() {
		return request.getOriginalURL();
	}

    public String getHostName() {
		return request.getHostName();
    }
    
	public String getContentType() {
		return contentType;
	}

	public int getStatusCode(){
		return statusCode;
	}

    public String getTitle() {
		// Falls back to the URL when the title is null or empty.
		if ( title != null && ! title.equals(""))
			return title;
		else
		    return request.getURL();
    }

    public HTTPFile getHTTPFile() {
		return new HTTPFile(prop, request);
	}

	public int getUpdateState() {
		return request.regetInformation().getUpdateState();
    }
	
	public void down() {
        try {
    		Response response = recurrsiveDown(request, 1);
    		statusCode = response.getStatusCode();
    		setResponse(response);
        }
        catch ( Exception e ) {
    		// Any exception during the download is recorded as status 999.
    		statusCode = 999;
        }
	}

	private Response recurrsiveDown(Request downRequest, int stackDepth) throws Exception {
		// Depth limits the recursion. The top page runs at 1 and its images at 0. Images found at
		// depth 0 run at -1, which returns null at once. Frames keep their page's depth, so a
		// frame's own images are fetched too.
		if ( stackDepth < 0 )
		    return null;
		String requestLine = downRequest.getRequestLine();
        Response response;
        try {
            response = new Response(prop, downRequest);
    		if ( parentURLList != null && ! parentURLList.setDownloadRequest(downRequest) )
    		    return response;
    		if ( ! prop.getProperty("cacheSaveMode").equals("true") )
    		    return response;
    		System.err.println(new StringBuffer("LinkDown").append(stackDepth).append(": ").append(requestLine).append(" ").append(Thread.currentThread().getName()).toString());
    	    response.netConnect();
    	    // The body is read through and discarded.
    	    response.out(new NullOutputStream());
    	    if ( ! response.isBodyUpdate() )
    	        return response;
    	    if ( ! response.getContentType().equals("text/html") ) 
    	    	return response;
        }
        catch ( Exception e ) {
        	System.err.println(new StringBuffer("Error RequestLine:").append(requestLine).toString());
        	e.printStackTrace();
            throw e;
        }
	    subDown(downRequest, response.getImages(), stackDepth - 1);
	    subDown(downRequest, response.getFrames(), stackDepth);
	    return response;
	}

	private void subDown(Request downRequest, Enumeration e, int stackDepth) {
	    Hashtable hashtable = new Hashtable();
	    while ( e.hasMoreElements() ) {
	        // Fragments are cut, so page#a and page#b are fetched once. The table removes
	        // duplicates only within this one call.
	        String pureURL = ((URL)e.nextElement()).toString();
			int index;
			if ( (index = pureURL.indexOf('#')) != -1 )
			    pureURL = pureURL.substring(0, index);
	        if ( hashtable.put(pureURL, "") == null ) {
	            try {
	                // Each link gets a fresh unconditional HTTP/1.0 GET with its own Host header
	                // and the parent's URL as Referer.
	                Request request = new Request(prop, downRequest.getInputStream(), false);
	                request.setRequestLine(new StringBuffer("GET ").append(pureURL).append(" HTTP/1.0").toString());
	                request.clearIfModifiedSince();
	                request.setHost(request.getHostName());
	                request.setReferer(downRequest.getURL());
	                // A failing link throws out of recurrsiveDown and is ignored below, so the
	                // remaining links are still tried.
	                recurrsiveDown(request, stackDepth);
	            }
	            catch ( Exception e1 ) {
	                
	            }
	        }
	    }
    }
}
