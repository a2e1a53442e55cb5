/*
 * Starts the proxy. main first fills one Properties object, key by key, from a user configuration
 * file and from built-in defaults. It then builds and starts PermanentObject and opens one or two
 * listening Server threads. Each accepted socket is handed to a new HTTPProxyServerService thread.
 * The order matters: the properties must be complete before PermanentObject reads keys such as
 * logHistorySize and downloadThreadNumber, and before the listeners read portNo and
 * noUserSessionPortNo.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.File;
import java.net.Socket;
import java.util.Properties;
import java.util.StringTokenizer;

import jp.gr.java_conf.kbttshy.environment.ConfigurationFileEnvironment;
import jp.gr.java_conf.kbttshy.environment.NormalEnvironment;
import jp.gr.java_conf.kbttshy.net.Server;

/**
 * Personal Proxy Server daemon<br>
 * <br>
 * 【定数】
 * <br>
 * version -- バージョン<br>
 */
public
class PersonalProxyServerDaemon implements ConstantPPSD {

	/**
	 * プログラム名
	 */
	final static String progName = "ppsd";

	/**
	 * 本名
	 */
	final static String longProgName = "PersonalProxyServerDaemon";

	/**
	 * 配布ページ
	 */
	final static String indexPage = "http://www.author.example/software/ppsd/index.html";

	/**
	 * 作者のメールアドレス
	 */
	final static String autherAddress = "author@author.example";

	/**
	 * デフォルトのHTTPのポート番号
	 */
	final static int defaultHTTPPortNo = 80;

	/**
	 *  バージョン
	 */
	static String version = "0.2.78";

	/**
	 * 設定ファイル
	 */
	static Properties prop;

	/**
	 * 終了処理
	 */
	public static
	void end(){
		// Ends the whole JVM with status 0, which also stops the listener and download threads.
		System.exit(0);
	}

	/**
	 * 設定ファイルの作成
	 * @param prop メイン設定ファイル
	 * @return 作成した設定ファイル
	 * @see ConfigurationFileEnvironment
	 */
	private static
	Properties initialConfProperties(Properties prop) {
		// The ConfigurationFileEnvironment is given the main Properties before it looks up the
		// user's file.
		ConfigurationFileEnvironment confFile = new ConfigurationFileEnvironment("confFile");
		confFile.setValue(prop);

		//----- 優先設定1(~/.ppsd/ppsd.conf)	 -----
		String homeDir = System.getProperty("user.home");
		String path = homeDir + File.separator + ".ppsd";
		String fileName = "ppsd.conf";
		// The first location that yields non-null Properties wins, so ~/.ppsd is tried before
		// ~/ppsd.
		Properties confProp = confFile.getProperties(path,fileName);
		if(confProp != null)return confProp;
		
		//----- 優先設定2(~/ppsd/ppsd.conf)	 -----
		homeDir = System.getProperty("user.home");
		path = homeDir + File.separator + "ppsd";
		fileName = "ppsd.conf";
		confProp = confFile.getProperties(path,fileName);
		if(confProp != null)return confProp;
		
		// When neither file is found, an empty set is returned, so every key below falls back to
		// the default passed for it.
		confProp = new Properties();
		return confProp;
	}

	/**
	 * 環境設定情報
	 * @param prop メイン設定ファイル
	 */
	private static
	void initialProperties(Properties prop) {

		//----- 内部設定ファイルの作成	 -----
		Properties confProp = initialConfProperties(prop);

		//----- configurationDir 設定	 -----
		String confDir = confProp.getProperty("configurationDir");
		// confDir is used only to place the log, reserve list and reserve directory paths. It
		// falls back to the working directory when not configured.
		if (confDir == null) {
			confDir = System.getProperty("user.dir");
		}

		//----- addressCheckMode 設定	 -----
		setProperties(prop, confProp, "addressCheckMode", "true");

		//----- allPowerAddress 設定	 -----
		setProperties(prop, confProp, "allPowerAddress", "127.0.0.1");

		//----- alternativeProxy 設定	 -----
		setProperties(prop, confProp, "alternativeProxy", "");

		//----- autoDownload 設定	 -----
		setProperties(prop, confProp, "autoDownload", "false");

		//----- autoDownloadTime 設定	 -----
		setProperties(prop, confProp, "autoDownloadTime", "+0:00");

		//----- backupMode 設定	 -----
		setProperties(prop, confProp, "backupMode", "false");

		//----- bookmarkFile 設定	 -----
		setProperties(prop, confProp, "bookmarkFile", "");

		//----- cacheSaveMode 設定	 -----
		setProperties(prop, confProp, "cacheSaveMode", "true");

		//----- cumulativeLogFile 設定	 -----
		String cumulativeLogFileName = confProp.getProperty("cumulativeLogFile");
		// Path keys are handled like this. When absent, the default is confDir plus a fixed name.
		// An absolute value is passed as given. A relative value is placed under confDir: with
		// confDir "/home/u" and "logs/cum.log", the default passed is "/home/u/logs/cum.log" on a
		// system using "/".
		if (cumulativeLogFileName == null) {
			// Default値の作成
			setProperties(prop, confProp, "cumulativeLogFile", confDir + "/cumppsd.log");
		} else {
			// confProp からcumulativeLogFileNameを取得
			File file = new File(cumulativeLogFileName);
			if (file.isAbsolute()) {
				// 絶対パスを指定していれば、そのまま利用します。
				setProperties(prop, confProp, "cumulativeLogFile", cumulativeLogFileName);
			} else {
				// 相対パスを指定していれば、confDirから相対パスとして利用します。
				setProperties(prop, confProp, "cumulativeLogFile", confDir + File.separator + cumulativeLogFileName);
			}
		}

		//----- cumulativeLogFileWrite 設定	 -----
		setProperties(prop, confProp, "cumulativeLogFileWrite", "false");

		//----- dataDir 設定	 -----
		setProperties(prop, confProp, "dataDir", "data");

		//----- directorySizeComputeMode 設定	 -----
		setProperties(prop, confProp, "directorySizeComputeMode", "false");

		//----- directorySortMode 設定	 -----
		setProperties(prop, confProp, "directorySortMode", "true");

		//----- downloadThreadNumber 設定	 -----
		setProperties(prop, confProp, "downloadThreadNumber", "3");
		
		//----- documentRoot 設定	 -----
		setProperties(prop, confProp, "documentRoot","public_html");

		//----- emailAddress 設定	 -----
		setProperties(prop, confProp, "emailAddress", "");

		//----- htmlActionString 設定	 -----
		setProperties(prop, confProp, "htmlActionString", "HTMLACTION");

		//----- htmlDisplayEncoding 設定	 -----
		setProperties(prop, confProp, "htmlDisplayEncoding", "JIS");

		//----- htmlInputEncoding 設定	 -----
		setProperties(prop, confProp, "htmlInputEncoding", "JISAutoDetect");

		//----- logFile 設定	 -----
		String logFileName = confProp.getProperty("logFile");
		// Same absolute, relative and absent handling as cumulativeLogFile, with "ppsd.log" as the
		// default name.
		if (logFileName == null) {
			setProperties(prop, confProp, "logFile", confDir + "/ppsd.log");
		} else {
			File file = new File(logFileName);
			if (file.isAbsolute()) {
				setProperties(prop, confProp, "logFile", logFileName);
			} else {
				setProperties(prop, confProp, "logFile", confDir + File.separator + logFileName);
			}
		}

		//----- logHistorySize 設定	 -----
		setProperties(prop, confProp, "logHistorySize", "256");

		//----- noUserSessionPortNo 設定	 -----
		setProperties(prop, confProp, "noUserSessionPortNo", "0");

		//----- offLinePriorityConnectString 設定	 -----
		setProperties(prop, confProp, "offLinePriorityConnectString", "OFFLINEPRIORITYCONNECT");

		//----- offLineMode 設定	 -----
		setProperties(prop, confProp, "offLineMode", "false");

		//----- portNo 設定	 -----
		setProperties(prop, confProp, "portNo", "8080");
		
		//----- proxyHost 設定	 -----
		setProperties(prop,confProp,"proxyHost","localhost");

		//----- proxyPort 設定	 -----
		setProperties(prop,confProp,"proxyPort","8080");

		//----- proxySet 設定	 -----
		setProperties(prop, confProp, "proxySet", "false");
		
		//----- reserveListFile 設定	 -----
		String reserveListFileName = confProp.getProperty("reserveListFile");
		// Same path handling, with "reserve.list" as the default name.
		if (reserveListFileName == null) {
			// Default値の作成
			setProperties(prop, confProp, "reserveListFile", confDir + "/reserve.list");
		} else {
			// confProp からreserveListFileNameを取得
			File file = new File(reserveListFileName);
			if (file.isAbsolute()) {
				// 絶対パスを指定していれば、そのまま利用します。
				setProperties(prop, confProp, "reserveListFile", reserveListFileName);
			} else {
				// 相対パスを指定していれば、confDirから相対パスとして利用します。
				setProperties(prop, confProp, "reserveListFile", confDir + File.separator + reserveListFileName);
			}
		}
		
		//----- reserveListDirectory 設定	 -----
		String reserveListDirectoryName = confProp.getProperty("reserveListDirectory");
		// Same path handling, with the "reservelist" directory as the default.
		if (reserveListDirectoryName == null) {
			// Default値の作成
			setProperties(prop, confProp, "reserveListDirectory", confDir + "/reservelist");
		} else {
			// confProp からreserveListDirectoryNameを取得
			File directory = new File(reserveListDirectoryName);
			if (directory.isAbsolute()) {
				// 絶対パスを指定していれば、そのまま利用します。
				setProperties(prop, confProp, "reserveListDirectory", reserveListDirectoryName);
			} else {
				// 相対パスを指定していれば、confDirから相対パスとして利用します。
				setProperties(prop, confProp, "reserveListDirectory", confDir + File.separator + reserveListDirectoryName);
			}
		}
		
		//----- separatePortNo 設定	 -----
		setProperties(prop, confProp, "separatePortNo", ":");
		
		//----- serverAddress 設定	 -----
		setProperties(prop, confProp, "serverAddress", "ppsd.author.example");

		//----- tmpBufferMemoryMode設定	 -----
		setProperties(prop, confProp, "tmpBufferMemoryMode", "false");

		//----- tmpDir設定	 -----
		// データディレクトリの1番目/tmp/
		String dataDir = "";
		// Reads the already resolved dataDir, which is why this comes after its setProperties
		// call. Only the first entry of a path-separator list is used, so "data" gives "data/tmp".
		StringTokenizer st = new StringTokenizer(prop.getProperty("dataDir"), File.pathSeparator);
		// If dataDir has no tokens, dataDir stays "" and the tmpDir default becomes a bare
		// separator plus "tmp".
		if (st.hasMoreTokens()) {
			dataDir = st.nextToken();
		}
		setProperties(prop, confProp, "tmpDir", dataDir + File.separator + "tmp");
		String tmpDirectory = prop.getProperty("tmpDir");
		File tmpDir = new File(tmpDirectory);
		// Creates the tmp directory and any missing parents at startup. The result of mkdirs is
		// not checked.
		if (!tmpDir.exists())tmpDir.mkdirs();
	}

	/**
	 * PPSDの起動
	 * @param args プログラムの起動オプション
	 */
	public static
	void main(String[] args) {
		prop = new Properties();

		// Must finish before PermanentObject is built, because that constructor reads these keys.
		initialProperties(prop);

		// -------------- 各種変数の設定 --------------
		PermanentObject per = new PermanentObject(prop);
		// PermanentObject's constructor has already started the download threads. start() here
		// begins its one-time startup work, which runs alongside the listeners.
		per.start();

		try {
			// A portNo that does not parse as an int is caught below and ends the process with
			// status 1.
			int portNo = Integer.parseInt(prop.getProperty("portNo"));
			// ------- HTTPセッション部分の実装 ------------
			Thread httpProxyServer = new Server(portNo) {
				protected
				void service(Socket socket) {
					// Connections on the main port are served with the user-session flag set to
					// true.
					new HTTPProxyServerService(socket,true).start();
				}
			};
			httpProxyServer.start();

			int noUserSessionPortNo = Integer.parseInt(prop.getProperty("noUserSessionPortNo"));
			// The second listener opens only for a nonzero port. The default "0" leaves it off,
			// and its sockets get the flag set to false.
			if (noUserSessionPortNo != 0) {
				Thread httpNotUserSessionProxyServer = new Server(noUserSessionPortNo) {
					protected
					void service(Socket socket) {
						new HTTPProxyServerService(socket,false).start();
					}
				};
				httpNotUserSessionProxyServer.start();
			}

			// ------- HTTPセッション部分の実装 ------------ ここまで
			
		} catch (Exception e) {
			// Any failure while setting up the listeners prints the exception and exits with
			// status 1, stopping every thread already started.
			System.err.println(e);
			System.exit(1);
		}
	}

	/**
	 * 指定されたキーの値をメイン設定ファイルに設定する
	 * @param prop 設定ファイル
	 * @param confProp 内部設定ファイル
	 * @param name キー
	 * @param defaultValue デフォルト値
	 * @see NormalEnvironment
	 */
	private static
	void setProperties(Properties prop, Properties confProp, String name, String defaultValue) {
		// A new NormalEnvironment is made per key, named after that key, to write the resolved
		// value into prop.
		NormalEnvironment normalEnvironment = new NormalEnvironment(name);
		normalEnvironment.setValueProperties(prop, confProp,defaultValue);
	}

}
