package jp.gr.java_conf.kbttshy.ppsd;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

import jp.gr.java_conf.kbttshy.net.ExtendURL;

/**
 * リクエストのヘッダ情報を示すクラス<br>
 * <br>
 * @see Request
 */
public
class RequestHeader extends Header {

	/**
	 * 親設定ファイル
	 */
	private Properties prop;

	/**
	 * RequestLine情報
	 */
	private RequestLine requestLine;

	/**
	 * クライアントのエラー状態を示す。
	 */
	private int clientErrorCode;

	/**
	 * クライアントのエラーを限定的に記述
	 */
	private String clientErrorMessage;

	/**
	 * RequestLineから入手出来る情報
	 */
	private
	class RequestLine {
		/**
		 * RequestLine <b>method</b> <i>request-URI</i> <i>HTTP-Version</i><br>
		 * のmethond
		 */
		String method;

		/**
		 * RequestLine method <b>request-URI</b> <i>HTTP-Version</i><br>
		 * のrequest-URIから、Action部分、オフライン優先コネクト文字列、#以降を除いたURL
		 */
		String url;

		/**
		 * RequestLine method <b>request-URI</b> <i>HTTP-Version</i><br>
		 * のrequest-URIそのもの
		 */
		String originalURL;

		/**
		 * RequestLinerMessageから得られたhttpプロトコルのバージョン
		 */
		String version;

		/**
		 * url の内のHost名
		 */
		String hostName;

		/**
		 * url の内のプロトコル
		 */
		String protocol;

		/**
		 * url の内のIP port
		 */
		int portNo;

		/**
		 * url の内のファイルパス(クエリまで含む)
		 */
		String filePath;

		/**
		 * HTMLファイル内のActionリクエストProperty
		 */
		Properties actionProp;

		/**
		 * オフライン優先コネクトの判定結果
		 */
		boolean offLinePriorityConnect;

		/**
		 * RequestLine method <b>request-URI</b> <i>HTTP-Version</i><br>
		 * のoriginalHost
		 */
		private String originalHostName;

		/**
		 * Property
		 */
		private Properties prop;

		/**
		 * コンストラクタ
		 * @param prop 親設定ファイル
		 * @param requestLine 1行目の情報
		 * @exception MalformedURLException
		 */
		RequestLine(Properties prop, String requestLine) throws MalformedURLException {
			this.prop = prop;

			StringTokenizer tk = new StringTokenizer(requestLine, " ");

			// Tokens are split on spaces. A missing method or version stays null. A missing URL
			// becomes "", which analyzeURL rejects with MalformedURLException.
			if (tk.hasMoreTokens()) {
				method = tk.nextToken();
			}

			if (tk.hasMoreTokens()) {
				originalURL = tk.nextToken();
			} else {
				originalURL = "";
			}

			if (tk.hasMoreTokens()) {
				version = tk.nextToken();
			}

			//----- URLに対する仕事 パターン1：HTMLActionString	 -----
			url = originalURL;

			int i = originalURL.lastIndexOf('?');
			if (i > 0) {
				String tmp = originalURL.substring(0, i);
				if (tmp.endsWith(prop.getProperty("htmlActionString"))) {
					actionProp = ExtendURL.analyzeParamater(url.substring(i + 1));
					url = tmp.substring(0, tmp.length() - prop.getProperty("htmlActionString").length());
				}
			}

			//----- URLに対する仕事 パターン2：OfflinePriorityConnectString	 -----
			if (url.endsWith(prop.getProperty("offLinePriorityConnectString"))) {
				offLinePriorityConnect = true;
				url = url.substring(0, url.length() - prop.getProperty("offLinePriorityConnectString").length());
			}

			//----- URLへの仕事 パターン3：#以降の切捨て	 -----
			int index = url.indexOf('#');
			// The fragment is cut last, after both markers.
			if (index != -1) {
				url = url.substring(0, index);
			}

		}

		/**
		 * urlの解析(ex. http://localhost:8080/index.html)
		 * @throws MalformedURLException
		 */
		public
		void analyzeURL() throws MalformedURLException {
			//----- URL解析 -----
			URL u = new URL(url);

			originalHostName = u.getHost();
			// Lowercased for comparison; the original case is kept in originalHostName.
			hostName = u.getHost().toLowerCase();

			portNo = u.getPort();
			// URL reports -1 when no port is given. 80 is used whatever the protocol, ftp
			// included.
			if (portNo == -1) {
				portNo = PersonalProxyServerDaemon.defaultHTTPPortNo;
			}

			// Includes the query part, unlike getPureFilePath.
			filePath = u.getFile();

			protocol = u.getProtocol();
		}

		/**
		 * GETメソッド用リクエストフォーマット
		 * @return method SP request-URI SP HTTP-Version CRLF<br>
		 * GET url Version
		 */
		public
		String toString() {
			// Rebuilt from the cleaned url, so markers and fragment are not sent on. A missing
			// method or version prints as "null".
			return method + " " + url + " " + version;
		}
	}

	/**
	 * @param prop 親設定ファイル
	 * @param in ヘッダ情報
	 */
	public
	RequestHeader(Properties prop, InputStream in) {
		super(in);
		this.prop = prop;

		try {
			//----- firstLine 取得	 -----
			if (getFirstLine().equals("")) {
				// requestLine stays null here, so its getters cannot be used. Request checks for
				// the empty line and stops the session.
				return;
			}

			//----- URL解析 method,URL,Version	 -----
			setRequestLine(getFirstLine());

			//----- http ,ftp以外のURL入力時は、エラー -----
			String protocol = requestLine.protocol;
			// Other protocols are only flagged as 400 rather than thrown. Callers must check
			// isError.
			if (!protocol.equals("http") && !protocol.equals("ftp")) {
				clientErrorCode = 400;
				clientErrorMessage = protocol + " protocol is not supported. Only HTTP.";
			}
		}
		//----- リクエストフィールドフォーマット時間違い	 -----
		catch (MalformedURLException e) {
			// If analyzeURL threw, requestLine is already replaced, but host, port, path and
			// protocol keep their defaults.
			clientErrorCode = 400;
			clientErrorMessage = "RequestLine = '" + getFirstLine() + "'" + " is invalid";
		}
	}

	/**
	 * 
	 * @param prop 親設定ファイル
	 * @param firstLine 1行目の情報
	 * @exception MalformedURLException
	 */
	public
	RequestHeader(Properties prop, String firstLine) throws MalformedURLException {
		// Unlike the stream constructor, this one lets MalformedURLException escape and does no
		// protocol check.
		this.prop = prop;

		//----- URL解析 method,URL,Version	 -----
		setRequestLine(firstLine);
	}

	/**
	 * RequestLineの変更
	 * @param firstLine 1行目の情報
	 * @exception MalformedURLException
	 * @see new RequestLine(prop, firstLine)
	 */
	public
	void setRequestLine(String firstLine) throws MalformedURLException {
		requestLine = new RequestLine(prop, firstLine);
		requestLine.analyzeURL();
		// The stored first line is replaced by the normalized form without markers or fragment.
		setFirstLine(requestLine.toString());
	}

	/** 
	 * エラー有無 
	 * @return エラー情報
	 */
	public
	boolean isError() {
		// 0 means no error; only 400 is set here.
		if (clientErrorCode == 0) {
			return false;
		}
		return true;
	}

	/**
	 * URL末尾にオフライン優先コネクト文字列が付いていたか
	 * @return
	 */
	public
	boolean isOffLinePriorityConnect() {
		return requestLine.offLinePriorityConnect;
	}

	/**
	 * POST,GETのx=1&y=2など、ActionパータンのProperty
	 */
	public
	Properties getActionProp() {
		return requestLine.actionProp;
	}

	/**
	 * ＨＴＴＰエラーコード
	 * @return
	 */
	public
	int getErrorCode() {
		return clientErrorCode;
	}

	/**
	 * 追加するクライアントのエラーメッセージ
	 * @return
	 */
	public
	String getErrorMessage() {
		return clientErrorMessage;
	}

	/**
	 * POST,GETのx=1&y=2など、Actionパータンのフィルを省いたURL
	 * @return request-URIに含まれるURL
	 */
	public
	String getURL() {
		return requestLine.url;
	}

	/**
	 * POST,GETのx=1&y=2など、ActionパータンのURL
	 * @return
	 */
	public
	String getOriginalURL() {
		return requestLine.originalURL;
	}

	/**
	 * メソッド名(たとえばGETやPOST)
	 * @return
	 */
	public
	String getMethod() {
		return requestLine.method;
	}

	/**
	 * Host名(ex.localhost)
	 * @return
	 */
	public
	String getHostName() {
		return requestLine.hostName;
	}

	/**
	 * Portを省略した場合は80を返す。
	 * @return
	 */
	public
	int getPortNo() {
		return requestLine.portNo;
	}

	/**
	 * hostName以下のドキュメントrootパス.
	 * ex. <ul>
	 * <li>index.html ex. /index.html</li>
	 * <li>/page.cgi?key=value ex. /page.cgi?key=value</li>
	 * </ul>
	 * @return
	 * @see getPureFilePath()
	 */
	public
	String getFilePath() {
		return requestLine.filePath;
	}

	/**
	 * hostName以下のドキュメントrootパスのクエリ以降を消したパス. 
	 * ex. <ul>
	 * <li>index.html ex. /index.html</li>
	 * <li>/page.cgi?key=value ex. /page.cgi(?key=value)</li>
	 * </ul>
	 * @return
	 * @see getFilePath()
	 */
	public
	String getPureFilePath() {
		// For example "/page.cgi?key=value" gives "/page.cgi".
		int i = getFilePath().indexOf('?');
		if (i < 0) {
			return getFilePath();
		}
		return getFilePath().substring(0, i);
	}

	/**
	 * http
	 * @return url prop
	 */
	public
	String getProtocol() {
		return requestLine.protocol;
	}

	/**
	 * HTTP/1.0
	 * @return
	 */
	public
	String getVersion() {
		return requestLine.version;
	}

}
