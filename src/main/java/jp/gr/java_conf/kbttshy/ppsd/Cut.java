/*
 * Blocks one hard-coded URL by answering it locally with a 204 No Content header instead of
 * fetching it. The constructor sets itself valid only on an exact string match with the request
 * URL. Any other URL, even one that differs only by case or by query, leaves the object invalid
 * with a null header.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <P>広告ファイルなどを切断します.</P>
 */

public class Cut	extends	LocalResponseOut{
/** 広告ファイルなどの場合、204を返します.*/

	private Properties	prop;
	private Request	request;
	private Information	information;

	private boolean validFlag;

	private ResponseHeader	responseHeader;
	private long bodyLength;

/** コンストラクタ */
	public Cut( Properties prop, Request request, Information information ) {
		this.prop		= prop;
		this.request	= request;
		this.information		= information;

		validFlag			= false;
		if( request.getURL().equals( "http://www.pages.example/site/ad.html" ) ){
			responseHeader	= new ResponseHeader( 204 );
			validFlag		= true;
		}
	}
//------------------------------------------------------------------------------

	public ResponseHeader getResponseHeader(){
		return( responseHeader );
	}

	/**
	 * A short HTML notice is built on each call, although a 204 status means the HTTP response
	 * carries no body.
	 */
	public InputStream getBodyInputStream(){
		StringBuffer
			message	= new StringBuffer("");
		message.append("<HTML><HEAD>\r\n");
		message.append("<TITLE>204 No Content</TITLE>\r\n");
		message.append("</HEAD><BODY><BR>");
		message.append("<H1>204 No Content</H1>");
		message.append("</BODY></HTML>\r\n");
		return( new ByteArrayInputStream( new String( message ).getBytes() ) );
	}

	/** 正常な値が格納されている場合trueを返します.*/
	public boolean isValid(){
		return( validFlag );
	}

	/** Streamを閉じます.*/
	public void close() throws IOException{
	}

	/** bodyの長さを返します.*/	
	public long getBodyLength(){
		return( bodyLength );
	}
//------------------------------------------------------------------------------

	public URLList getURLList(){
		return( null );
	}
}
//------------------------------------------------------------------------------
