/*
 * Routes a local-server request to the ResponseOut that will answer it, then forwards every
 * header, body, length, close and URL-list call to that delegate. The constructor makes the choice
 * once. Non-http or non-local requests are only marked invalid. Paths under /cgi-bin/ pick a
 * handler class by the prefix of their name. /file/ paths become file URLs served through a Cache.
 * Any other path is served from documentRoot after isUnderDocumentRoot rejects '..' segments.
 * Unknown handlers, an IOException, or a handler that reports itself invalid all fall back to
 * NoDataResponseOut, so the delegate is set whenever validFlg is true.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * ローカルサーバーへのリクエストを処理する。
 * "/cgi-bin/"以下へのリクエストはファイル名に対応するクラスのインスタンスで処理し、
 * "/file/"以下へのリクエストはそのローカルファイルを、それ以外はdocumentRoot以下のファイルを転送する。
 */
public class LocalServerResponseOut extends ResponseOut {

    // インスタンス化したResponseOutクラスのインスタンス
    private ResponseOut responseOut;
    // ローカルリクエストか否かのフラグ
    private boolean validFlg;
    // 設定プロパティ
    private Properties prop;
    // リクエスト
    private Request request;

    /**
     * requestの内容から処理するResponseOutをインスタンス化する。
     * 
     * @param prop プロパティ
     * @param request request
     **/
    LocalServerResponseOut(Properties prop, Request request) {
        this.prop = prop;
        this.request = request;

        // http以外のプロトコルは対象外
        if (!request.getProtocol().equals("http")) {
            // When the flag is left false, responseOut stays null, so callers must check isValid
            // before using any of the delegating methods below.
            validFlg = false;
            return;
        }
        // ローカルサーバーへのリクエストでない場合
        if (!request.isLocalServerRequest()) {
            // ローカルリクエストでないので、falseとする。
            validFlg = false;
            return;
        }

        validFlg = true;

        String path = request.getFilePath();
        try {
            // filePath解析 "/cgi-bin/"ディレクトリにrequestの場合
            if (path.startsWith("/cgi-bin/")) {

                // Matching is by prefix, so anything after the class name still selects the same
                // handler. A name under /cgi-bin/ that is not listed gets the 502 page.
                if (path.startsWith("/cgi-bin/Mode.class"))
                    responseOut = new Mode(prop, request);
                else if (path.startsWith("/cgi-bin/Action.class"))
                    responseOut = new Action(prop, request);
                else if (path.startsWith("/cgi-bin/Forwarder.class"))
                    responseOut = new Forwarder(prop, request);
                else if (path.startsWith("/cgi-bin/Bookmark.class"))
                    responseOut = new Bookmark(prop, request);
                else if (path.startsWith("/cgi-bin/ReserveList.class"))
                    responseOut = new ReserveList(prop, request);
                else if (path.startsWith("/cgi-bin/Delete.class"))
                    responseOut = new Delete(prop, request);
                else if (path.startsWith("/cgi-bin/LogHistory.class"))
                    responseOut = new LogHistory(prop, request);
                else if (path.startsWith("/cgi-bin/Exit.class"))
                    responseOut = new Exit(prop, request);
                else if (path.startsWith("/cgi-bin/DirDisplay.class"))
                    responseOut = new DirDisplay(prop, request);
                else
                    responseOut = new NoDataResponseOut(prop, request);
            }
            // リクエストファイルが"/file/"ディレクトリの場合
            else if (path.startsWith("/file/")) { // ローカルファイル転送用
                // "/file"を除いたパスをfile URLに変換
                String urlString = new StringBuffer("file://localhost").append(path.substring("/file".length())).toString();
                responseOut = new Cache(prop, request, new HTTPFile(prop, urlString));
            }
            // documentRootの外を指すパスは扱わない
            else if (!isUnderDocumentRoot(path)) {
                // A path with a '..' segment, even a percent-encoded one, gets the 502 page
                // instead of a file.
                responseOut = new NoDataResponseOut(prop, request);
            }
            // それ以外の場合はdocumentRoot以下のファイル(相対パスは作業ディレクトリから)
            else { // ローカルファイル転送用
                String urlString = new StringBuffer("file://localhost").append(new File(prop.getProperty("documentRoot")).getAbsolutePath()).append(path).toString();
                responseOut = new Cache(prop, request, new HTTPFile(prop, urlString));
            }
        }
        catch (IOException e) {
            // An IOException from building the HTTPFile or Cache yields the 502 page.
            responseOut = new NoDataResponseOut(prop, request);
        }
        // 無効な場合は、NoDataを返す
        if (!responseOut.isValid()) responseOut = new NoDataResponseOut(prop, request);
    }

    /**
     * パスに親ディレクトリを指す要素が含まれていなければtrueを返す。
     * 
     * @param path リクエストのファイルパス
     * @return boolean documentRoot以下に収まる場合true
     **/
    private static boolean isUnderDocumentRoot(String path) {
        // The path is percent-decoded first so that an encoded segment such as %2e%2e is checked
        // as '..'. URLDecoder also turns '+' into a space.
        String decoded;
        try {
            decoded = URLDecoder.decode(path, "UTF-8");
        }
        catch (IOException e) {
            // The charset name is UTF-8, which Java always supports, so this only satisfies the
            // checked UnsupportedEncodingException.
            return false;
        }
        catch (IllegalArgumentException e) {
            // A malformed escape such as %zz makes decode throw, and the path is rejected.
            return false;
        }
        // Backslashes count as separators and each segment is trimmed, so /a/..\b and /a/ .. /b
        // are rejected. /a/..b is accepted, because only a segment equal to '..' matters.
        StringTokenizer tk = new StringTokenizer(decoded.replace('\\', '/'), "/");
        while (tk.hasMoreTokens()) {
            if (tk.nextToken().trim().equals("..")) return false;
        }
        return true;
    }

    /**
     * responseheaderを返す。
     * 
     * @return クライアントへ送るレスポンスヘッダ
     **/
    public ResponseHeader getResponseHeader() {
        return responseOut.getResponseHeader();
    }

    /**
     * ボディのレスポンスInputStream クライアントへ送るボディ 注) InputStreamを閉じてしまうとデータが戻らない。
     * 
     * @return InputStream クライアントへ送るボディ
     **/
    public InputStream getBodyInputStream() throws IOException {
        return responseOut.getBodyInputStream();
    }

    /**
     * requestがローカルサーバーに対するhttpのrequestの場合trueを返す。
     * 
     * @return boolean ローカルサーバーに対するhttpのrequestの場合true そうでない場合false
     **/
    public boolean isValid() {
        return validFlg;
    }

    /**
     * レスポンスデータを閉じる。
     **/
    public void close() throws IOException {
        responseOut.close();
    }

    /**
     * ボディの長さを返す。
     * 
     * @return long ボディの長さ
     **/
    public long getBodyLength() {
        return responseOut.getBodyLength();
    }

    /**
     * 処理するクラスのURLリストを返す。
     * 
     * @return URLList
     **/
    public URLList getURLList() {
        return responseOut.getURLList();
    }
}
