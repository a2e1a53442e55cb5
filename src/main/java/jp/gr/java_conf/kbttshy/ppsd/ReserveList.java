/*
 * Answers with a 200 text/html page marked no-cache. Its body and length both come from the shared
 * default URLList, rendered for an optional target frame read from the request's PPSD parameters.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Properties;

//予約リスト表示
public class ReserveList extends LocalResponseOut{
	private Properties prop;
	private Request request;
	private URLList urlList;
	private String targetFrame;
	private ResponseHeader responseHeader;

	public ReserveList(Properties prop,Request request){
		this.prop = prop;
		this.request = request;
		{
			Properties parametersProp = request.getPPSDParametersProperties();
			// With no parameters, targetFrame stays null and is passed on as null.
			if(parametersProp != null){
				targetFrame = parametersProp.getProperty("targetFrame");
			}
		}
		responseHeader = new ResponseHeader(HttpURLConnection.HTTP_OK);
		setNoCache();
		urlList = PermanentObject.getDefaultURLList();
	}

	public ResponseHeader getResponseHeader(){
		return responseHeader;
	}

	public InputStream getBodyInputStream() throws IOException {
		return urlList.getInputStream(targetFrame,bodySignature());
	}
	/**
	 * Always valid, so this responder never defers to another.
	 */
	public boolean isValid(){
		return true;
	}
	public void close() throws IOException {
	}
	public long getBodyLength(){
		return urlList.getInputLength();
	}
	public URLList getURLList(){
		return urlList;
	}
}
