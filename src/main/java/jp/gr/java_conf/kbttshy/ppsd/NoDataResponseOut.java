/*
 * Builds the 502 page returned when a URL can be neither fetched nor taken from the cache, and
 * when LocalServerResponseOut finds no usable handler. The page shows the escaped URL and a form
 * that sends it to /cgi-bin/Forwarder.class on this server's serverAddress and portNo. The form
 * carries the URL as pointer, filter AddReserveList and a chosen reserveListFile. The body is
 * built on each getBodyInputStream call, which also sets the length. close only requests the log
 * write.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * PersonalProxyServerDaemon機能 転送データもキャッシュも無い場合の、エラーページを作成する。
 * 502を返す。
 */
public class NoDataResponseOut extends LocalResponseOut {

    private Request request;
    private Properties prop;
    // 返送データ
    private ResponseHeader responseHeader;
    private long bodyLength;

    /**
     * コンストラクター
     * requestから、返送データを作成。
     * 
     * @param prop プロパティ
     * @param request request
     */
    public NoDataResponseOut(Properties prop, Request request) {
        this.prop = prop;
        this.request = request;

        responseHeader = new ResponseHeader(502);
    }

    /**
     * getResponseHeaderを返す。
     * 
     * @return ResponseHeader ResponseHeaderクラス
     */
    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }

    /**
     * ボディのInputStreamを返す。
     * 
     * @return InputStream InputStreamクラス
     */
    public InputStream getBodyInputStream() {
        // NoData メッセージ
        StringBuffer message = new StringBuffer("");
        message.append("<HTML><HEAD><TITLE>502</TITLE></HEAD><BODY><BR>");
        message.append(new StringBuffer("<H1>").append(Integer.toString(502)).append(" Gateway Error</H1>").toString());
        message.append("ppsd can't access URL and ppsd don't have cache of URL.<BR>");
        message.append(new StringBuffer("URL = ").append(URLList.escapeHTML(request.getURL())).toString());

        // 予約リストへ追加するためのForwarderへのフォーム
        message.append("<FORM ACTION=\"http:/");
        message.append(new StringBuffer("/").append(prop.getProperty("serverAddress")).append(":").toString());
        message.append(new StringBuffer(String.valueOf(prop.getProperty("portNo"))).append("/cgi-bin/Forwarder.class\" METHOD=\"get\">\r\n").toString());
        message.append("<INPUT TYPE=\"hidden\" NAME=\"pointer\" VALUE=\"");
        // The requested URL travels in the hidden pointer field, escaped for use inside the
        // attribute.
        message.append(new StringBuffer(URLList.escapeHTML(request.getURL())).append("\">\r\n").toString());
        message.append("<INPUT TYPE=\"hidden\" NAME=\"filter\" VALUE=\"AddReserveList\">\r\n");

        // File型の場合、ブラウザー側でdefault値の取得は不可能
        message.append("Input reserveListFile if you would like to reserve this html.<BR>\r\n");
        message.append("<INPUT TYPE=\"file\" NAME=\"reserveListFile\" SIZE=80");
        message.append("><BR>\r\n");
        message.append("<INPUT TYPE=\"submit\" VALUE=\"OK\">\r\n");

        message.append(bodySignature());

        // Encoded with the platform default charset; the length is counted in encoded bytes.
        byte[] byteMessage = new String(message).getBytes();
        bodyLength = byteMessage.length;
        return new ByteArrayInputStream(byteMessage);
    }

    /**
     * このモードは常に有効
     * 
     * @return boolean 常にtrue
     */
    public boolean isValid() {
        return true;
    }

    /**
     * ログ書き出しを指示する。
     * @throws IOException
     */
    public void close() throws IOException {
        // The log write is requested even for this failed access, through the request's
        // Information.
        request.getInformation().setWriteLog();
    }

    /**
     * ボディLengthを返す。
     * @return long ボディの長さ
     */
    public long getBodyLength() {
        // 0 until getBodyInputStream has built the page.
        return bodyLength;
    }

    /**
     * URLリストを返す。
     * @return URLList （常にnull）
     */
    public URLList getURLList() {
        return null;
    }

}
