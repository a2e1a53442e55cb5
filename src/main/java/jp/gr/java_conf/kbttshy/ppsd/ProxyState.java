/*
 * Holds the current parent proxy: whether one is used, its host and port, and a list of
 * alternatives. The list is built from configuration with the configured proxy moved to the front.
 * selectAlternativeProxy changes the active host and port, or turns the proxy off, at run time.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 親プロキシの状態
 */
public
class ProxyState {
  /**
	 * プロキシを利用するか否か
	 */
  private boolean proxySet;
  /**
	 * 親プロキシ名
	 */
  private String hostName;
  /**
	 * 親プロキシポート
	 */
  private int portNo;
  /**
	 * 代替親プロキシ
	 */
  private Vector alternativeProxy;

	/**
	 * 親プロキシの状態<br>
	 * @param prop
	 */
	public
	ProxyState(Properties prop) {
		alternativeProxy = new Vector();

		//----- proxySet 設定 -----
    if (prop.getProperty("proxySet").equals("false")) {
      // Only the exact string "false" turns the proxy off; any other value, including "no", turns
      // it on.
      proxySet = false;
		} else {
      proxySet = true;
		}

    hostName = prop.getProperty("proxyHost");
    portNo = Integer.parseInt(prop.getProperty("proxyPort"));

		// Alternatives are comma-separated "host:port" strings. An empty value yields an empty
		// list.
		StringTokenizer st = new StringTokenizer(prop.getProperty("alternativeProxy"), ",");

		while (st.hasMoreTokens() == true) {
      String proxy = st.nextToken();

      alternativeProxy.addElement(proxy);
    }

		//---- proxyHost及びportNoを代替proxyの先頭に移す ----
    String hostPort = hostName + ":" + Integer.toString(portNo);

    // Removes the first matching entry and puts the primary proxy first. With proxyHost "p",
    // proxyPort 8080 and alternativeProxy "a:1,p:8080", the list becomes [p:8080, a:1].
    alternativeProxy.removeElement(hostPort);
    alternativeProxy.insertElementAt(hostPort, 0);
  }


	/**
	 * 代替親プロキシに変更する<br>
	 * 空文字列の場合はプロキシを利用しない
	 * @param proxy 代替親プロキシ(host:port、ポート省略時は8080)
	 * @return 成否
	 */
  public
  boolean selectAlternativeProxy(String proxy) {
    // An empty string turns the proxy off and reports false. Any other string turns it on and
    // reports true.
    if (proxy.equals("")) {
      proxySet = false;

      return false;
		}
    proxySet = true;

    // "h:3128" gives host "h" and port 3128. Without a colon, the whole string is the host and the
    // port is 8080.
    int i = proxy.indexOf(":");

		if (i != -1) {
      hostName = proxy.substring(0, i);
      portNo = Integer.parseInt(proxy.substring(i + 1));
		}
		else {
      hostName = proxy;
      portNo = 8080;
    }

    return true;
  }


	/**
	 * プロキシを利用するか否か
	 * @return プロキシを利用する場合ture
	 */
	public
	boolean isProxy(){
		return proxySet;
	}

	/**
	 * 親ホスト名を取得
	 * @return ホスト名
	 */
	public
	String getHostName(){
		return hostName;
	}

	/**
	 * 親ホストポート
	 * @return ポート番号
	 */
	public
	int getPortNo(){
		return portNo;
	}

	/**
	 * 代替親プロキシ
	 * @return hostName,portNoの順
	 */
	public
	Enumeration getAlternativeProxy(){
		return alternativeProxy.elements();
	}

}
