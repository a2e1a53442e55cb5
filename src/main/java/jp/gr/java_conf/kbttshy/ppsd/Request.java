/*
 * Holds one HTTP request read from a client: the parsed RequestHeader, the body read in full into
 * memory, and the If-Modified-Since date as it arrived. The request also lazily creates an
 * HTTPFile for the cache, and an Information object that is loaded from that cache's header file
 * or saved back to it. The Information and cache methods are synchronized on the request, so
 * threads sharing one request see a single HTTPFile and Information.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.io.NullInputStream;
import jp.gr.java_conf.kbttshy.io.Relay;

/**
 * リクエストを表現するクラス
 */
public
class Request extends RequestMessage {

	/**
	 * 親設定ファイル
	 */
	private Properties prop;

	/**
	 *  セッション
	 */
	private boolean userSessionFlag;
	/**
	 * リクエストヘッダ
	 */
	private RequestHeader requestHeader;

	/**
	 * リクエストボディ
	 */
	private byte[] requestBodyBuffer;

	/**
	 * キャッシュ・ファイル
	 */
	private HTTPFile cacheFile;

	/**
	 * リクエスト情報(HTTPFileにも含まれている)
	 */
	private Information information;

	/**
	 * リクエストIf-Modified-Since
	 */
	private Date originalIfModifiedSince;

	/**
	 * Built from a request line alone: no body, no If-Modified-Since, and the user-session flag is
	 * false.
	 */
	Request(Properties prop, String firstLine) throws IOException {
		this.prop = prop;
		userSessionFlag = false;
		requestHeader = new RequestHeader(prop, firstLine);
	}

	/**
	 * リクエスト
	 * @param prop
	 * @param in
	 * @param userSessionFlag セッション
	 * @exception IOException
	 */
	Request(Properties prop, InputStream in, boolean userSessionFlag) throws IOException {
		this.prop = prop;
		this.userSessionFlag = userSessionFlag;

		DataInputStream input = new DataInputStream(new BufferedInputStream(in));

		requestHeader = new RequestHeader(prop, input);

		// An empty first line from the stream is treated as the client ending the session, and is
		// thrown as an IOException.
		if (requestHeader.getFirstLine().equals("") == true) {
			throw new IOException("Session stop");
		}

		//---- If-Modified-Sinceの保存	 ----
		originalIfModifiedSince = getIfModifiedSinceDate();

		//---- RequestBodyを取得	 ----
		int contentLength = getContentLength();

		// The body is read only for a positive Content-Length. Otherwise requestBodyBuffer stays
		// null.
		if (contentLength > 0) {
			requestBodyBuffer = readBody(input, contentLength);
		}
	}

	/**
	 * Reads exactly length bytes in reads of at most 8192 bytes. For length 10000, the first read
	 * asks for 8192 and the next for the remaining 1808 (or less if read returns fewer). A stream
	 * that ends early throws EOFException.
	 */
	private static
	byte[] readBody(InputStream input, int length) throws IOException {
		byte[] chunk = new byte[8192];
		// The initial capacity is capped at one chunk.
		ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			body.write(chunk, 0, n);
			remaining -= n;
		}
		return body.toByteArray();
	}

	/**
	 * リクエストヘッダ
	 * @return
	 */
	public
	RequestHeader getRequestHeader() {
		return requestHeader;
	}

	/**
	 * リクエストボディの要求サイズ
	 * @return
	 */
	public
	long getBodyLength() {
		if (requestBodyBuffer == null) {
			return 0;
		}
		return requestBodyBuffer.length;
	}

	/**
	 * リクエストボディ
	 * @return
	 */
	public
	InputStream getBodyInputStream() {
		if (requestBodyBuffer == null) {
			// With no body, an empty stream is returned rather than null.
			return new NullInputStream();
		}
		return new ByteArrayInputStream(requestBodyBuffer);
	}

	/**
	 * リクエストIf-Modified-Sinceの有無<br>
	 * @return 結果
	 * @see originalIfModifiedSince
	 */
	boolean existOriginalIfModifiedSince() {
		//----- リクエストにIf-Modified-Sinceがあった	 -----
		if (originalIfModifiedSince == null) {
			return false;
		}
		return true;
	}

	/**
	 * セッション
	 * @see userSessionFlag
	 */
	boolean isUserSession(){
		return userSessionFlag;
	}

	/**
	 * リクエストがプロキシへの内部的なリクエストか否か<br>
	 * @return 結果
	 */
	boolean isLocalServerRequest() {
		//----- serverAddressとportNoが一致するか	 -----
		if (getHostName().equals(prop.getProperty("serverAddress"))
				&& getPortNo() == Integer.parseInt(prop.getProperty("portNo"))) {
			// A request is local when its host equals serverAddress and its port equals portNo
			// from the configuration.
			return true;
		}
		return false;
	}

	byte[] getBody() {
		return requestBodyBuffer;
	}

	public
	void setInformation(InputStream input) {
		// Only the first call has an effect. Later calls leave the existing Information unchanged.
		if (information == null) {
			information = new Information(prop, input);
		}
	}

	synchronized private
	HTTPFile getHTTPFile() {
		if (cacheFile == null) {
			// Created once per request and reused by regetInformation and saveInformation.
			cacheFile = new HTTPFile(prop, this);
		}
		return cacheFile;
	}

	public synchronized
	Information getInformation() {
		if (information == null) {
			regetInformation();
		}

		return information;
	}

	/**
	 * キャッシュから再取得
	 * @return
	 */
	public synchronized
	Information regetInformation() {
		if (information == null) {
			// Starts from an empty Information, so the timestamp comparison below decides whether
			// the cache is read.
			information = new Information(prop);
		}

		try {
			HTTPFile httpFile = getHTTPFile();

			//----- キャッシュとの最終更新日時比較	 -----
			long cacheHeaderLastModified = httpFile.getHeaderLastModified();
			// When the stored time is already as new as the cache header's, the cache is not read
			// again.
			if (information.getFileLastModified() >= cacheHeaderLastModified) {
				return information;
			}

			//----- キャッシュとの最終更新日時上書き	 -----
			information.setFileLastModified(cacheHeaderLastModified);

			//----- レスポンスヘッダを読み飛ばして情報を取得 -----
			InputStream input = httpFile.getHeaderInputStream();
			if (input != null) {
				try {
					// Parsing a ResponseHeader consumes the cached response header, leaving the
					// stream positioned at the Information data that saveInformation wrote after
					// it.
					new ResponseHeader(input);
					information.setInputStream(input);
				} finally {
					input.close();
				}
			}

			information.setCacheFileLength(httpFile.getBodyLength());

		} catch (IOException e) {
			// getHeaderLastModified()
		}

		// An IOException leaves Information as far as it got and returns it anyway.
		return information;
	}

	public synchronized
	void saveInformation(Header header) {
		if (information == null) {
			// Nothing is written unless Information has been set or loaded first.
			return;
		}

		try {
			HTTPFile httpFile = getHTTPFile();

			OutputStream outputStream = httpFile.getHeaderOutputStream();

			try {
				// The header is written first and then the Information, the same order
				// regetInformation reads them back in.
				new Relay(header.getInputStream(), outputStream);
				new Relay(information.getInputStream(), outputStream);
			} finally {
				outputStream.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * リクエストヘッダの一行目
	 * @return
	 * @see getHeader().toString()
	 */
	public
	String toString() {
		return getHeader().toString();
	}

}
