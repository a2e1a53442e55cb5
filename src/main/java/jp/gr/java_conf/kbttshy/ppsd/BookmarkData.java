/*
 * Loads the HTML file named by the bookmarkFile property and hands the parsed result to other
 * threads. set() reads, decodes and analyzes the file, or builds a small error page on
 * IOException. It then wakes any waiters. get() blocks until set() has stored a page at least
 * once, so some thread must call set() before callers of get() can proceed.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.HTML;

public class BookmarkData {

	private Properties prop;
	private HTML html;

	public BookmarkData(Properties prop){
		this.prop		= prop;
	}
	//------------------------------------------------------------------------------

	public synchronized void set(){
		try {
			File htmlFile	= new File( prop.getProperty( "bookmarkFile" ) );
			FileInputStream
				htmlFileInputStream		= new FileInputStream( htmlFile );
			byte[] htmlBuffer			= new byte[(int) htmlFile.length()];
			htmlFileInputStream.read( htmlBuffer	, 0	, (int)	htmlFile.length() );
			htmlFileInputStream.close();
			html	= new HTML( new	String( htmlBuffer, prop.getProperty( "htmlInputEncoding" ) ) );
			html.analyze();
		}catch( IOException e ){
			String
				message
					 = new StringBuffer("<HTML><HEAD><TITLE>bookmark file is abnormal</TITLE></HEAD><BODY>")
						.append("<H1>bookmark file is abnormal</H1>")
						.append("bookmarkFile = ")
						.append( prop.getProperty("bookmarkFile") )
						.append(" is abnormal!</BODY></HTML>")
					.toString();
			html	= new HTML( message );
		}
		// Wakes threads blocked in get() on both the success path and the error path.
		notifyAll();
	}
	//------------------------------------------------------------------------------

	public synchronized HTML get(){
		while( html == null ){
			try {
				wait();
			}catch( InterruptedException e ){
			}
		}
		return( html );
	}
}
//------------------------------------------------------------------------------
