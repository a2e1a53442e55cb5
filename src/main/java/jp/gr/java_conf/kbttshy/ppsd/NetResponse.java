/*
 * Base for responses fetched from the network. Subclasses supply the raw stream through
 * getNetInputStream. This class buffers the body so it can be read several times; on close it
 * decides whether to save the body to the Cache, then requests the log write and removes the
 * temporary file. The first getBodyInputStream call creates the buffer, either in a numbered
 * temporary file or in memory. Later calls rewind that buffer, or read the saved cache file once
 * close has set it. getBodyLength depends on the buffer, so the body must be requested before its
 * length. isUpdate compares body and header byte by byte with the cache.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.io.WithBufferInputStream;

/**
 * クライアントからnetへのrequestに対するレスポンスを送信する抽象クラスである。
 */
public abstract class NetResponse extends ResponseOut {
    /**
     * プロパティ.
     */
    protected Properties prop;

    /**
     * リクエスト.
     */
    protected Request request;

    /**
     * レスポンスキャッシュ.
     */
    protected Cache cache;
    /**
     * ボディバッファリングストリーム.
     */
    private WithBufferInputStream bodyBufferInputStream;

    /**
     * ボディバッファリングファイル.
     */
    private File bufferFile;

    /**
     * キャッシュファイル(分離キャッシュの場合).
     */
    private File cacheFile;

    /**
     * ボディの更新フラグ.
     */
    private boolean bodyUpdateFlag;

    /**
     * ボディ長変更フラグ.
     */
    private boolean bodyLengthDifferentFlag;

    /**
     * Counter that names temporary files 1, 2, 3 and so on. makeTemporalyFile advances it under
     * the class lock so that concurrent responses get different names.
     */
    static int no;

    /**
     * 
     * @param prop プロパティ
     * @param request request
     * @param cache レスポンスに対するキャッシュ
     */
    public NetResponse(Properties prop, Request request, Cache cache) {
        this.prop = prop;
        this.request = request;
        this.cache = cache;
    }

    /**
     * netからのデータをクライアントに送る為の入力ストリームを返す。 注)InputStreamを閉じてしまうとデータが戻らない。
     * 
     * @return InputStream クライアントへ送るレスポンス データの入力ストリーム
     */
    abstract public InputStream getNetInputStream();

    /**
     * 最初のアクセスを以後のアクセスのためにもとっておく。
     * 
     * @see jp.gr.java_conf.kbttshy.ppsd.ResponseOut#getBodyInputStream()
     */
    public synchronized InputStream getBodyInputStream() throws IOException {
        // getNetInputStream is called every time, but its stream is wrapped only on the first
        // call; later calls are served from the buffer.
        InputStream bodyInputStream = getNetInputStream();
        if (bodyBufferInputStream == null) {
            // The flag comes from the daemon's global properties, not this.prop. 'false' buffers
            // to a file in tmpDir, and an IOException there falls back to buffering in memory.
            if (PersonalProxyServerDaemon.prop.getProperty("tmpBufferMemoryMode").equals("false")) {
                // 一時ファイルにバッファリングする。作れなければメモリでバッファリングする。
                try {
                    bufferFile = makeTemporalyFile(PersonalProxyServerDaemon.prop.getProperty("tmpDir"));
                    bodyBufferInputStream = new WithBufferInputStream(bodyInputStream, bufferFile);
                }
                catch (IOException e) {
                    bodyBufferInputStream = new WithBufferInputStream(bodyInputStream);
                }
            }
            else {
                bodyBufferInputStream = new WithBufferInputStream(bodyInputStream);
            }
        }
        else {
            // 保存後のキャッシュファイルがあればそこから読み出す。
            if (cacheFile != null) { // 分離キャッシュ
                // Once close has set cacheFile, each call opens a new stream on the saved file.
                return new FileInputStream(cacheFile); // ファイルから都度
            }
            else { // 同一参照キャッシュ（つまりbufferInputStreamから供給）
                // Rewinding lets isUpdate and close re-read a body that has already been streamed
                // to the client.
                bodyBufferInputStream.reset(); // 利用の度にリセットすること
            }
        }
        return bodyBufferInputStream;
    }

    /**
     * 一時ディレクトリ内の連番の一時ファイルを返す。
     * 
     * @param tmpDir 一時ディレクトリ
     * @return File
     * @throws IOException
     */
    private static synchronized File makeTemporalyFile(String tmpDir) throws IOException {
        File dir = new File(tmpDir);
        // The pre-increment makes the first name 1; the tmpDir directory itself is not created
        // here.
        return new File(dir, String.valueOf(++no));

    }

    /**
     * クライアントへの outにレスポンスデータがすべて送られた時点で呼ばれる。
     * GET,POSTに対する保存対象のレスポンスで内容が更新されていれば、キャッシュに保存する。
     * その後ログ書き出しを指示し、一時ファイルを消去する。
     * 
     * @throws java.io.IOException
     */
    public void close() throws java.io.IOException {
        Information information = request.getInformation();

        String method = request.getMethod();
        // 200以外は、自URLへのリダイレクトでない301,302応答のみキャッシュ保存とする
        if ((method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("POST"))
                && ((this.getStatusCode() == 200) || (this.getStatusCode() == 301 && !(this.getLocation().startsWith(request.getURL()))) || (this.getStatusCode() == 302 && !this.getLocation().startsWith(request.getURL())))) {
            // isUpdate must run before bodyUpdateFlag is read, since isUpdate is what sets that
            // flag.
            if (this.isUpdate()) {
                // With cacheSaveMode off nothing is saved, but the log request and cleanup below
                // still run.
                if (PersonalProxyServerDaemon.prop.getProperty("cacheSaveMode").equals("true")) {
                    if (bodyUpdateFlag) { // body が更新された場合
                        information.bodyUpdateAccess();
                        // 一時ファイルが無ければストリームから、あればファイルから保存する。
                        if (bufferFile == null) {
                            // Without a temporary file the body comes from the in-memory buffer;
                            // cacheFile is still null here, so getBodyInputStream rewinds that
                            // buffer.
                            InputStream bodyInput = new BufferedInputStream(getBodyInputStream());
                            cache.save(this.getResponseHeader(), bodyInput);
                        }
                        else
                            cache.save(this.getResponseHeader(), bufferFile);
                    }
                    else { // body は変更されていないが、header が変更された場合
                        // Only the header changed, so the body is not rewritten and the temporary
                        // copy is dropped.
                        cache.save(this.getResponseHeader());
                        if (bufferFile != null) {
                            bufferFile.delete(); // 不要になった一時ファイルを削除
                        }
                    }
                }
            }
            else {
                // 内容に変更が無い場合
                if (request.isUserSession())
                    cache.save();
            }
        }

        // 以後の読み出しはキャッシュファイルから行う
        cacheFile = cache.getBodyFile();

        // Requested after any saving, so the log write is requested for every closed response,
        // whether saved or not.
        information.setWriteLog();

        // Deletes the temporary buffer file now instead of waiting for garbage collection; any
        // save above has already used it.
        finalize(); // 明示的finalize
    }

    /**
     * キャッシュと比較し、ボディまたはヘッダが変更されていればtrueを返す。
     * キャッシュが無効な場合やボディが変更された場合は、ボディ更新フラグも立てる。
     * 
     * @return boolean 更新されていればtrue
     */
    private boolean isUpdate() {
        // An invalid cache counts as a full change, so close saves both header and body.
        if (!cache.isValid()) {
            bodyUpdateFlag = true;
            bodyLengthDifferentFlag = true;
            return true;
        }

        long bodyLength = this.getBodyLength();
        // Different lengths mark a change without reading any bytes, for example 1200 against a
        // cached 1100.
        if (bodyLength != cache.getBodyLength()) {
            bodyUpdateFlag = true;
            bodyLengthDifferentFlag = true;
            return true;
        }

        try {
            // Both streams are read in step for bodyLength bytes; the first byte that differs
            // marks the body as changed.
            BufferedInputStream bodyInput = new BufferedInputStream(getBodyInputStream());
            BufferedInputStream cacheBodyInput = new BufferedInputStream(cache.getBodyInputStream());
            for (int i = 0; i < bodyLength; i++) {
                if (bodyInput.read() != cacheBodyInput.read()) {
                    bodyInput.close();
                    cacheBodyInput.close();
                    bodyUpdateFlag = true;
                    return true;
                }
            }
            bodyInput.close();
            cacheBodyInput.close();
        }
        catch (IOException e) {
            // A read failure is treated as a change, so the response is saved.
            bodyUpdateFlag = true;
            return true;
        }

        // Reached only when the bodies match. A header difference returns true with bodyUpdateFlag
        // left false, which makes close save only the header.
        int headerLength = this.getHeaderLength();
        if (headerLength != cache.getHeaderLength()) {
            return true;
        }

        try {
            BufferedInputStream headerInput = new BufferedInputStream(getHeaderInputStream());
            BufferedInputStream cacheHeaderInput = new BufferedInputStream(cache.getHeaderInputStream());
            for (int i = 0; i < headerLength; i++) {
                if (headerInput.read() != cacheHeaderInput.read()) {
                    cacheHeaderInput.close();
                    return true;
                }
            }
            cacheHeaderInput.close();
        }
        catch (IOException e) {
            return true;
        }

        return false;
    }

    public synchronized long getBodyLength() {
        if (bodyBufferInputStream == null) {
            // まだボディが読み出されていない
            System.err.println("bodyBufferInputStream == null RequestLine: "+request.getRequestLine()); 
            // Before the first getBodyInputStream call there is no buffer, so 0 is returned and
            // the request line is printed to standard error.
            return 0;
        }
        else {
            return bodyBufferInputStream.size();
        }
    }

    /**
     * キャッシュのContent-Typeを返す。キャッシュが無効なら空文字列を返す。
     */
    private String getCacheContentType() {
        if (cache.isValid()) {
            return cache.getContentType();
        }
        else {
            return ""; // cache無効ならcontentTypeも無し
        }
    }

    public boolean isCacheContentTypeText() {
        // The comparison is exact, so a value with any text beyond text/html or text/plain does
        // not match, and an invalid cache gives false.
        return this.getCacheContentType().equals("text/html") || this.getCacheContentType().equals("text/plain");
    }

    /**
     * テンポラルファイルを利用したときに、きちんと消去する。
     * 利用する可能性のあるtmp用ファイルはこれで明示的にdeleteされる。
     */
    protected void finalize() {
        // The exists check means that a second call after close finds nothing to delete.
        if (bufferFile != null && bufferFile.exists()) {
            bufferFile.delete();
        }
    }

}
