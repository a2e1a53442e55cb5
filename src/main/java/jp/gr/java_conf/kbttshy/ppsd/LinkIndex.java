/*
 * Filter that answers the browser with a generated list of the page's links in place of the page,
 * under a new 200 header marked no-cache. The URL list is obtained in the constructor, and the
 * body stream renders it with the targetFrame parameter followed by the signature; the reported
 * length comes from the list.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.HTML;

/**
 * ページのリンクの一覧をブラウザに応答するFilterクラスです。
 */
public class LinkIndex extends Filter {
    private Properties prop;
    private Request request;
    private ResponseOut responseOut;
    private Properties parametersProp;

    private URLList urlList;

    private String targetFrameString;
    private ResponseHeader responseHeader;
    private long bodyLength;

    /**
     * 注意：
     * requestのクローンが引数として与えられているか、もう使わないことが保障されていること
     */
    public LinkIndex(Properties p, Request r, ResponseOut ro, Properties pp) throws IOException {
        prop = p;
        request = r;
        responseOut = ro;
        parametersProp = pp;

        responseHeader = new ResponseHeader(200);
        setNoCache();

        // With no list from the response, one is built from its HTML, coded "#" plus the title
        // parameter when that is non-empty and passed as is otherwise.
        urlList = responseOut.getURLList();
        if(urlList == null) {
            HTML html = responseOut.getHTML(prop.getProperty("htmlInputEncoding"),  request.getURL());
            String urlListCode = parametersProp.getProperty("title");
            if(urlListCode != null && !urlListCode.equals("")) {
                urlListCode = "#" + urlListCode;
            }
            urlList = new URLList(prop, urlListCode, request, html);
        }
    }

    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }
    public InputStream getBodyInputStream() throws IOException {
        return urlList.getInputStream(parametersProp.getProperty("targetFrame"), bodySignature());
    }

    public void close() throws IOException {
		// Responseを閉じる
        responseOut.close();
    }

    /**
     * Bodyのサイズを返します。
     */
    public long getBodyLength() {
        return urlList.getInputLength();
    }

    public URLList getURLList() {
        return null;
    }
}
