/*
 * Serves a small HTML form that offers one radio choice, action=Exit, and submits it back to
 * /cgi-bin/Exit.class. When a request already carries action=Exit, the constructor stops the JVM
 * with System.exit(0), so no response is produced for it. The parameters are read once in the
 * constructor and kept in parametersProp, and getBodyInputStream reuses them to mark the matching
 * button. getBodyLength reports the byte count set by the latest getBodyInputStream call, so it is
 * 0 until the body has been built.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** 
 * PPSdのアクティブな終了
 *<pre>
 *action=Exit を受け取るとプロセスを終了する。
 *</pre>
 */

public class Exit extends LocalResponseOut {

    private Properties prop;
    private Request request;
    /** ヘッダ */
    private ResponseHeader responseHeader;
    private Properties parametersProp;
    private long bodyLength;
    /**
     * Accepted action values: one radio button is generated per element, and element 0 is the
     * value that ends the process.
     */
    private final String[] action = {"Exit"};

    /**
     *Exitコンストラクタ 
     * @param prop PPSdのプロパティ
     * @param request リクエスト
     */
    public Exit(Properties prop, Request request) {
        this.prop = prop;
        this.request = request;
        this.responseHeader = new ResponseHeader(200);
        setNoCache();
        this.parametersProp = request.getPPSDParametersProperties();
        //終了
		if (parametersProp != null) {
			String actionValue = parametersProp.getProperty("action");
			if (actionValue != null) {
				if (actionValue.equals(action[0])) {
					// Ends the whole process with status 0, so for an exit request nothing after
					// this line runs and no header or body is returned.
					System.exit(0);
				}
			}
		}
    }
    
    /** レスポンスヘッダを返す */
    public ResponseHeader getResponseHeader() {
    	return responseHeader;
    }
    /** 本体InputStreamを返す */
    public InputStream getBodyInputStream() {
    	
		// Set when the submitted action equals a button value; it then both adds CHECKED to that
		// button and appends the "Exit start!" line below the form.
		boolean actionFlg = false; //ラベル付けの判定兼用

	    StringBuffer message = new StringBuffer("");
		message.append("<HTML><HEAD>\r\n");
		message.append("<TITLE>PPSD Exit</TITLE>\r\n");
		message.append("</HEAD><BODY><BR>");
	    message.append("<H1>PPSD Exit</H1>");

		message.append("<FORM NAME=\"Exit\" ACTION=\"/cgi-bin/Exit.class\" METHOD=\"get\">");

        //ラジオボタン部分の作成
       	for (int i=0; i < action.length; i++) {
       		message.append("<INPUT TYPE=\"radio\" NAME=\"action\" VALUE=\"" + action[i] + "\"");
			if (parametersProp != null) {
        		String actionValue = parametersProp.getProperty("action");
        		if (actionValue != null) {					
					if (actionValue.equals(action[i])) {
					 	actionFlg = true;				
						message.append(" CHECKED");
					}
        		}
			}
			message.append("> " + action[i] + "?");
           	message.append("<br>");
       	}
				
        //送信ボタン
        message.append("<INPUT TYPE=\"submit\" VALUE=\"OK\">");
        
        message.append("</form>");
        
        if (actionFlg) {
            message.append("Exit start!");
        }
		message.append(bodySignature());

	    // getBytes uses the platform default charset, and bodyLength stores the byte count rather
	    // than the character count.
	    byte[] byteMessage = (new String(message)).getBytes();
	    bodyLength = byteMessage.length;
	    return new ByteArrayInputStream(byteMessage);
    }
	/** 有効/無効を得る */
    public boolean isValid() {return true;}
    public void close() throws IOException {}
	/**
	*本体の長さを得る
	*/
    public long getBodyLength() {return bodyLength;}
    /**
     * This locally generated page contributes no URLs for link analysis.
     */
    public URLList getURLList() {return null;}

}
