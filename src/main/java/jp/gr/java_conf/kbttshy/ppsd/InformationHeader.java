/*
 * Specialises Header as the metadata block kept with a cached page, with the fixed first line
 * "PPSD PageInformation/1.0" and fields for body update date, user access date, length at that
 * access, title and access counter. Values are stored as text: dates in Header's HTTP format,
 * numbers in decimal and the title through Mime.mimeenc. The getters convert them back and return
 * null or 0 when a field is missing or empty.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

import jp.gr.java_conf.kbttshy.util.Mime;

public class InformationHeader extends Header {
    private Properties prop;
	private final String INFORMATIONLINE = "PPSD PageInformation/1.0";
	private final String BODYUPDATEDATE = "Body-Update-Date";
	private final String USERACCESSDATE = "User-Access-Date";
	private final String USERACCESSCONTENTLENGTH = "User-Access-Content-Length";
	private final String TITLE = "Title";
	private final String ACCESSCOUNTER = "Access-Counter";

    /**
     * InformationHeaderを構築します。
     * キャッシュファイルにWebページ情報を付加するのに使用されるので
     * 指定されたInputStreamから読み込んだ1行目が正しくなければ、1行目を修復します。
     * @param prop プロパティ
     * @param in InputStream
     */
    public InformationHeader(Properties prop, InputStream in) {
        super(in);
        this.prop = prop;
        String firstLine = getFirstLine();
        // Any other first line, including the empty one an empty stream leaves, is replaced, while
        // the fields that were read are kept.
        if(!firstLine.equals(INFORMATIONLINE)) {
            setFirstLine(INFORMATIONLINE);
        }
    }

    /**
     * 渡されたPropertiesをを保存して新しく空のInformationHeaderを構築します。
     * 各種のフィールドは指定できません。
     * @param prop プロパティ
     */
    public InformationHeader(Properties prop) {
        this.prop = prop;
        setFirstLine(INFORMATIONLINE);
    }
	
	// パブリックメソッド
	
	/**
	 * Body-Update-Dateフィールドを設定します。
	 * @param date HTTP形式の日付文字列
	 */
	public void setBodyUpdateDate(String date) {
		setField(BODYUPDATEDATE, date);
	}

	/**
	 * User-Access-Dateフィールドを設定します。
	 * @param date HTTP形式の日付文字列
	 */
	public void setUserAccessDate(String date) {
		setField(USERACCESSDATE, date);
	}

	/**
	 * User-Access-Content-Lengthフィールドを設定します。
	 * @param contentLength 長さ
	 */
	public void setUserAccessContentLength(long contentLength) {
		setField(USERACCESSCONTENTLENGTH, String.valueOf(contentLength));
	}
	
	/**
	 * タイトルの文字列をMIMEエンコードして設定します。
	 * @param title タイトルの文字列
	 */
	public void setTitle(String title) {
		// The title is written through Mime.mimeenc and read back through Mime.mimedec in
		// getTitle, so the two must stay a matching pair.
		setField(TITLE, Mime.mimeenc(title));
	}
	
	/**
	 * アクセス回数を設定します。
	 * @param accessCounter アクセス回数
	 */
	public void setAccessCounter(long accessCounter) {
		setField(ACCESSCOUNTER, String.valueOf(accessCounter));
	}
	
	/**
	 * BodyUpdateDateフィールドの日付を返します。
	 * @return ローカルタイムのDate型
	 */
	public Date getBodyUpdateDate() {
		String httpDate = getField(BODYUPDATEDATE);
		if(httpDate == null || httpDate.equals("")) {
			return null;
		}
		
		Date date = null;
		try {
			// A date that does not parse is reported on standard error and yields null, the same
			// as a missing field.
			date = parseHTTPDate(httpDate);
		} catch(ParseException e) {
			e.printStackTrace();
		}
		
		return date;
	}

	/**
	 * UserAccessDateフィールドの日付を返します。
	 * @return ローカルタイムのDate型
	 */
	public Date getUserAccessDate() {
		String httpDate = getField(USERACCESSDATE);
		if(httpDate == null || httpDate.equals("")) {
			return null;
		}
		
		Date date = null;
		try {
			date = parseHTTPDate(httpDate);
		} catch(ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * UserAccessContentLengthフィールドの値を返します。
	 * @return フィールドの値
	 */
	public long getUserAccessContentLength() {
		long contentLength = 0;
		String length = getField(USERACCESSCONTENTLENGTH);
		if(length == null || length.equals("")) {
			return contentLength;
		}
		// A non-numeric value is not caught here: Long.parseLong throws NumberFormatException to
		// the caller.
		contentLength = Long.parseLong(length);
		return contentLength;
	}
	
	/**
	 * Titleフィールドの値をMIMEデコードして返します。
	 * @return フィールドの値
	 */
	public String getTitle() {
		return Mime.mimedec(getField(TITLE));
	}
	
	/**
	 * 取り出したアクセス回数を返す。
	 * @return アクセス回数
	 */
	public long getAccessCounter() {
		long accessCounter = 0;
		String accessCounterString = getField(ACCESSCOUNTER);
		if(accessCounterString == null || accessCounterString.equals("")) {
			return accessCounter;
		}
		// Parsed like the length; Information.userAccess adds one to this value and writes it
		// back.
		accessCounter = Long.parseLong(accessCounterString);
		return accessCounter;
	}

	public void clearTitle() {
		clearField(TITLE);
	}
    
}
