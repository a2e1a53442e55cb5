/*
 * Keeps a bounded history of requests ordered by recency, and it starts with one preset entry.
 * Every removal is followed by an add, so the history is never empty and the getters of the newest
 * entry always have something to read.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.util.Vector;

/**
 * ユーザがアクセスしたURLの履歴を保持するクラス
 *
 */
public class UserAccessURL {
    private int size;
    private Vector logHistory = new Vector();


    /**
     *
     * @param size ログの履歴サイズ
     */
    public UserAccessURL(int size) {
	this.size = size;

	URLLogData lastURLLogData = new URLLogData("GET", "http://www.ppsd-home.example/software/ppsd/index.html", "HTTP/1.0", null);

	logHistory.addElement(lastURLLogData);	    
    }

    public void put(Request request, Response response) {
        URLLogData urlLogData = new URLLogData(request, response);

	moveCurrentURL(urlLogData);
    }


    /**
     * 指定されたログを履歴の最新位置に移動します。
     *
     * @param urlLogData 最新位置に置くログ
     * @return 常にtrue
     */
    public boolean moveCurrentURL(URLLogData urlLogData) {
	// An equal entry is moved rather than duplicated, so the size stays the same. With size 3 and
	// [A,B,C], moving B gives [A,C,B], while adding a new D drops A and gives [B,C,D].
	int i = logHistory.indexOf(urlLogData);
	if (i != -1) {
	    logHistory.removeElementAt(i);
	}
	else {
	    if (logHistory.size() >= size) {
		logHistory.removeElementAt(0);
	    }
	}

	logHistory.addElement(urlLogData);
	return true;
    }

    public String getLastRequestLine() {
	URLLogData urlLogData = getLastURLLogData();

	return new StringBuffer(String.valueOf(urlLogData.getMethod())).append(" ").append(urlLogData.getURL()).append(" ").append(urlLogData.getVersion()).toString();
    }

    public String getLastURL() {
	URLLogData urlLogData = getLastURLLogData();

        return urlLogData.getURL();
    }

    public String getLastURLParent() {
	URLLogData urlLogData = getLastURLLogData();

        return urlLogData.getURLParent();
    }

    public byte[] getLastBody() {
	URLLogData urlLogData = getLastURLLogData();

        return urlLogData.getBodyBuffer();
    }

    private URLLogData getLastURLLogData() {
	return (URLLogData)logHistory.lastElement();
    }

    /**
     * Returns the live vector itself, so changes made by the caller affect this history.
     */
    public Vector getLogHistory() {
	return logHistory;
    }
}
