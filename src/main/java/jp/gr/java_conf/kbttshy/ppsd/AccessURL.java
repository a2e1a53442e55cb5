/*
 * Records logged requests as the string keys of URLLogData objects; the stored values are unused.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.util.Hashtable;

public class AccessURL {
	
	private Hashtable urlLogDataHashtable = new Hashtable();
	public AccessURL() {
	}

	public void put(Request request, Response response) {
		URLLogData urlLogData = new URLLogData(request, response);
		if ( ! urlLogDataHashtable.containsKey(urlLogData.toString()) ) {
			urlLogDataHashtable.put(urlLogData.toString(), "");
		}
	}

	/**
	 * True only when a URLLogData built from the request alone gives a string equal to one stored
	 * by put.
	 */
	public boolean exist(Request request) {
		URLLogData urlLogData = new URLLogData(request);
		if ( urlLogDataHashtable.containsKey(urlLogData.toString()) )
			return true;
		return false;
	}
}
