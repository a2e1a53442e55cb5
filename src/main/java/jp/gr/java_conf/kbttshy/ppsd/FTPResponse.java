/*
 * Fetches a resource over FTP through FtpGet, passing the request URL and the configured
 * emailAddress, and hands the resulting stream to the NetResponse machinery as the network input.
 * All network work happens in the constructor. On an IOException the response is marked invalid
 * and its header and stream stay null, so callers should check isValid before using them.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.net.FtpGet;

/**
 * NetResponseのFTPでの応答
 */

public class FTPResponse extends NetResponse {
	/** レスポンスヘッダ */
    private ResponseHeader responseHeader;
    /** 有効/無効 */
	private boolean validFlg;
    /**本体InputsStream */
    private InputStream bodyInputStream;
    
    /**
     * コンストラクタ
     * @param prop PPSdのプロパティ<br>
     *             使用項目<br>
     *             (必須) emailAddress<br>
     * @param request リクエスト
     * @param cache (必須) キャッシュ
     */
    public FTPResponse(Properties prop, Request request, Cache cache) {
        super(prop, request, cache);
        try {
        	// A malformed request URL throws MalformedURLException, a subclass of IOException, so
        	// it also lands in the catch below and marks the response invalid.
        	FtpGet ftpGet = new FtpGet(new URL(request.getURL()), prop.getProperty("emailAddress"));
        	ftpGet.start();
	        bodyInputStream = ftpGet.getInputStream();
	        // Status is always 200 on success, and the content type is chosen only from the file
	        // path extension.
	        responseHeader = new ResponseHeader(200, getType(request.getFilePath()));
	        validFlg = true;
	    } catch (IOException e) {
            System.err.println(request.getURL());
	        e.printStackTrace();
	        validFlg = false;
	    }
    }
    /**
     * コンテント種別を得る
     * @param fileName リクエストのファイルパス
     * @return ".html"または".htm"で終わる場合、"text/html"、それ以外"application/octet-stream"
     */
    private String getType(String fileName) {
    	// Lowercasing makes the match case-insensitive: "/pub/Index.HTM" gives text/html, while
    	// "/pub/a.txt" or a name with no extension gives application/octet-stream.
    	fileName = fileName.toLowerCase();
    	if (fileName.endsWith(".html") || fileName.endsWith(".htm")) {
    		return "text/html";
    	} else {
    		return "application/octet-stream";
    	}
    }
    /** 有効/無効 */
	public boolean isValid() {return validFlg;}
	/** レスポンスヘッダを返す */
	public ResponseHeader getResponseHeader() {return responseHeader;}
	/** 解析URLリストを返す */
	public URLList getURLList() {return null;}
	/** ネットワークInputStreamを返す */
	public InputStream getNetInputStream() {return bodyInputStream;}
}
