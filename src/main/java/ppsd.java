/*
 * Starts the proxy daemon by passing all command-line arguments to PersonalProxyServerDaemon.main.
 */
import jp.gr.java_conf.kbttshy.ppsd.PersonalProxyServerDaemon;

/**
 * コマンドラインから起動するためのダミークラス
 */
public class ppsd {
	/** 公開メソッド */
	public static void main(String args[]) {
		PersonalProxyServerDaemon.main(args);
	}
}
