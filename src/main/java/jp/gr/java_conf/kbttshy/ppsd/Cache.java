/*
 * Serves a response from a cached HTTPFile and writes responses back into it. The constructor
 * decides validity and builds the response header from the stored header file, passing whatever
 * follows the header to the request's Information. The save methods write a body first, then the
 * header followed by that Information. close() re-saves the header for user-session requests that
 * are not to the local server.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.io.NullInputStream;
import jp.gr.java_conf.kbttshy.io.Relay;

/**
 * <P>
 * キャッシュを元にデータを返します.
 * </P>
 */

public class Cache	extends ResponseOut{

	private Properties	prop;
	private Request		request;
	private HTTPFile	httpFile;

	private ResponseHeader	responseHeader;
	private boolean validFlg;

/** <P> コンストラクタ </P>*/
	public Cache( Properties prop, Request request, HTTPFile httpFile ){
		this.prop		= prop;
		this.request	= request;
		this.httpFile	= httpFile;

		validFlg		= false;
		// A missing or unreadable file leaves validFlg false and responseHeader null, so callers
		// check isValid() first.
		if( httpFile.exists() && httpFile.canRead() ) 	{
			if( httpFile.isDirectory() == true ) {
				String
					url	= request.getURL();
				// A directory URL already ending in "/" is not served from the cache. One without
				// the slash gets a 301 to the same URL plus "/", e.g. ".../dir" redirects to
				// ".../dir/".
				if( url.endsWith("/") == true ){
					return;
				}
				validFlg		= true;
				responseHeader	= new ResponseHeader( 301 );
				setLocation( new StringBuffer( request.getURL() ).append("/").toString() );
				return;
			}
			validFlg			= true;
			try {
				InputStream
					input		= httpFile.getHeaderInputStream();
				// With no stored header, a 200 header is built from the file's type and body
				// length.
				if( input == null ) {
					responseHeader	= new ResponseHeader( 200, httpFile.getType() );
					responseHeader.setContentLength( httpFile.getBodyLength() );
				}else{
					// ResponseHeader consumes the header lines, and the rest of the same stream is
					// read as the request's Information.
					responseHeader	= new ResponseHeader( input );
					request.setInformation( input );
					input.close();
				}
			}catch( IOException e ) {
				// A read failure still yields a plain 200, with no type or length.
				responseHeader	= new ResponseHeader( 200 );
			}
		}
	}
//==============================================================================
	/** <P> Streamを閉じます.</P>*/
	public void close() throws IOException{
		getInputStream().close();
		if( ( request.isLocalServerRequest() != true )
		  &&( request.isUserSession() == true ) ) {
			// Rewrites the header file with the current header and Information, then marks the
			// request for logging.
			save( getResponseHeader() );
			request.getInformation().setWriteLog();
		}
	}
	/** <P> キャッシュファイルを返します.</P>*/
	public File getBodyFile() throws IOException {
		return httpFile.getBodyFile();
		
	}
	//==============================================================================
	/** <P>Bodyデータが得られるInputStreamを返します.</P>*/
	public InputStream getBodyInputStream(){
		InputStream
			bodyInputStream;
		try {
			if( httpFile.isDirectory() == true ) {
				StringBuffer
					message	= new StringBuffer("");
				message.append("<HTML><HEAD>\r\n");
				message.append("<TITLE>301 Moved Permanently</TITLE>\r\n");
				message.append("</HEAD><BODY><BR>");
				message.append("<H1>301 Moved Permanently</H1>");
				message.append("</BODY></HTML>\r\n");
				bodyInputStream	= new ByteArrayInputStream( new String( message ).getBytes() );
			}else{
				bodyInputStream	= httpFile.getBodyInputStream();
			}
		}catch( IOException e ){
			bodyInputStream	= new NullInputStream();
		}
		return( bodyInputStream );
	}

	/** <P>Bodyデータの長さを返します.</P>*/
	public long getBodyLength(){
		return( httpFile.getBodyLength() );
	}
	//------------------------------------------------------------------------------

	private OutputStream getBodyOutputStream() throws IOException {
		return( httpFile.getBodyOutputStream() );
	}
	//------------------------------------------------------------------------------

	private OutputStream getHeaderOutputStream() throws IOException {
		return( httpFile.getHeaderOutputStream() );
	}
	//------------------------------------------------------------------------------

	public ResponseHeader getResponseHeader(){
		return( responseHeader );
	}

	public URLList getURLList(){
		return( null );
	}

/** <P>元のファイルが存在して読めればtrue,そうでなければfalse.</P>*/
	public boolean isValid(){
		return( validFlg );
	}

/** <P>自分自身をそのまま保存します.</P>*/
	public void save() throws IOException {
		save( getResponseHeader() );
	}

/** <P>ヘッダーと付加情報を保存します.</P>*/
	public void save( ResponseHeader header ) throws IOException {
		OutputStream
			outputStream	= getHeaderOutputStream();
		try {
			new Relay( header.getInputStream(),	outputStream );
			Information
				information		= request.getInformation();
			// Information is appended after the header in the same file only when it holds data;
			// the stream is closed even if a relay fails.
			if( information.dataExist() == true ) {
				new Relay( information.getInputStream(),	outputStream );
			}
		} finally {
			outputStream.close();
		}
	}

/** <P>指定したファイルからデータを読んで保存します.</P>*/
	public void save( ResponseHeader header, File bufferFile ) throws IOException {
		// The buffer file is renamed into the body position before the header is written.
		httpFile.bodyRenameOutput( bufferFile );
		save( header );
		return;
	}
//------------------------------------------------------------------------------

/** <P>指定したStreamからデータを読んで保存します.</P>*/
	public void save(  ResponseHeader header, InputStream bodyInput ) throws IOException {
		OutputStream
			outputStream	= getBodyOutputStream();
		// The body is copied completely before the header is saved.
		new Relay( bodyInput,	outputStream );
		outputStream.close();
		save( header );
		return;
	}
}
//------------------------------------------------------------------------------
