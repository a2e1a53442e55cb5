/*
 * Filter that forwards the fetched response and, only when a targetFrame parameter is given,
 * rewrites the HTML so its links carry that target. getBodyInputStream also records the body
 * length, so getBodyLength returns 0 until the body stream has been requested.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.HTML;

/**
 * 応答をそのまま返すFilter。
 * targetFrameを指定した場合のみ、リンクにtargetを付加する
 */
public class LinkReplace extends Filter {
    private Properties prop;
    private Request request;
    private ResponseOut responseOut;
    private String targetFrame;
    private ResponseHeader responseHeader;
    private long bodyLength;

    public LinkReplace(Properties p, Request r, ResponseOut ro, Properties pp) throws IOException {
        prop = p;
        request = r;
        responseOut = ro;
        targetFrame = pp.getProperty("targetFrame");
        // The header is copied from the fetched response. A target makes the body longer, so its
        // Content-Length is dropped then.
        responseHeader = new ResponseHeader(ro.getHeaderInputStream());
        if(targetFrame != null) responseHeader.clearField("Content-Length");
        setNoCache();
    }

    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }
    public InputStream getBodyInputStream() throws IOException {
        if(targetFrame == null) {
            // Without a target the body and its length come straight from the response.
            bodyLength = responseOut.getBodyLength();
            return responseOut.getBodyInputStream();
        }

        // The page is decoded with htmlInputEncoding and re-encoded with htmlDisplayEncoding; the
        // byte count after encoding becomes the length and can differ from the character count.
        HTML html = responseOut.getHTML(prop.getProperty("htmlInputEncoding"),  request.getURL());
        String s = html.addTarget(targetFrame);
        byte[] byteMessage;

        byteMessage = s.getBytes(prop.getProperty("htmlDisplayEncoding"));
        bodyLength = byteMessage.length;
        return new ByteArrayInputStream(byteMessage);
    }

    public void close() throws IOException {
        responseOut.close();
    }

    public long getBodyLength() {
        return bodyLength;
    }

    public URLList getURLList() {
        return null;
    }
}
