/*
 * Handles the Delete form submitted from the DirDisplay listing: it removes the checked cache
 * files and redirects back to that listing. All the deleting happens in the constructor, when the
 * object is created. The body and its length are produced later, on demand.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

/**
 * <P>キャッシュのファイルを削除します.</P>
 */

public class Delete	extends	LocalResponseOut{

	private Properties prop;
	private Request request;

	private ResponseHeader	responseHeader;
	private ResponseOut	responseOut;

	private long bodyLength;

/** コンストラクタ */
	public Delete( Properties prop, Request request ) {
		this.prop		= prop;
		this.request	= request;

		responseHeader	= new ResponseHeader( 302 );
		setNoCache();
		try {
			Properties
				parametersProp	= request.getPPSDParametersProperties();
			if( parametersProp != null ) {
				String
					base		= parametersProp.getProperty("base");
				String
					dirDisplayURL	= new StringBuffer( "http://" )
											.append( prop.getProperty("serverAddress") )
											.append(":")
											.append( prop.getProperty("portNo") )
											.append("/cgi-bin/DirDisplay.class")
										.toString();
				// The redirect points DirDisplay at the same base directory, so the user sees the
				// updated listing.
				setLocation( new StringBuffer( dirDisplayURL )
									.append( "?pointer=" )
									.append( URLEncoder.encode( String.valueOf( base ) ) )
								.toString()
					);
				// base is removed first because every remaining value is treated as a file name.
				// DirDisplay names each checkbox by row number and puts the entry name in its
				// value, so elements() yields the names.
				parametersProp.remove("base");
				Enumeration
					enumeration	= parametersProp.elements();
				while( enumeration.hasMoreElements() == true ){
					String
						fileName	= (String) enumeration.nextElement();
					HTTPFile
						httpFile	= new HTTPFile( prop, new URL( new StringBuffer( base ).append("/").append( fileName ).toString() ) );
					httpFile.delete();
				}
			}
		}catch( IOException e ) {
		}
	}
//------------------------------------------------------------------------------

	public ResponseHeader getResponseHeader(){
		return( responseHeader );
	}

	public InputStream getBodyInputStream(){
		StringBuffer
			message	= new StringBuffer("");
		message.append("<HTML><HEAD><TITLE>302</TITLE></HEAD><BODY><BR>");
		message.append("<H1>Moved Temporarily</H1>");
		message.append(bodySignature());
		byte[]	byteMessage	= new String( message ).getBytes();
		// bodyLength is set only here, so getBodyLength() returns 0 until the body has been
		// requested.
		bodyLength = byteMessage.length;
		return( new ByteArrayInputStream( byteMessage ) );
	}

	public boolean isValid(){
		return( true );
	}

/** Streamを閉じます.*/
	public void close() throws IOException{
	}
	
	public long getBodyLength(){
		return( bodyLength );
	}
//------------------------------------------------------------------------------	

	public URLList getURLList(){
		return( null );
	}
}
//------------------------------------------------------------------------------
