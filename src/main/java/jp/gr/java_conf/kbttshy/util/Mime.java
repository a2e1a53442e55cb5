/*
 * Encodes a header string as one UTF-8 Base64 encoded word, for example "a" becomes
 * "=?UTF-8?B?YQ==?=", and decodes B encoded words in any charset back into text.
 */
package jp.gr.java_conf.kbttshy.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ヘッダーに書く文字列の MIME (RFC 2047) エンコードとデコード
 */
public class Mime {
	/**
	 * Group 1 is the charset and group 2 the Base64 text; Q encoding does not match and passes
	 * through unchanged.
	 */
	private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?[Bb]\\?([^?]*)\\?=");

	/** 空でない文字列を UTF-8 の B エンコード語1つにします。 */
	public static String mimeenc(String s) {
		if (s == null || s.equals("")) return "";
		return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
	}

	/** B エンコード語を元に戻します。それ以外の部分はそのまま返します。 */
	public static String mimedec(String s) {
		StringBuffer out = new StringBuffer();
		Matcher m = ENCODED_WORD.matcher(s);
		while (m.find()) {
			try {
				// Copies the text before the match and drops the match itself, so the decoded word
				// takes its place.
				m.appendReplacement(out, "");
				out.append(new String(Base64.getDecoder().decode(m.group(2)), m.group(1)));
			} catch (Exception e) {
				// A bad charset or bad Base64 keeps the encoded word as it was.
				out.append(m.group());
			}
		}
		m.appendTail(out);
		return out.toString();
	}
}
