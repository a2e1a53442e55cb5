/*
 * Base for answers generated by the proxy itself; its bodySignature gives the closing HTML block
 * that ends such pages.
 */
package jp.gr.java_conf.kbttshy.ppsd;

/**
 * PPSD内部で生成された応答を返すためのクラスです。
 */
public abstract class LocalResponseOut extends ResponseOut {
    // 応答の最後に付ける署名部分
    protected final String bodySignature() {
        StringBuffer msg = new StringBuffer("");
        msg.append("\r\n"); // 他のメソッドと連続的につながるように改行を加えておく
        msg.append("<HR>");
        msg.append("PersonalProxyServerDaemon/" + PersonalProxyServerDaemon.version + "<BR>");
        msg.append("Copyright (c) 1998-1999 Example Author, All rights reserved. ");
        msg.append("(author@mail.example)");
        msg.append("<BR>");
        // This closes BODY and HTML, so the text it follows leaves both open.
        msg.append("</BODY></HTML>");
        msg.append("\r\n");

        return new String(msg);
    }
}
