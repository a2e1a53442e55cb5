/*
 * Renders a cached directory as an HTML page: a breadcrumb heading, one row per entry, and a form
 * that sends the checked entries to Delete. The constructor resolves the "pointer" parameter to an
 * HTTPFile. getBodyInputStream() then builds the heading through getBaseLinkString() and the rows
 * through editLineData(), which formats each RowData supplied by getLineData(). Directory rows
 * link back to this page with a new pointer, while file rows link relative to the BASE HREF. The
 * page length is known only after the body is built.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.util.Sort;
import jp.gr.java_conf.kbttshy.util.SortObject;

/**
 * <P>ディレクトリを表示します.</P>
 */

public class DirDisplay	extends	LocalResponseOut {
/** このクラスが担うURLをリクエストヘッダーに指定されたリクエストを取得して処理します..*/

	private Properties	prop;
	private Request		request;
	private HTTPFile	httpFile;

	private String		dirDisplayURL;

	private ResponseHeader	responseHeader;

	private File	bodyFile;
	private File	headerFile;

	private boolean	validFlg;

	private long bodyLength;

	/**
	 * Short year/month/day format for the date column; the initializer block below sets it to the
	 * default time zone before the constructor runs.
	 */
	private DateFormat
		dirDisplayFormatter	= new SimpleDateFormat("yy/MM/dd", Locale.US);
	{
		dirDisplayFormatter.setTimeZone( TimeZone.getDefault() );
	}

/** <P>コンストラクタ</P>*/
	public DirDisplay( Properties prop, Request request ) {
		this.prop		= prop;
		this.request	= request;

		String
			urlString	= "";
		Properties	prop2	= request.getPPSDParametersProperties();
		if( prop2 != null ) {
			String	pointer	= prop2.getProperty( "pointer" );
			if( pointer != null ) {
				if( pointer.endsWith( "/" ) == true ){
					urlString	= pointer.substring( 0, pointer.length()-1 );
				}else{
					urlString	= pointer;	
				}
			}
		}
		try {
			httpFile	= new HTTPFile( prop, urlString );
		}catch( MalformedURLException e ) {
			// A pointer that does not parse falls back to an HTTPFile built from empty strings and
			// a zero.
			httpFile	= new HTTPFile( prop, "", "", 0, "" );
		}
		// Absolute URL of this handler on the local server, reused by the breadcrumb links and the
		// directory-row links.
		dirDisplayURL	= new StringBuffer( "http://")
										.append( prop.getProperty("serverAddress") )
										.append(":")
										.append( prop.getProperty("portNo") )
										.append("/cgi-bin/DirDisplay.class")
									.toString();
		responseHeader		= new ResponseHeader( 200 );
		validFlg			= true;
	}
//------------------------------------------------------------------------------

	public void close() throws IOException{
		request.getInformation().setWriteLog();
	}
	//------------------------------------------------------------------------------

	private	String	editLineData( String targetString ){
		StringBuffer
			message		= new StringBuffer();
		message.append( "<PRE>\r\n" );
		int
			i			= 0;
		// The "." row, which links to the directory itself, is shown only when both protocol and
		// host are known.
		if( ( httpFile.getProtocol().equals( "" ) != true )
		  &&( httpFile.getHostName().equals( "" ) != true ) ) {
			RowData
				rowData	= new RowData(	" "		// type
									,new StringBuffer( httpFile.getCanonicalPath() )
											.append("/")
											.append( prop.getProperty( "offLinePriorityConnectString" ) )
										.toString()			// anchor
									,"."	// anchorName
									,0	// bodyLength
									,0	// headerLength
									,null	// headerPath
									,null	// information
								);
			message.append(	rowData.getHTMLString( i, targetString ) );
		}
		// The counter advances even when the "." row is skipped, so listed entries are always
		// numbered from 1.
		i++;
		Enumeration
			enumeration	= getLineData();
		while( enumeration.hasMoreElements() == true ) {
			RowData
				rowData	= (RowData) enumeration.nextElement();
			message.append(	rowData.getHTMLString( i, targetString ) );			
			i++;
		}
		message.append( "</PRE>" );
		return( new String(	message ) );
	}
	//------------------------------------------------------------------------------

	private String getBaseLinkString( HTTPFile httpFile, String targetString ) {
		StringBuffer
			link		= new StringBuffer();
		StringBuffer
			base		= new StringBuffer();
		String root	= "/";
		
		base.append( new StringBuffer( "<A HREF=\"" )
						.append( dirDisplayURL )
						.append( "\"" )
						.append( targetString )
						.append( ">" )
						.append( root )
						.append( "</A> ")
					.toString()
				);

		String
			protocol	= httpFile.getProtocol();
		// With no protocol, only the root link is returned.
		if( protocol.equals( "" ) == true ) {
			return( new String(	base ) );
		}
		protocol	= new StringBuffer( protocol ).append(":/").toString();
		link.append( protocol );
		base.append( new StringBuffer( "<A HREF=\"" )
						.append( dirDisplayURL )
						.append( "?pointer=" ).append( URLEncoder.encode( new String( link ) ) )
						.append( "\"" )
						.append( targetString )
						.append( ">" )
						.append( protocol )
						.append( "</A>/")
					.toString()
				 );
		String
			portName	= httpFile.getCanonicalHostPortName();
		// With no host, the breadcrumb stops after the protocol.
		if( portName.equals( "" ) == true ){
			return( new String(	base ) );
		}
		link.append( new StringBuffer("/").append( portName ).toString() );
		base.append( new StringBuffer( "<A HREF=\"" )
						.append( dirDisplayURL )
						.append( "?pointer=" ).append( URLEncoder.encode( new String( link ) ) )
						.append( "\"" )
						.append( targetString )
						.append( ">" )
						.append( URLList.escapeHTML( portName ) )
						.append( "</A>/")
					.toString()
				);
		StringTokenizer
			st		= new StringTokenizer( httpFile.getCanonicalFilePath(), "/" );
		while( st.hasMoreTokens() == true){
			String
				s	= st.nextToken();
			link.append( new StringBuffer("/").append( s ).toString() );
			base.append( new StringBuffer( "<A HREF=\"" )
							.append( dirDisplayURL )
							.append( "?pointer=" ).append( URLEncoder.encode( new String( link ) ) )
							.append( "\"" )
							.append( targetString )
							.append( ">" )
							.append( URLList.escapeHTML( s ) )
							.append( "</A>/")
						.toString()
					);			
		}
		return( new String(	base ) );
	}
	//------------------------------------------------------------------------------

	public InputStream getBodyInputStream(){
		// An optional targetFrame parameter becomes a TARGET attribute appended to every link; an
		// empty value adds none.
		String
			targetString	= "";
		Properties
			parametersProperties	= request.getPPSDParametersProperties();
		if( parametersProperties != null ) {
			String
				targetFrame	= parametersProperties.getProperty( "targetFrame" );
			if( ( targetFrame != null )
			  &&( targetFrame.equals( "" ) != true ) ) {
				targetString	= new StringBuffer( " TARGET=\"" ).append( URLList.escapeHTML( targetFrame ) ).append( "\"" ).toString();
			}
		}

		StringBuffer
			message	= new StringBuffer("");
		String
			base	= new StringBuffer( URLList.escapeHTML( httpFile.getCanonicalPath() ) ).append( "/" ).toString();
		message.append( new StringBuffer("<HTML>\r\n<HEAD>\r\n<TITLE>DirDisplay ")
						.append( base )
						.append("</TITLE>\r\n")
					.toString()
				);
		// BASE HREF is the directory plus "/", so a file row's relative anchor, such as
		// "index.html" plus the offline connect string, resolves under the cached directory.
		message.append( new StringBuffer( "<BASE HREF=\"" )
						.append( base )
						.append( "\">\r\n</HEAD>\r\n")
					.toString()
				);
		message.append( "<BODY>\r\n" );
		message.append( new StringBuffer("<H1>")
						.append( getBaseLinkString( httpFile, targetString ) )
						.append("</H1>\r\n")
					.toString()
				);
		message.append( new StringBuffer("<FORM NAME=\"cacheIndex\" ACTION=\"http://")
						.append( prop.getProperty("serverAddress") )
					.toString()
				);
		message.append( new StringBuffer(":").append( prop.getProperty("portNo") )
						.append("/cgi-bin/Delete.class\" METHOD=\"get\">\r\n")
					.toString()
				);
		// The hidden base field tells Delete which directory the checked names belong to.
		message.append( new StringBuffer("<INPUT TYPE=\"hidden\" NAME=\"base\" VALUE=\"")
						.append( URLList.escapeHTML( httpFile.getCanonicalPath() ) )
						.append("\">\r\n")
					.toString()
				);
		message.append( editLineData( targetString ) );
		message.append( "<INPUT TYPE=\"submit\" VALUE=\"Delete\">");
		message.append( "</FORM>\r\n" );
		message.append( "</BODY>\r\n</HTML>\r\n" );
		byte[]
			byteMessage	= null;
		try {
			// The page is encoded with htmlDisplayEncoding, and its byte count becomes bodyLength,
			// so getBodyLength() is meaningful only after this method has run.
			byteMessage	= new String( message ).getBytes( prop.getProperty( "htmlDisplayEncoding" ) );
		}catch( UnsupportedEncodingException	e ){
			e.printStackTrace();
		}		
		bodyLength		= byteMessage.length;
		return( new ByteArrayInputStream( byteMessage ) );
	}

	public long getBodyLength(){
		return( bodyLength );
	}
//------------------------------------------------------------------------------

	private Enumeration getLineData() {
		// Wraps each child of the directory in a RowData. When directorySortMode is "true", the
		// rows are ordered by RowData.compare; otherwise they keep the order that list() returns.
		Vector
			v			= new Vector();
		Enumeration
			enumeration	= httpFile.list();
		while( enumeration.hasMoreElements() == true ) {
			HTTPFile
				enumFile	= (HTTPFile) enumeration.nextElement();
			v.addElement( new RowData( prop, enumFile ) );
		}
		if( prop.getProperty( "directorySortMode" ).equals( "true" ) == true ) {
			Sort
				sort	= new Sort( v );
			Vector
				v2	= sort.getVector();
			return( v2.elements() );
		}else{
			return( v.elements() );
		}
	}
	//------------------------------------------------------------------------------

	public ResponseHeader getResponseHeader(){
		return( responseHeader );
	}

	public URLList getURLList(){
		return( null );
	}

	public boolean isValid(){
		return( validFlg );
	}
//------------------------------------------------------------------------------

/** ディレクトリ一覧の1行分のデータです.*/
	private class RowData	implements SortObject {
/** trueの場合、削除用のチェックボックスを表示しません. */
		private boolean	deleteNotFlag;

		/**
		 * "D" for a directory and a single space for a file; compare() relies on exactly these two
		 * values.
		 */
		private String	type;
		private String	anchor;
		private String	anchorName;
		private long		bodyLength;
		private long		headerLength;
		/**
		 * Null for directories, for the "." row and for files without a header file;
		 * getHTMLString() reads prop only when this is non-null.
		 */
		private String	headerPath;
		private Information	information;

		private Properties	prop;

		/**
		 * Width of the name column; spaceLine supplies the padding, so it must be at least this
		 * long.
		 */
		private int	NAMELENGTH		= 30;
		private String	spaceLine	= "                                       ";

		/**
		 * Builds a row from explicit values; only the "." row uses it. That row leaves prop and
		 * deleteNotFlag at their defaults, so it gets a checkbox and must keep headerPath null.
		 */
		RowData( String type, String anchor ,String anchorName, long bodyLength, long headerLength ,String headerPath, Information information ) {
			this.type		= type;
			this.anchor		= anchor;
			this.anchorName	= anchorName;
			this.bodyLength	= bodyLength;
			this.headerLength	= headerLength;
			this.headerPath	= headerPath;
			this.information	= information;
		}
//------------------------------------------------------------------------------

		RowData( Properties prop, HTTPFile enumFile ){
			this.prop		= prop;
			// A directory gets a checkbox only when both protocol and host are set, and it links
			// back to DirDisplay. Its size is summed unless directorySizeComputeMode is "false".
			if( enumFile.isDirectory() == true ) {
				if( ( enumFile.getProtocol().equals( "" ) == true )
				  ||( enumFile.getHostName().equals( "" ) == true ) ) {
					deleteNotFlag	= true;
				}else{
					deleteNotFlag	= false;
				}
				type		= "D";
				anchor		= new StringBuffer( dirDisplayURL ).append( "?pointer=" ).append( URLEncoder.encode( enumFile.getCanonicalPath() ) ).toString();
				bodyLength	= 0;
				if( prop.getProperty( "directorySizeComputeMode" ).equals( "false" ) != true ) {
					bodyLength	= enumFile.getDirectorySize();
				}
				headerLength= 0;
				headerPath	= null;
				information		= null;
			}else{
				deleteNotFlag	= false;
				type		= " ";
				// A file links by its bare name plus the offline connect string, resolved against
				// the page's BASE HREF.
				anchor		= new StringBuffer( enumFile.getName() )
									.append( prop.getProperty( "offLinePriorityConnectString" ) )
								.toString();
				bodyLength	= enumFile.getBodyLength();
				headerLength	= enumFile.getHeaderLength();
				File	headerFile	= enumFile.getHeaderFile();
				information		= new Information( prop );
				if( headerFile.exists() ) {
					try {
						InputStream	input	= enumFile.getHeaderInputStream();
						if( input != null ) {
							// ヘッダー部分を読み飛ばします
							new ResponseHeader( input );
							// What follows the header is loaded into Information, which supplies
							// the update date and the title shown in the row.
							information.setInputStream( input );
							input.close();
						}
					}catch( IOException e ) {
					}
					// The absolute path feeds the /file/ link that shows the stored header.
					headerPath		= headerFile.getAbsolutePath();
				}else{
					headerPath		= null;
				}
			}
			anchorName	= enumFile.getName();
		}
//------------------------------------------------------------------------------

/** SortObject用 */
		public int compare( Object rowData ){
			// Directories sort before files, and entries of the same type sort by name, e.g. a "D"
			// row compared with a " " row returns -1.
			if( type.equals( ((RowData) rowData).type ) ){
				return( anchorName.compareTo( ((RowData) rowData).anchorName ) );
			}
			if( type.equals("D")){
				return( -1 );
			}else{
				return( 1 );
			}
		}
//------------------------------------------------------------------------------

		public String getHTMLString( int number, String targetString ) {
			StringBuffer
				message	= new StringBuffer();
			// Checkboxes are named by row number and take the entry name as their value, which is
			// what Delete reads back.
			if( deleteNotFlag != true ) {
				message.append( new StringBuffer("<INPUT TYPE=\"checkbox\" NAME=\"")
									.append( number )
									.append( "\" VALUE=\"" )
									.append( URLList.escapeHTML( anchorName ) ).append("\">")
								.toString()
							);
			}
			message.append( " " );
			message.append( type );
			message.append( " " );
			message.append( new StringBuffer("<A HREF=\"")
								.append( URLList.escapeHTML( anchor ) )
								.append( "\"" )
								.append( targetString )
								.append( ">" )
							.toString()
					);
			message.append( URLList.escapeHTML( anchorName ) );
			message.append( "</A> " );
			// Names are padded to 30 characters, e.g. "index.html" gets 20 spaces; longer names
			// push the later columns to the right.
			if( anchorName.length() < NAMELENGTH ) {
				message.append( spaceLine.substring( 0, ( NAMELENGTH - anchorName.length() ) ) );
			}

			// Sizes are right-aligned in 7 characters, e.g. 1234 gets 3 leading spaces. Zero
			// prints blanks, and anything above 9999999 is printed unpadded.
			if( bodyLength == 0 ){
				message.append( spaceLine.substring( 0, ( 7 ) ) );
			}else if( bodyLength > 9999999 ) {
				message.append( bodyLength );
			}else {
				message.append( new StringBuffer( spaceLine.substring( 0, ( 7 - String.valueOf(bodyLength).length() ) ) )
									.append( bodyLength )
								.toString()
						);
			}

			// The date column is a space plus yy/MM/dd, nine characters in all, or nine blanks
			// when no date is known.
			if( information != null ){
				Date
					bodyUpdateDate	= information.getBodyUpdateDate();
				if( bodyUpdateDate != null ){
					message.append( new StringBuffer(" ")
										.append( dirDisplayFormatter.format( bodyUpdateDate ) )
									.toString()
								);
				}else{
					message.append( spaceLine.substring( 0, ( 9 ) ) );
				}
			}else{
				message.append( spaceLine.substring( 0, ( 9 ) ) );
			}

			if( headerPath != null ){
				message.append( new StringBuffer( " <A HREF=\"")
									.append( "http://" )
									.append( prop.getProperty("serverAddress") )
									.append( ":" ).append( prop.getProperty("portNo") )
									.append( "/file/" )
									.append( URLList.escapeHTML( headerPath ) )
									.append( "\"")
									.append( targetString )
									.append( ">" )
								.toString()
							);
				// Header sizes are right-aligned in 5 characters inside the link, and printed
				// unpadded above 99999.
				if( headerLength > 99999 ) {
					message.append( headerLength );
				}else {
					message.append( new StringBuffer( spaceLine.substring( 0, ( 5 - String.valueOf( headerLength ).length() )) )
										.append( headerLength )
									.toString()
								);
				}
				message.append("</A>");
			}
			if( information != null ){
				message.append( new StringBuffer( " " ).append( URLList.escapeHTML( information.getTitle() ) ).toString() );
			}
			message.append( "\r\n" );
			return( new String( message ) );
		}
	}
}
//------------------------------------------------------------------------------
