/*
 * Keeps a list of links, taken from a local list file (HTML anchors, or a text file with one URL
 * per line) or from an HTML page fetched for a client request, and turns them into download jobs.
 * Both three- and four-argument constructors pass pairs of URL and title through setup. Setup
 * resolves each pair against a base URL and stores it in the inner PureURLList. getAutoDownload
 * builds one AutoDownload per http or ftp entry on first use and caches that vector until
 * selectURL swaps in a filtered list. download queues every cached job, and getInputStream renders
 * the jobs as an HTML index page.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.io.Relay;
import jp.gr.java_conf.kbttshy.net.HTML;

/**
 *  ダウンロード対象のURLのリスト
 *
 *@see    AutoDownload
 */
public class URLList {
    /** プロパティ */
    private Properties prop;

    /** URLリストの識別コード */
    private String urlListCode;

    /** URLリストを表現するファイル */
    private File urlListFile;

    /** URLリストを表現するHTML */
    private HTML html;
    /**
     * Current entries; selectURL replaces this object with a filtered copy rather than editing it
     * in place.
     */
    private PureURLList pureURLList = new PureURLList();

    /**
     * Set only by download() and read by wasDownload().
     */
    private boolean downloadFlag;

    /**
     * Built on the first getAutoDownload call; selectURL resets it to null so the next call
     * rebuilds it from the filtered entries.
     */
    private Vector autoDownloadVector;

    /**
     * Keys are request URLs registered through setDownloadRequest; the values are empty strings
     * and only the presence of a key matters.
     */
    private Hashtable downloadURLHashtable   = new Hashtable();

    /** ファイルが存在する場合にダウンロードするがどうかを保持する変数 */
    private boolean existFileDown = false;

    /** ウェブページのホスト以外<br>のファイルをダウンロードするがどうかを保持する変数 */
    private boolean outsideLinkDown = false;

    /** 新規に追加されたリンクのみをダウンロードするがどうかを保持する変数 */
    private boolean addLinkDown = true;

    /**
     * The request whose page produced this list, or null for lists built from a file; it feeds the
     * "original" link, the backup body and the same-host check in selectURL.
     */
    private Request originalRequest;

    /**
     * Byte length of the page last produced by getInputStream; zero until that method has run.
     */
    private long inputLength;

    /**
     * コンストラクタ
     *
     *@param  prop         プロパティ
     *@param  urlListCode  URLリストの識別コード
     */
    public URLList(Properties prop, String urlListCode) {
	// Leaves the list empty, so entries arrive only through addURL; selectURL uses this form when
	// it cannot read a previous page, so existURL then finds nothing.
	this.prop        = prop;
	this.urlListCode = urlListCode;
    }

    /**
     * @param prop プロパティ
     * @param urlListCode URLリストの識別コード
     * @param urlListFile URLリストのファイル
     */
    public URLList(Properties prop, String urlListCode, File urlListFile) {
        this.prop        = prop;
	this.urlListCode = urlListCode;
	this.urlListFile = urlListFile;
	this.html = null;
	this.originalRequest = null;


	// File lists pass no base, so each entry is kept exactly as written and no Referer is set on
	// its job later.
	setup(null, getURLs());
    }

    public URLList(Properties prop, String urlListCode, Request request, HTML html) {
	this.prop        = prop;
	// A null or empty name is replaced by one derived from the request path.
	this.urlListCode = editURLListCode(urlListCode, request);
	this.urlListFile = null;
	this.html = html;
	this.originalRequest = request;

	// Relative links are resolved against the page's own base when it has one, otherwise against
	// the request URL.
	String base = html.getBase();

        if (base.equals("")) {
            setup(request.getURL(), html.getAnchorsDesc());
        }
        else {
            setup(base            , html.getAnchorsDesc());
        }
    }

    /**
     *  URLリストに新しいURLを加える
     *
     *@param  urlString  URL
     *@param  title      URLのタイトル
     */
    public void addURL(String urlString, String title) {
	pureURLList.addURL(urlString, title);
    }


    /**
     *  URLリストにあるファイルをダウンロードする
     *
     */
    public void download() {
	// Builds the cached job vector if needed; downloadFlag records that the jobs were queued, not
	// that they finished.
	Enumeration e = getAutoDownload();

	while (e.hasMoreElements()) {
	    AutoDownload autoDownload = (AutoDownload)e.nextElement();
	    PermanentObject.getMessageQueue().send(autoDownload);
	}
	downloadFlag = true;
    }


    /**
     * @param urlListCode URLリストの名前
     * @param request クライアントのリクエスト
     */
    private String editURLListCode(String urlListCode, Request request) {
	// Derives a name from the last path segment after dropping one trailing slash: "/news/today/"
	// keeps "today" and yields "#TODAY". A path with no slash is used whole, and "/" becomes ""
	// and then "#".
	if ((urlListCode == null) || (urlListCode.equals(""))) {
	    String path = request.getFilePath();
	    if (path.endsWith("/")) {
		path = path.substring(0, path.length() - 1);
	    }
	    
	    int i;
	    String key;
	    if ((i = path.lastIndexOf("/")) != -1) {
		key = path.substring(i + 1);
	    }
	    else {
		key = path;
	    }
	    return new StringBuffer("#").append(key.toUpperCase()).toString();
	}
	return urlListCode;
    }



    /**
     *  与えられたURLが、このURLリストの中に存在するか調べる
     *
     *@param  url      URL
     *@return          URLリストの中に同じURLを含んでいたらtrue、そうじゃなかったらfalse
     */
    public boolean existURL(String url) {
	return pureURLList.existURL(url);
    }


    /**
     * Synchronized so that concurrent callers build the vector only once; each call returns a new
     * Enumeration over the same shared vector.
     */
    public synchronized Enumeration getAutoDownload() {
	if (autoDownloadVector == null) {
	    autoDownloadVector = pureURLList.getAutoDownloadVector();
	}

	return autoDownloadVector.elements();
    }


    /**
     *  ファイルを返します。
     *
     *@return    ファイル
     */
    public File getFile() {
	return this.urlListFile;
    }


    /**
     * @param file HTMLファイル
     *@return    there is every anchor
     */
    private Enumeration getHTMLFileAnchorsDesc(File file) {
	// Reads the whole file into memory and decodes it with the htmlInputEncoding property before
	// extracting anchors.
	try {
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
	    new Relay(new BufferedInputStream(new FileInputStream(file)), buffer);
	    
	    String htmlEncoding = prop.getProperty("htmlInputEncoding");
	    
	    HTML html = new HTML(buffer.toString(htmlEncoding));
	    return html.getAnchorsDesc();
	}
	catch (FileNotFoundException e) {
	}
	catch (IOException e) {
	    e.printStackTrace();
	}
	
	// A missing file or a read error leaves an empty enumeration, so the list simply gets no
	// entries; only read errors print a trace.
	Vector urlVector = new Vector();
	return urlVector.elements();
	
    }


    /**
     * @param targetFrame    リンクのターゲットフレーム
     *@param  bodySignature  本文の末尾に付けるSignature
     *@return                HTML文
     */
    private String getHTMLString(String targetFrame, String bodySignature) {
	String targetFrameString;
	// The TARGET attribute is added to every link, but only when a frame name is given.
	if (targetFrame == null) {
	    targetFrameString =                  "";
	}
	else {
	    targetFrameString = new StringBuffer(" TARGET=\"").append(targetFrame).append("\"").toString();
	}
	// This server's own address, built from serverAddress and portNo, used to route links through
	// the Forwarder CGI.
	String hostPortName = new StringBuffer("http://").append(prop.getProperty("serverAddress")).append(":").append(prop.getProperty("portNo")).toString();


	StringBuffer originalLink = new StringBuffer("");
	// Only lists built from a request get the "original" link back to that page, with its URL
	// form-encoded; it is placed both above and below the job list.
	if (originalRequest != null) {
	    originalLink.append("<hr>");
	    originalLink.append(new StringBuffer("<A HREF=\"").append(hostPortName).append("/cgi-bin/Forwarder.class?pointer=").toString());
	    originalLink.append(URLEncoder.encode(originalRequest.getURL()));
	    originalLink.append("\"");
	    originalLink.append(targetFrameString);
	    originalLink.append(">original</A>\r\n");
	}


	StringBuffer message = new StringBuffer("");
	message.append("<HTML><HEAD><TITLE>");
	message.append(escapeHTML(getURLListCode()));
	message.append("</TITLE>");
	message.append("</HEAD>\r\n");
	message.append("<BODY>\r\n");
	message.append("<H1>\r\n");
	message.append(escapeHTML(getURLListCode()));
	message.append("</H1>\r\n");
	// The legend matches the markers chosen from each job's update state below.
	message.append("***: No data exist<br>\r\n");
	message.append("** : the data is different length<br>\r\n");
	message.append("*  : the data is same length but is different<br>\r\n");
	message.append(new String(originalLink));
	message.append("<hr>");
	
	message.append("<ul>");
	Enumeration e = getAutoDownload();
	while (e.hasMoreElements()) {
	    AutoDownload autoDownload = (AutoDownload)e.nextElement();
	    message.append("<li>");
	    message.append(autoDownload.getStatusCode());
	    int updateState = autoDownload.getUpdateState();
	    // States 1 to 3 give the markers "*", "**" and "***" from the legend, and state 0 gives
	    // blanks of the same width; any other value adds nothing.
	    switch (updateState) {
	    case 0:
		message.append("    ");
		break;
	    case 1:
		message.append("*   ");
		break;
	    case 2:
		message.append("**  ");
		break;
	    case 3:
		message.append("*** ");
		break;
	    }
	    message.append("<A HREF=\"");
	    String url = autoDownload.getOriginalURL();
	    // Without a frame the link points at the HTML-escaped original URL; with a frame it goes
	    // through the forwarder with the URL form-encoded instead.
	    if (targetFrame == null) {
		message.append(escapeHTML(url));
	    }
	    else {
		message.append(new StringBuffer(hostPortName).append("/cgi-bin/Forwarder.class?pointer=").toString());
		message.append(URLEncoder.encode(url));
	    }
	    message.append("\"");
	    message.append(targetFrameString);
	    message.append(new StringBuffer(">").append(escapeHTML(autoDownload.getTitle())).append("</A><BR>\r\n").toString());
	}
	message.append("</ul>");
	message.append(new String(originalLink));
	// The signature is appended as given, without escaping.
	message.append(bodySignature);

	return new String(message);
    }

    /**
     * Replaces the five HTML-special characters with entities, so a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;; through String.valueOf, a null argument becomes the text "null".
     */
    static String escapeHTML(String s) {
	String text = String.valueOf(s);
	StringBuffer out = new StringBuffer(text.length());
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    switch (c) {
	    case '&':  out.append("&amp;");  break;
	    case '<':  out.append("&lt;");   break;
	    case '>':  out.append("&gt;");   break;
	    case '"':  out.append("&quot;"); break;
	    case '\'': out.append("&#39;");  break;
	    default:   out.append(c);
	    }
	}
	return out.toString();
    }
    
    public long getInputLength() {
	return inputLength;
    }


    /**
     * @param targetFrame    リンクのターゲットフレーム
     *@param  bodySignature  本文の末尾に付けるSignature
     */
    public InputStream getInputStream(String targetFrame, String bodySignature) throws IOException {
	// Encodes with htmlDisplayEncoding, not the input encoding, and records the byte count, which
	// differs from the character count for multibyte text; getInputLength reports it only after
	// this call.
	byte[] bodyMessage = getHTMLString(targetFrame, bodySignature).getBytes(prop.getProperty("htmlDisplayEncoding"));
	inputLength = bodyMessage.length;
	return new ByteArrayInputStream(bodyMessage);
    }



    /**
     * @param file テキストファイル
     *@return    there is every anchor
     */
    private Enumeration getTextFileAnchorsDesc(File file) {
	// Each line contributes only its first space-separated token, as a URL with no title: a line
	// "U news" adds just U. Blank lines and lines whose first token starts with "#" add nothing.
	Vector urlVector = new Vector();

        try {
	    BufferedReader reserveReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), prop.getProperty("htmlInputEncoding")));

	    String line;
	    while ((line = reserveReader.readLine()) != null) {
		StringTokenizer tk = new StringTokenizer(line, " ");
		if (tk.hasMoreTokens()) {
		    String url = tk.nextToken();
		    if (!url.startsWith("#")) {
			String[] anchorsDesc = new String[2];
			anchorsDesc[0] = url;
			anchorsDesc[1] = null;
			urlVector.addElement(anchorsDesc);
		    }
		}
	    }
	    reserveReader.close();
	}
	catch (FileNotFoundException e) {
	}
	catch (IOException e) {
	    e.printStackTrace();
	}

	return urlVector.elements();
    }

    public String getURLListCode() {
	return this.urlListCode;
    }


    /**
     * @return URLのリスト
     */
    private Enumeration getURLs() {
	// The parser is chosen by file extension, ignoring case: .html and .htm are read as HTML, and
	// anything else as the text format.
	String fileName = urlListFile.getName().toLowerCase();
	if (fileName.endsWith(".html") || fileName.endsWith(".htm")) {
	    return getHTMLFileAnchorsDesc(urlListFile);
	}

	return getTextFileAnchorsDesc(urlListFile);
    }


    public void selectURL() {
	selectURL(existFileDown, outsideLinkDown, addLinkDown);
    }


    /**
     * @param existFileDown 既にファイルが存在する場合にも、ダウンロード元のサーバーにあるファイルを新しくダウンロードするかを指定します。<br>
     * @param outsideLinkDown ウェブページのホスト以外のファイルもダウンロードするかを指定します。
     * @param addLinkDown 以前のページに無かったリンクのみをダウンロードするかを指定します。
     */
    public void selectURL(boolean existFileDown, boolean outsideLinkDown, boolean addLinkDown) {
	// The flags are stored so the no-argument selectURL repeats this same selection later.
	this.existFileDown   = existFileDown;
	this.outsideLinkDown = outsideLinkDown;
	this.addLinkDown     = addLinkDown;

        // Starts empty, so that when no previous copy can be read, no link counts as old.
        URLList oldURLList = new URLList(prop, "tempOldURLList");

        // previous HTML
        if (addLinkDown) {
            try {
                // The saved previous body for the original request is parsed into its own list,
                // resolved like the current page, so selectURL can tell which links are new.
                HTTPFile httpFile = new HTTPFile(prop, originalRequest);
                InputStream backupBodyInputStream = httpFile.getBackupBodyInputStream();
                if ((originalRequest != null) && (backupBodyInputStream != null)) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
                    new Relay(new BufferedInputStream(backupBodyInputStream), buffer);
	    
                    String htmlEncoding = prop.getProperty("htmlInputEncoding");
	    
                    HTML oldHtml = new HTML(buffer.toString(htmlEncoding), originalRequest.getURL());
	    
                    oldURLList = new URLList(prop, null, originalRequest, oldHtml);
                }
            }
            catch (IOException e) {
            }
	}

        // Filtered entries go into a new list with the same base, so rebuilt jobs keep the same
        // Referer.
        PureURLList tmpPureURLList = new PureURLList();
        tmpPureURLList.setBase(pureURLList.getBase());

	Enumeration e = getAutoDownload();
	while (e.hasMoreElements()) {
	    AutoDownload autoDownload = (AutoDownload)e.nextElement();

            // A link is kept only if it is on the original host (or outsideLinkDown is set), is
            // not already a readable local file (or existFileDown is set), and was not on the
            // previous page (when addLinkDown is set). With the defaults false, false, true, an
            // on-host link already saved locally is dropped.
            if (outsideLinkDown || originalRequest.getHostName().equals(autoDownload.getHostName())) {

                if (!existFileDown) {
                    HTTPFile httpFile = autoDownload.getHTTPFile();

                    if (httpFile.exists() && (httpFile.canRead())) {
                        continue;
                    }
                }

                if (addLinkDown && oldURLList.existURL(autoDownload.getURL())) {
                    continue;
                }

                tmpPureURLList.addURL(autoDownload.getURL(), autoDownload.getTitle());
            }
	}

	// Clearing the cache makes the next getAutoDownload build new jobs from the filtered entries.
	autoDownloadVector = null;
	pureURLList = tmpPureURLList;
    }


    /**
     * @param request このURLListが関心があるリクエスト
     * @return 登録されたら<code>true</code>、既に登録されていたら<code>false</code>
     */
    public boolean setDownloadRequest(Request request) {
	// Hashtable.put returns the previous value, so null means the URL is new: repeated calls for
	// one URL return true once, then false.
	Object hashobj = downloadURLHashtable.put(request.getURL(), "");
	if (hashobj == null) {
	    return true;
	}
	else {
	    return false;
	}
    }


    public void setup() {
	// Rebuilds from the constructor's source, but page anchors here always use the request URL as
	// base; new entries are added to the existing ones without clearing them.
	if (urlListFile == null) {
	    setup(originalRequest.getURL(), html.getAnchorsDesc());
	}
	else {
	    setup(null                    , getURLs());
	}
    }


    /**
     * @param base URLのベース
     * @param e アンカー（URLとタイトルの組）の列挙
     */
    private void setup(String base, Enumeration e) {
	// Each element is a two-string array of a possibly relative URL and a title that may be null;
	// a base ".../dir/page.html" with the pointer "img.png" gives ".../dir/img.png". Malformed
	// pointers are skipped silently.
	while (e.hasMoreElements()) {
	    String[] anchorsDesc = (String[])e.nextElement();
	    try {
                String pointer = anchorsDesc[0];
                String location;

		if (base != null) {
                    location = new URL(new URL(base), pointer).toString();
                    pureURLList.setBase(base);
                }
                else {
                    location = pointer;
                }

		pureURLList.addURL(location, anchorsDesc[1]);
	    }
	    catch (MalformedURLException ee) {
	    }
	    catch(IOException ee) {
		ee.printStackTrace();
	    }
	}
    }


    public boolean wasDownload() {
	return downloadFlag;
    }


    /**
     * Keeps an ordered list of entries plus a hash of their URLs for quick lookup; adding one URL
     * twice gives two entries but only one key.
     */
    private class PureURLList {
	private Vector urlListVector = new Vector();
	private Hashtable urlHashtable = new Hashtable();
	private String base;

        PureURLList() {
	}

        /**
         *  URLリストに新しいURLを加える
         *
         *@param  urlString  URL
         *@param  title      URLのタイトル
         */
        public void addURL(String urlString, String title) {
	    URLElement urlElement = new URLElement(urlString, title);

	    urlListVector.addElement(urlElement);
	    urlHashtable.put(urlString, "");
	}


        /**
         *  与えられたURLがこのリストに含まれるか調べる
         *
         */
        public boolean existURL(String url) {
	    if (urlHashtable.get(url) == null) {
		return false;
	    }

	    return true;
	}


        /**
         * Creates new jobs on each call, each from a "GET url HTTP/1.0" request line. Entries that
         * fail to parse, or whose protocol is neither http nor ftp, are skipped. Every job gets
         * the fixed User-Agent, a Host header taken from its own URL and no-cache, plus the list
         * base as Referer when one is set.
         */
        public Vector getAutoDownloadVector() {
	    Vector autoDownloadVector = new Vector();



	    Enumeration e = urlListVector.elements();
	    while (e.hasMoreElements()) {
		URLElement urlElement = (URLElement)e.nextElement();
		try {
		    Request downRequest = new Request(prop, new StringBuffer("GET ").append(urlElement.urlString).append(" HTTP/1.0").toString());

		    String protocol = downRequest.getProtocol();
		    if (!protocol.equals("http") && !protocol.equals("ftp")) {
			continue;
		    }

                    downRequest.setUserAgent(new StringBuffer("ppsd/").append(PersonalProxyServerDaemon.version).append(" (").append("http://www.ppsd-home.example/software/ppsd/index.html").append(")").toString());

		    downRequest.setHost(downRequest.getHostName());
		    downRequest.setNoCache();
                    if (base != null) {
                        downRequest.setReferer(base);
                    }
		    AutoDownload autoDownload = new AutoDownload(prop, downRequest, urlElement.title);
		    // Each job keeps a reference back to the enclosing URLList.
		    autoDownload.setParentURLList(URLList.this);
		    autoDownloadVector.addElement(autoDownload);
		}
		catch (IOException e2) {
		}
	    }

	    return autoDownloadVector;
	}


        public String getBase() {
	    return base;
	}


        public void setBase(String base) {
	    this.base = base;
	}


        private class URLElement {
	    String urlString;
	    String title;

	    URLElement(String urlString, String title) {
		this.urlString = urlString;
		this.title     = title;
	    }
	}
    }
}
