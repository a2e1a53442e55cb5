/*
 * Serves /cgi-bin/Mode, a form for viewing and changing the proxy's runtime switches. The mode
 * table drives both halves. The constructor writes each checkbox mode into the shared prop as
 * 'true' or 'false' and passes the alternativeProxy choice to the shared ProxyState.
 * getBodyInputStream renders one checkbox per switch, checked from prop, plus a select listing the
 * alternative proxies. Settings change only when the request carries parameters, and the form
 * submits back to /cgi-bin/Mode.class, so each submit applies the settings and then shows them.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * PersonalProxyServerDaemon機能 
 * LocalServerのモードを設定し、表示するクラスである。
 * 
 * /cgi-bin/Modeにrequestがあった場合、パラメータに従いモードを変更し、モード設定ページを返す。
 */
public class Mode extends LocalResponseOut {
    private Properties prop;
    private Request request;
    private ResponseHeader responseHeader;
    /**
     * Null when the request had no parameters; that skips the updates and leaves out the 'mode
     * changed!' note.
     */
    private Properties parametersProp;
    private long bodyLength;
    // mode name & mode type
    // checkbox : bool value
    // select : select item
    private final String[][] mode = { { "offLineMode", "checkbox" }, { "cacheSaveMode", "checkbox" },
            { "directorySizeComputeMode", "checkbox" }, { "backupMode", "checkbox" }, { "addressCheckMode", "checkbox" },
            { "tmpBufferMemoryMode", "checkbox" }, { "directorySortMode", "checkbox" }, { "alternativeProxy", "select" } };

    /**
     * Mode LocalServer
     * 
     * パラメータがあればモードを変更する。
     * 
     * @param prop 設定プロパティ
     * @param request リクエスト
     */
    public Mode(Properties prop, Request request) {
        this.prop = prop;
        this.request = request;

        responseHeader = new ResponseHeader(200);
        setNoCache(); // モード表示はキャッシュさせない
        parametersProp = request.getPPSDParametersProperties();
        // A plain visit without parameters only displays the current settings.
        if (parametersProp == null)
            return;

        // parametersの値を登録
        for (int i = 0; i < mode.length; i++) {
            if (mode[i][1].equals("checkbox")) {
                // Browsers leave unchecked boxes out of a submitted form, so a switch whose
                // parameter is absent or not exactly 'true' is stored as 'false'.
                if (parametersProp.getProperty(mode[i][0]) != null && parametersProp.getProperty(mode[i][0]).equals("true"))
                    prop.put(mode[i][0], "true");
                else
                    prop.put(mode[i][0], "false");
            }
            else if (mode[i][1].equals("select")) {
                if (mode[i][0].equals("alternativeProxy")) {
                    ProxyState proxyState = PermanentObject.getProxyState();
                    // The submitted value is passed as is: an empty string for the blank option,
                    // or null if the parameter is absent.
                    proxyState.selectAlternativeProxy(parametersProp.getProperty(mode[i][0]));
                }
            }
        }

    }

    /**
     * responseheaderを返す。
     * 
     * @return responseheader
     */
    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }

    /**
     * ボディのInputStreamを返す。
     * 
     * @return InputStream
     */
    public InputStream getBodyInputStream() {
        // Modeメッセージ
        StringBuffer message = new StringBuffer("");
        message.append("<HTML><HEAD>\r\n");
        message.append("<TITLE>PPSD mode control</TITLE>\r\n");
        message.append("</HEAD><BODY><BR>\r\n");
        message.append("<H1>PPSD mode control</H1>\r\n");
        message.append("<FORM NAME=\"mode\" ACTION=\"/cgi-bin/Mode.class\" METHOD=\"get\">\r\n");

        for (int i = 0; i < mode.length; i++) {
            // modeの値を表示
            if (mode[i][1].equals("checkbox")) {
                // A checked box submits VALUE=true, which is the value the constructor tests for.
                message.append(new StringBuffer("<INPUT TYPE=\"checkbox\" NAME=\"").append(mode[i][0]).append("\" VALUE=\"true\"").toString());
                if (prop.getProperty(mode[i][0]) != null && prop.getProperty(mode[i][0]).equals("true"))
                    message.append(" CHECKED");
                message.append(new StringBuffer("> ").append(mode[i][0]).append("?<br>\r\n").toString());
            }
            else if (mode[i][1].equals("select")) {
                if (mode[i][0].equals("alternativeProxy")) {
                    ProxyState proxyState = PermanentObject.getProxyState();
                    message.append(new StringBuffer("<SELECT NAME=\"").append(mode[i][0]).append("\" SIZE=1>\r\n").toString());
                    // The blank option is preselected when ProxyState.isProxy() is false.
                    if (proxyState.isProxy())
                        message.append("<OPTION></OPTION>\r\n");
                    else
                        message.append("<OPTION SELECTED></OPTION>\r\n");

                    // 代替プロキシの選択肢
                    Enumeration alternativeProxy = proxyState.getAlternativeProxy();
                    while (alternativeProxy.hasMoreElements()) {
                        String proxy = (String) alternativeProxy.nextElement();
                        // An entry is marked selected when it equals the current proxy written as
                        // host:port; for example, entry 'gw:8080' matches host gw and port 8080.
                        if (proxyState.isProxy()
                                && proxy.equals(new StringBuffer(String.valueOf(proxyState.getHostName())).append(":").append(
                                        Integer.toString(proxyState.getPortNo())).toString()))
                            message.append("<OPTION SELECTED>");
                        else
                            message.append("<OPTION>");
                        message.append(new StringBuffer(String.valueOf(proxy)).append("</OPTION>\r\n").toString());
                    }
                    message.append("</SELECT>\r\n");
                    message.append("proxyState?<br>\r\n");
                }
            }
        }
        message.append("<INPUT TYPE=\"submit\" VALUE=\"OK\">\r\n");
        message.append("<INPUT TYPE=\"reset\" VALUE=\"Reset\">\r\n");
        message.append("</form>\r\n");

        // Shown only after a submit that carried parameters.
        if (parametersProp != null)
            message.append("mode changed!");

        message.append(bodySignature());

        // Encoded with the platform default charset, unlike LogHistory, which uses
        // htmlDisplayEncoding. The length is the encoded byte count.
        byte[] byteMessage = new String(message).getBytes();
        bodyLength = byteMessage.length;
        return new ByteArrayInputStream(byteMessage);
    }

    /**
     * Modeクラスは常に有効である。
     * 
     * @return boolean 常にtrue
     */
    public boolean isValid() {
        return true;
    }

    /**
     * 何もしない。
     * 
     * @throws IOException
     */
    public void close() throws IOException {
    }

    /**
     * ボディの長さを返す。
     * 
     * @return long ボディの長さ
     */
    public long getBodyLength() {
        // Zero until getBodyInputStream has built the page.
        return bodyLength;
    }

    /**
     * 
     * @see jp.gr.java_conf.kbttshy.ppsd.ResponseOut#getURLList()
     */
    public URLList getURLList() {
        // ModeデータはURLデータを含まない。
        return null;
    }
}
