/*
 * Builds the access-history page for /cgi-bin/LogHistory from the shared history held by
 * PermanentObject. Entries are listed in reverse order of the history Vector, as links labelled
 * with each entry's title. getBodyInputStream renders the HTML, encodes it with the
 * htmlDisplayEncoding property and records its byte length, so getBodyLength is 0 until the body
 * has been built. getURLList returns the same entries, in the same order, as a URLList.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * PersonalProxyServerDaemon機能
 * 
 * /cgi-bin/LogHistoryにrequestがあった場合、アクセス履歴のHTMLを作成し返す。
 */
public class LogHistory extends LocalResponseOut {

    private Properties prop;
    private Request request;
    private ResponseHeader responseHeader;
    private long bodyLength;

    /**
     * コンストラクター
     * requestに対するresponseheaderの作成
     * 
     * @param prop プロパティ
     * @param request request
     */
    public LogHistory(Properties prop, Request request) {
        this.prop = prop;
        this.request = request;

        responseHeader = new ResponseHeader(200);
        setNoCache();
    }

    /**
     * ResponseHeaderを返す。
     * 
     * @return ResponseHeader
     */
    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }

    /**
     * ボディのInputStreamを返す。
     * 
     * @return InputStream
     * @throws IOException
     */
    public InputStream getBodyInputStream() throws IOException {
        // An optional targetFrame parameter adds an escaped TARGET attribute to every link;
        // targetFrame=main gives TARGET="main".
        String targetFrameString = "";
        Properties parametersProp = request.getPPSDParametersProperties();
        if (parametersProp != null) {
            String targetFrame = parametersProp.getProperty("targetFrame");
            if (targetFrame != null)
                targetFrameString = new StringBuffer(" TARGET=\"").append(URLList.escapeHTML(targetFrame)).append("\"").toString();
        }

        // HTML作成（新しい順）
        StringBuffer message = new StringBuffer();
        message.append("<HTML><HEAD><TITLE>LogHistory</TITLE></HEAD>\r\n");
        message.append("<BODY><H1>LogHistory</H1>\r\n");
        message.append("<UL>");
        Vector logHistory = PermanentObject.getUserAccessURL().getLogHistory();
        for (int i = 0; i < logHistory.size(); i++) {
            // Walks from the last element back: with 3 entries j runs 2, 1, 0, so the last-added
            // entry is listed first.
            int j = logHistory.size() - 1 - i;
            URLLogData tmp = (URLLogData) logHistory.elementAt(j);

            message.append("<LI><A HREF=\"");
            // The URL and the title are HTML-escaped so that quotes or angle brackets in them do
            // not break the markup.
            message.append(new StringBuffer(URLList.escapeHTML(tmp.getURL())).append("\"").append(targetFrameString).toString());
            message.append(new StringBuffer(">").append(URLList.escapeHTML(tmp.getTitle())).append("</A><BR>\r\n").toString());
        }
        message.append("</BODY></HTML>\r\n");

        // getBytes(String) throws UnsupportedEncodingException, an IOException, if
        // htmlDisplayEncoding names an unknown charset. The length is the encoded byte count, not
        // the character count.
        byte[] byteMessage = new String(message).getBytes(prop.getProperty("htmlDisplayEncoding"));
        bodyLength = byteMessage.length;
        return new ByteArrayInputStream(byteMessage);
    }

    /**
     * 有効であるか否か。
     * 常にtrue。
     * 
     * @return boolean
     */
    public boolean isValid() {
        return true;
    }

    /**
     * 何もしない。
     */
    public void close() {
    }

    /**
     * ボディの長さを返す。
     * 
     * @return long ボディの長さ
     */
    public long getBodyLength() {
        return bodyLength;
    }

    /**
     * アクセス履歴を新しい順にURLListとして返す。
     * @return URLList
     */
    public URLList getURLList() {
        URLList urlList = new URLList(prop, "LogHistory");

        Vector logHistory = PermanentObject.getUserAccessURL().getLogHistory();
        for (int i = 0; i < logHistory.size(); i++) {
            int j = logHistory.size() - 1 - i;
            // This is the same reverse walk as the page, so the list order matches the links
            // shown.
            URLLogData tmp = (URLLogData) logHistory.elementAt(j);
            urlList.addURL(tmp.getURL(), tmp.getTitle());
        }
        return urlList;
    }

}
