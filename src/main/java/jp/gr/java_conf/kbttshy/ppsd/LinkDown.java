/*
 * Filter that passes the response's header, body and length through unchanged and, when closed,
 * starts a minimum-priority background thread to download the page's links. That thread reuses the
 * response's URL list or builds one from its HTML with a code of "#" plus the title parameter, and
 * the list's code is the key in the shared AllURLList. Three parameters tune link selection before
 * the download, and the finished list is stored under that key.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.HTML;

/**
 * ページのリンク先をダウンロードするクラス。
 *
 * この処理はPPSDの中で最も時間のかかる処理です。
 * そのため、ダウンロードはclose時に新しいスレッドで行います。
 */
public class LinkDown extends Filter {
    Properties prop;
    Request request;
    ResponseOut responseOut;
    Properties parametersProp;
    URLList urlList;

    /**
     * 注意：
     * requestのクローンが引数として与えられているか、もう使わないことが保障されていること
     */
    public LinkDown(Properties p, Request r, ResponseOut ro, Properties pp) throws IOException {
        prop = p;
        request = r;
        responseOut = ro;
        parametersProp = pp;
    }

    public ResponseHeader getResponseHeader() {
        return responseOut.getResponseHeader();
    }
    public InputStream getBodyInputStream() throws IOException {
        return responseOut.getBodyInputStream();
    }

    /**
     * The response is closed before the thread starts, and close returns without waiting for the
     * downloads.
     */
    public void close() throws IOException {
		// Responseを閉じる
        responseOut.close();

        Thread linkDown = new Thread() {
            public void run() {
                setPriority(Thread.MIN_PRIORITY);

                urlList = responseOut.getURLList();

                if(urlList == null) {
                    HTML html = responseOut.getHTML(prop.getProperty("htmlInputEncoding"),  request.getURL());

                    // A title of "news" gives the code "#news"; a missing or empty title is passed
                    // on as it is.
                    String urlListCode = parametersProp.getProperty("title");
                    if(urlListCode != null && !urlListCode.equals("")) {
                        urlListCode = "#" + urlListCode;
                    }
                    urlList = new URLList(prop, urlListCode, request, html);
                }

                AllURLList allURLList = PermanentObject.getAllURLList();
                String key = urlList.getURLListCode();
                // Only a key not yet in AllURLList is downloaded and stored, so a page already
                // processed is not fetched again.
                if(allURLList.get(key) == null) {
                    boolean existFileDown;
                    // existFileDown and outsideLinkDown are on unless set to exactly "false";
                    // addLinkDown is off unless set to exactly "true".
                    if(parametersProp.getProperty("existFileDown") != null && parametersProp.getProperty("existFileDown").equals("false")) {
                        existFileDown = false;
                    } else {
                        existFileDown = true;
                    }

                    boolean outsideLinkDown;
                    if(parametersProp.getProperty("outsideLinkDown") != null && parametersProp.getProperty("outsideLinkDown").equals("false")) {
                        outsideLinkDown = false;
                    } else {
                        outsideLinkDown = true;
                    }

                    boolean addLinkDown;
                    if(parametersProp.getProperty("addLinkDown") != null && parametersProp.getProperty("addLinkDown").equals("true")) {
                        addLinkDown = true;
                    } else {
                        addLinkDown = false;
                    }
                    urlList.selectURL(existFileDown, outsideLinkDown, addLinkDown);
                    urlList.download();

                    allURLList.put(key, urlList);
                }
            }
        };

        linkDown.start();
    }

    /**
     * Bodyのサイズを返します。
     */
    public long getBodyLength() {
        // The body is the response's own, passed on unchanged.
        return responseOut.getBodyLength();
    }

    public URLList getURLList() {
        return null;
    }
}
