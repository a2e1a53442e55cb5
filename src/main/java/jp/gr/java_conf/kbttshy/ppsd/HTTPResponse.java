/*
 * Decides in its constructor whether a request must go to the network and, if it must, sends it
 * and reads the status line and headers, leaving the stream positioned at the body. Each early
 * return leaves the response invalid, so isValid must be checked before getResponseHeader or
 * getNetInputStream, which stay null when no connection was made. A GET with a valid cache becomes
 * a conditional request carrying the cache's Last-Modified date.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.io.Relay;

public class HTTPResponse extends NetResponse {
    private ResponseHeader responseHeader;
    private boolean validFlg; // 応答が有効なときは「true」
    private Socket serverSocket;
    private InputStream bodyInputStream;

    public HTTPResponse(Properties prop, Request request, Cache cache) {
        super(prop, request, cache);
        
        // No connection is made unless the cacheSaveMode property is exactly "true" or the request
        // is a user session.
        if(!prop.getProperty("cacheSaveMode").equals("true") && !request.isUserSession()) {
            validFlg = false;
            return;
        }
        
        if(request.isOffLinePriorityConnect() && cache.isValid() && !request.isNoCache()) {
            validFlg = false;
            return;
        }
        
        if(cache.isValid() && request.getMethod().equals("GET") && PermanentObject.getAccessURL().exist(request) && !request.isNoCache()) {
            // 最近アクセスされたためキャッシュが有効
            validFlg = false;
            return;
        }
        
        // Only a GET with a valid cache becomes conditional; an empty cached Last-Modified, or any
        // other case, clears If-Modified-Since so the server is asked for the full response.
        if(cache.isValid() && request.getMethod().equals("GET")) {
            String cacheLastModified = cache.getLastModified();
            if(!cacheLastModified.equals("")) {
                request.setIfModifiedSince(cacheLastModified);
            } else {
                request.clearIfModifiedSince();
            }
        } else {
            request.clearIfModifiedSince();
        }
        
        try {
            // サーバーとつなぐ
            // Socketで接続してサーバーに転送

            // サーバーからのレスポンスヘッダーとここまでのデータを同時に読み込むためにDataInputStreamを使う
            DataInputStream serverInput;
            BufferedOutputStream serverOutput;

            ProxyState proxyState = PermanentObject.getProxyState();
            if(proxyState.isProxy()) {
                serverSocket = new Socket(proxyState.getHostName(), proxyState.getPortNo());
                serverInput = new DataInputStream(new BufferedInputStream(serverSocket.getInputStream()));
                serverOutput = new BufferedOutputStream(serverSocket.getOutputStream());
                new Relay(request.getInputStream(), serverOutput);
            } else {
                serverSocket = new Socket(request.getHostName(), request.getPortNo());
                serverInput = new DataInputStream(new BufferedInputStream(serverSocket.getInputStream()));
                serverOutput = new BufferedOutputStream(serverSocket.getOutputStream());
                new Relay(request.getProxyOffInputStream(), serverOutput);
            }

            // Whatever is still buffered is pushed out before the header is read, so the server is
            // not left waiting for the rest of the request.
            serverOutput.flush();

            // レスポンスヘッダを読む
            responseHeader = new ResponseHeader(serverInput);
            // The body is read from the same buffered stream that read the header, so body bytes
            // already pulled into its buffer are not lost.
            bodyInputStream = serverInput;
            // A 304 that answers only the If-Modified-Since added above is marked invalid rather
            // than forwarded; when the browser sent its own header, the 304 is passed on as a
            // valid response.
            if(getStatusCode() == 304 && !request.existOriginalIfModifiedSince()) {
                validFlg = false;
                return;
            }
        } catch(IOException e) { // try構文の対応するCATCH
            System.err.println(e);
            validFlg = false;
            return;
        }
        validFlg = true;
        return;
    }

    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }

    public boolean isValid() {
        return validFlg;
    }

    public void close() throws IOException {
        try {
            // Socket errors are ignored so that super.close() always runs; a response that answered
            // from the cache never opened a socket.
            if(serverSocket != null) {
                serverSocket.close();
            }
        } catch(IOException e) {
        }
        
        super.close();
    }

    public URLList getURLList() {
        return null;
    }
    
    public InputStream getNetInputStream() {
        return bodyInputStream;
    }
    
}
