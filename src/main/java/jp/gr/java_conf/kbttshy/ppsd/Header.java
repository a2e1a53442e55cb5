/*
 * Parses and rebuilds HTTP-style headers: a first line followed by "Name: value" lines that end at
 * a blank line. Fields are kept in arrival order in an inner list keyed by the lowercase name, so
 * lookups ignore case while toString writes each parsed line back exactly as received, and fields
 * changed through setField are rewritten as "Name: value". toString, getInputStream and
 * getHeaderLength all derive from the same text, so the length matches the bytes produced. One
 * static formatter converts dates to and from the RFC 1123 form under its own lock.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * <p>
 * HTTPのヘッダーを扱うクラス。
 */

public class Header {
    /**
     * Ordered store of header lines; duplicate names are kept, and every lookup, replacement or
     * removal acts only on the first entry with that lowercase key.
     */
    private class HeaderDataVector {
        private class HeaderData {
            String key, name, value, line;
            HeaderData(String k, String n, String v, String l) {key = k; name = n; value = v; line = l;}
        }

        // キーと値を格納する一般的なベクトル
        private Vector headerDataVector = new Vector();

        // 引数で与えられた一行をHeaderDataで格納しベクトルに追加する
        // キーは小文字にしたもの、名前は大文字小文字そのままのものを格納する
        void put(String headerLine) {
            // リクエストヘッダーは常に空行は来ないはずだけど(レスポンスヘッダーにはある)
            // このプロクラムではありえない、と考える
            if(headerLine.equals("")) return;

            String key = "";
            String name = "";
            String value = "";
            // 最初のコロンまでをキーと考え、それ以降を値とする
            StringTokenizer st = new StringTokenizer(headerLine, ":");

            // The tokenizer skips leading colons, so the name is the text before the first colon;
            // switching the delimiter to newline then returns the rest of the line starting at
            // that colon, which is why it is stripped below. For "Host: example:80" this gives
            // name "Host" and value "example:80", later colons kept; a line without a colon
            // becomes a name with an empty value.
            if(st.hasMoreTokens()) {
                name = st.nextToken().trim();
                key = name.toLowerCase();
            }
            if(st.hasMoreTokens()) {
                value = st.nextToken("\n").trim();
                // 区切りのコロンが値の先頭に残る場合は取り除く
                if(value.startsWith(":")) value = value.substring(1).trim();
            }

            // The raw line is stored too, so toString reproduces parsed fields unchanged.
            HeaderData headerData = new HeaderData(key, name, value, headerLine);

            headerDataVector.addElement(headerData);
        }

        void set(String n, String v) {
            String k = n.trim().toLowerCase();
            // The stored line is rebuilt from the given name and value, so the original spelling
            // and spacing of a replaced field are not kept.
            HeaderData hd = new HeaderData(k, n, v, n + ": " + v);
            if(k.equals("")) return;
            for(int i = 0; i < headerDataVector.size(); i++) {
                if(k.equals(((HeaderData)headerDataVector.elementAt(i)).key)) {
                    // 見つかったら設定して帰る
                    headerDataVector.setElementAt(hd, i);
                    return;
                }
            }
            // 同じキーが見つからなければ新しくベクタに追加する
            headerDataVector.addElement(hd);
        }

        /**
         * 指定されたキーと値のペアをこのベクターから消去します。
         * @param n キー
         */
        void clear(String n) {
            String k = n.trim().toLowerCase();
            if(k.equals("")) return;
            // Only the first match is removed; a second field with the same name stays, and
            // getValue then returns it.
            for(int i = 0; i < headerDataVector.size(); i++) {
                if(k.equals(((HeaderData)headerDataVector.elementAt(i)).key)) {
                    headerDataVector.removeElementAt(i);
                    return;
                }
            }
        }

        /**
         * このベクトルの指定されたキーに対する値を返します。
         * @param n キー
         * @returns 値
         */
        String getValue(String n) {
            String k = n.trim().toLowerCase();
            for(int i = 0; i < headerDataVector.size(); i++) {
                if(k.equals(((HeaderData)headerDataVector.elementAt(i)).key)) {
                    return ((HeaderData)headerDataVector.elementAt(i)).value;
                }
            }
            
            // A missing field yields an empty string, never null.
            return "";
        }

        /**
         * このベクトルのキーと値のペアの数を返します。
         * @returns キーと値のペアの数
         */
        int size() {
            return headerDataVector.size();
        }
        
        // 各行を改行でつないだ文字列を返す
        public String toString() {
            String s = "";
            for(int i = 0; i < headerDataVector.size(); i++) {
                // Each line ends with CRLF, so an empty list gives "" and Header.toString adds the
                // closing blank line itself.
                s += ((HeaderData)headerDataVector.elementAt(i)).line + "\r\n";
            }
            
            return s;
        }
    }

    private String firstLine = "";
    private HeaderDataVector headerDataVector = new HeaderDataVector();

    /**
     * Locale.US keeps day and month names in English, as HTTP dates require. This single formatter
     * is shared by every Header, so each use holds its lock.
     */
    private static DateFormat httpFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US); // RFC1123形式
    static {
        httpFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    Header(){}
    /**
     * Headerオブジェクトを構築します。
     * @param in InputStream
     */
    Header(InputStream in) {
        // データを読みやすくするためにDataInputStreamに変換する
        DataInputStream dIn;
        // Reusing a DataInputStream keeps its buffered bytes, so the caller can go on reading the
        // body from the same stream after the header.
        if(in instanceof DataInputStream) dIn = (DataInputStream)in;
        else dIn = new DataInputStream(in);

        /* ヘッダーは1行目に続いて「キー: 値」の行が並んでいると考える */
        /* 現時点ではHeaderへの代入操作とHeaderを一部表示するデバッグ操作のみなので
           特殊文字への変換はしない */
        /* SocketのInputStreamからヘッダーを読み込まなければならないので、どこまで
           ヘッダーを読み込むべきか適切に判断する必要がある。実際にはフォーマット
           違反の要求も来ることもあるので頑張って。ヘッダーの終わり方は「１つ空行」
           として、ここでは処理してみる */
        try {
            // readLine accepts LF, CR or CRLF endings and drops them; a stream that ends at once
            // leaves an empty first line and no fields.
            firstLine = dIn.readLine();

            // 1つ空行か、nullがきたら終わり。
            if(firstLine == null) {
                firstLine = "";
                return;
            }

            String line;
            // Reading stops at the first empty line or at end of stream; a read error also ends it
            // quietly, keeping whatever fields were read so far.
            while((line = dIn.readLine()) != null) {
                if(line.equals("")) return; // Requestのヘッダーは空行ひとつで終わり

                headerDataVector.put(line);
            }
        } catch(IOException e) { // try構文の対応するCATCH
        }
    }

    /**
     * 指定されたキーと値のペアをこのヘッダーから消去します。
     * @param k キー
     */
    void clearField(String k) {
        headerDataVector.clear(k);
    }

    /**
     * このメッセージの1行目を設定します。
     * @param firstLine メッセージの1行目
     * @returns なし
     */
    void setFirstLine(String firstLine) {
        this.firstLine = firstLine;
    }

    /**
     * 指定されたキーに対する値を設定します。
     * @param k キー
     * @param v 値
     */
    void setField(String k, String v) {
        headerDataVector.set(k, v);
    }

    /**
     * このメッセージの1行目を返します。
     * @returns メッセージの1行目
     */
    String getFirstLine() {
        return firstLine;
    }

    /**
     * 指定されたキーに対する値を返します。
     * @param k キー
     * @return 値
     */
    String getField(String k) {
        return headerDataVector.getValue(k);
    }
    
    /**
     * この<code>Header</code>の<code>InputStream</code>を生成して返します。
     * <code>Server</code>へ送信するための<code>Header</code>の情報を送り出すために使います。
     * @return InputStream
     */
    InputStream getInputStream() {
        // This form of getBytes keeps the low eight bits of each char, one byte per char, so the
        // stream holds exactly getHeaderLength bytes.
        String src = toString();
        byte[] dst = new byte[src.length()];
        src.getBytes(0, src.length(), dst, 0);
        return new ByteArrayInputStream(dst);
    }
    
	/**
	 * このヘッダの長さを返します。
	 * （最後の行の"\r\n"も含みます）
	 * @return ヘッダの長さ
	 */
	int getHeaderLength() {
		// Counts the chars of toString; e.g. first line "HTTP/1.0 200 OK" (15) with one field "A:
		// b" (4) gives 15 + 2 + 4 + 2 + 2 = 25.
		return toString().length();
	}
    
    public String formatHTTPDate(Date date) {
        synchronized(httpFormatter) {
            return httpFormatter.format(date);
        }
    }
    
    public Date parseHTTPDate(String str) throws ParseException {
        // A NumberFormatException from the formatter is turned into a ParseException at offset 0,
        // so callers catch one exception type.
        try {
            synchronized(httpFormatter) {
                return httpFormatter.parse(str);
            }
        } catch(NumberFormatException e) {
            throw new ParseException(e + " error string:" + str + ". erroroffset is invalid", 0);
        }
    }
    
    public boolean dataExist() {
        // Only fields count; a header with just a first line holds no data.
        if(headerDataVector.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    public String toString() {
        // The CRLF after the field lines forms the blank line that ends the header.
        return getFirstLine() + "\r\n" + headerDataVector + "\r\n";
    }
}
