/*
 * Builds the objects the whole program shares and keeps them in static fields: the URL log,
 * bookmarks, parent proxy state, URL lists, message queue, access records and the pool of URLDown
 * download threads. Most of these fields are set only by the constructor, so their getters return
 * null until a PermanentObject exists. Building a second one replaces them. The constructor starts
 * the download threads. The thread's own run does a single pass of startup work and then ends:
 * bookmark setup, writing the cumulative log, and an optional delayed automatic download.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.util.MessageQueue;

/**
 * アプリケーション内で永遠に1つだけの変数達を纏めたスレッド
 */
public
class PermanentObject extends Thread {
	/**
	 * 設定ファイル
	 */
	private Properties prop;

	/**
	 * Set in the constructor and read through the static getters below.
	 */
	private static URLLog urlLog;
	private static BookmarkData bookmarkData;
	private static ProxyState proxyState;
	private static AllURLList allURLList;
	/**
	 * Created when the class loads, so these two are available even before any PermanentObject is
	 * built.
	 */
	private static MessageQueue messageQueue = new MessageQueue();
	private static AccessURL accessURL = new AccessURL();
	private static UserAccessURL userAccessURL;

	/**
	 * ダウンロードスレッド(URLDown)の一覧
	 */
	private static Vector urlDownVector = new Vector();

	/**
	 * 永遠に1つだけの変数達を纏めたスレッド
	 * @param prop 設定ファイル
	 */
	public
	PermanentObject(Properties prop) {
		this.prop = prop;

		urlLog = new URLLog(prop);
		bookmarkData = new BookmarkData(prop);
		proxyState = new ProxyState(prop);
		allURLList = new AllURLList(prop);
		// logHistorySize and downloadThreadNumber must parse as int, or the constructor throws
		// NumberFormatException.
		userAccessURL = new UserAccessURL(Integer.parseInt(prop.getProperty("logHistorySize")));

		int threadQueueNumber = Integer.parseInt(prop.getProperty("downloadThreadNumber"));
		// One URLDown per configured thread. With the daemon's default of "3" that makes three
		// threads, and zero or a negative number makes none.
		for (int i = 0; i < threadQueueNumber; i++) {
			urlDownVector.addElement(new URLDown(prop));
		}

		// Threads are started only after all of them are in the vector, so getURLDownElements sees
		// the full pool.
		for (Enumeration e = getURLDownElements(); e.hasMoreElements();) {
			((URLDown)e.nextElement()).start();
		}
	}

	public
	void run() {
		// Bookmark setup runs at normal priority. Priority is then lowered for the log write and
		// the download that follow.
		bookmarkData.set();

		setPriority(Thread.MIN_PRIORITY);
		urlLog.writeCumulativeLogFile();

		// ----------自動ダウンロード----------
		if (! prop.getProperty("autoDownload").equals("false")) {
			try {
				// An interrupt only ends the wait early, and the download still runs.
				sleep(getSleepTime());
			} catch (InterruptedException e) {
			}

			allURLList.getDefaultURLList().download();
		}
	}

	/**
	 * 自動ダウンロードまでの待ち時間を取得<br>
	 * "autoDownloadTime   = +7:00"の形式
	 * @return 待ち時間(ミリ秒)
	 */
	private
	long getSleepTime(){
		String time = prop.getProperty("autoDownloadTime");

		// Only a value starting with "+" is read, as a delay counted from this point. For "+7:00",
		// i=0 and j=2, so hour=7 and minute=0, giving (7*60+0)*60*1000 = 25200000 ms. Any other
		// form gives 0, which means the download starts at once.
		int i = time.indexOf("+");
		if (i == 0) {
			int j = time.indexOf(":");
			int hour = Integer.parseInt(time.substring(i + 1, j));
			int minute = Integer.parseInt(time.substring(j + 1));
			return ((hour * 60 + minute) * 60 * 1000);
		}

		return 0;
	}

	public static
	URLLog getURLLog() {
		return urlLog;
	}

	public static
	BookmarkData getBookmarkData() {
		return bookmarkData;
	}

	public static
	ProxyState getProxyState() {
		return proxyState;
	}

	public static
	AllURLList getAllURLList() {
		return allURLList;
	}

	public static
	URLList getDefaultURLList(){
		return allURLList.getDefaultURLList();
	}

	public static
	MessageQueue getMessageQueue() {
		return messageQueue;
	}

	public static
	AccessURL getAccessURL() {
		return accessURL;
	}

	public static
	UserAccessURL getUserAccessURL() {
		return userAccessURL;
	}

	public static
	Enumeration getURLDownElements() {
		return urlDownVector.elements();
	}
}
