/*
 * Turns a request already marked as failed into an HTML error response. Validity follows
 * request.isError(), but the status always comes from request.getErrorCode(), whether or not an
 * error is set. The body is rebuilt from the same code and message each time it is requested.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <P>エラーメッセージを表示します.</P>
 */

public class ErrorResponseOut	extends	LocalResponseOut{

	private Properties	prop;
	private Request request;

	private ResponseHeader	responseHeader;
	private boolean validFlg;
	private long bodyLength;
/** コンストラクタ */
	public ErrorResponseOut( Properties prop, Request request ) {
		this.prop		= prop;
		this.request	= request;

		if( request.isError()	== true ){
			validFlg	= true;
		}else{
			validFlg	= false;
		}
		responseHeader	= new ResponseHeader( request.getErrorCode() );
	}
//------------------------------------------------------------------------------

	public ResponseHeader getResponseHeader(){
		return( responseHeader );
	}

	public InputStream getBodyInputStream(){
		StringBuffer
			message	= new StringBuffer("");
		// The code appears in the title, e.g. 404 gives the title "404", and again in the heading,
		// followed by the message. The message is then repeated as body text before the signature.
		message.append( new StringBuffer( "<HTML><HEAD><TITLE>" )
							.append( request.getErrorCode() )
							.append( "</TITLE></HEAD><BODY><BR>")
						.toString()
					);
		message.append( new StringBuffer( "<H1>" )
							.append( Integer.toString( request.getErrorCode() ) )
							.append( " " )
						.toString()
						);
		message.append( request.getErrorMessage() );
		message.append( "</H1>" );
		message.append( request.getErrorMessage() );
		message.append( bodySignature() );
		byte[]
			byteMessage	= new String( message ).getBytes();
		// bodyLength stays 0 until this method has run.
		bodyLength = byteMessage.length;
		return( new ByteArrayInputStream( byteMessage ) );
	}

	/** 正常な値が格納されている場合trueを返します.*/
	public boolean isValid(){
		return( validFlg );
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
