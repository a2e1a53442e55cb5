/*
 * Thread that fetches a request through Response and writes the answer to a NullOutputStream, so
 * the fetch runs without any client receiving the result; I/O errors are printed, and the caller
 * must start the thread.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.io.NullOutputStream;

/**
 * HTTPSessionと違い結果を呼び出したクライアントに転送しないセッション
 * リンクダウンなど、ローカルの処理のみでブラウザに応答しないセッションに使用する
 *
 * IOの例外はローカルの例外として処理される
 */
public class InsideSession extends Thread {
    Properties prop;
    Request request;

    InsideSession(Properties p, Request r) {
        prop = p;
        request = r;
    }

    public void run() {
        try {
            Response response = new Response(prop, request);
            response.netConnect();
            response.out(new NullOutputStream()); // 応答は捨てる
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
}
