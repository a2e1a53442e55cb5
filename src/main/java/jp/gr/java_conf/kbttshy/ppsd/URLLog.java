/*
 * Writes one record per request and response pair to the file named by the logFile property. It
 * can also dump the accumulated table to the file named by cumulativeLogFile. Both LogFile objects
 * share the cumulativeLog table, which is cleared after each dump.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

/**
 *URLログファイルを操作するクラスです。<br>
 */
public class URLLog {
    private Properties prop;

    private Hashtable cumulativeLog = new Hashtable();

    private LogFile logFile;

    /**
     *
     *@param prop プロパティ
     */
    URLLog(Properties prop) {
	this.prop = prop;

	try {
	    File file = new File(prop.getProperty("logFile"));
	    logFile = new LogFile(file, cumulativeLog);
	}
	catch (IOException e) {
	    e.printStackTrace();
	}
    }


    public void writeCumulativeLogFile() {
	// Any value other than exactly "false" enables the dump.
	if (prop.getProperty("cumulativeLogFileWrite").equals("false")) {
	    return;
	}

	try {
	    File file = new File(prop.getProperty("cumulativeLogFile"));
	    LogFile cumulativeLogFile = new LogFile(file, cumulativeLog);
	    cumulativeLogFile.writeAll();

	}
	catch (IOException e) {
	}
	// The table is cleared even when writing failed.
	cumulativeLog.clear();
    }


    /**
     *  URLログファイルに書き込みます。
     *
     * @param request クライアントからのリクエストのオブジェクト
     * @param response サーバーからのレスポンスのオブジェクト
     */
    public void write(Request request, Response response) {
	logFile.write(new URLLogData(request, response));
    }
}
