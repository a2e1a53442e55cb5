/*
 * Keeps per-URL access counts in a Hashtable keyed by URL and stores them as text lines of the
 * form 'URL count type status'. The constructor reloads an existing file and merges its counts
 * into the caller's table. write prints one line per access to a writer kept open between calls.
 * writeAll sorts the whole table and rewrites the file. The inner CumulativeLogData pairs a
 * URLLogData with a count, prints and parses the line format, and defines the order: status code,
 * then type with text/html first and other types by name, then higher count, then URL.
 */
package jp.gr.java_conf.kbttshy.ppsd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.gr.java_conf.kbttshy.util.Sort;
import jp.gr.java_conf.kbttshy.util.SortObject;

/**
 * ログファイルにログ情報を書き出す。
 * 
 * ログデータをURLをキーとするHashtableに保持し、一括書き出し時にはソートして出力する。
 */
public class LogFile {

    /**
     * 累積ログクラス（内部クラス）
     */
    private class CumulativeLogData implements SortObject {
        // URLログデータ（１アクセス毎ログマッピングデータ）
        private URLLogData urlLogData;
        // 累積数
        private int cumulativeNumber;

        /**
         * コンストラクター
         * 
         * @param urlLogData URLログデータ
         */
        CumulativeLogData(URLLogData urlLogData) {
            // A single access starts with a count of one.
            this(urlLogData, "1");
        }

        /**
         * コンストラクター
         * 
         * @param urlLogData URLログデータ
         * @param number 累積数
         */
        CumulativeLogData(URLLogData urlLogData, String number) {
            this.urlLogData = urlLogData;
            // number must be a decimal integer; otherwise parseInt throws NumberFormatException,
            // which this constructor does not catch.
            this.cumulativeNumber = Integer.parseInt(number);
        }

        /**
         * getMethod
         * 
         * @return String
         */
        String getMethod() {
            return urlLogData.getMethod();
        }

        /**
         * getURL
         * 
         * @return String
         */
        String getURL() {
            return urlLogData.getURL();
        }

        /**
         * getVersion
         * 
         * @return String
         */
        String getVersion() {
            return urlLogData.getVersion();
        }

        /**
         * getBodyBuffer
         * 
         * @return byte[]
         */
        byte[] getBodyBuffer() {
            return urlLogData.getBodyBuffer();
        }

        /**
         * @return content type （スペースを取り除いて返す）
         * @see jp.gr.java_conf.kbttshy.ppsd.URLLogData#getType()
         */
        String getType() {
            // Spaces are removed so the type stays one token in the space-separated log line. For
            // example, 'text/html; charset=x' becomes 'text/html;charset=x'.
            String tmp = urlLogData.getType();
            StringBuffer type = new StringBuffer("");
            for (int i = 0; i < tmp.length(); i++) {
                char ch = tmp.charAt(i);
                if (ch != ' ')
                    type.append(ch);
            }
            return new String(type);
        }

        /**
         * getStatusCode
         * 
         * @return int
         */
        int getStatusCode() {
            return urlLogData.getStatusCode();
        }

        /**
         * getCumulativeNumberを返す。
         * 
         * @return int
         */
        int getCumulativeNumber() {
            return cumulativeNumber;
        }

        /**
         * Adds to the count; the constructor of LogFile uses this to merge duplicate URL lines
         * when reloading.
         */
        void plus(int number) {
            this.cumulativeNumber = cumulativeNumber + number;
        }

        /**
         * compare
         * 
         * @param data 累積ログデータ
         * @return int, 負数(こちらが前), 0(等しい), 正数(比較対象データが前)
         */
        @Override
        public int compare(Object data) {
            // まずステータスコードを比較
            int rCode1 = (getStatusCode() - ((CumulativeLogData) data).getStatusCode());
            // A lower status code sorts first. For example, 200 against 404 gives -204, so the 200
            // entry comes first.
            if (rCode1 != 0)
                return rCode1;

            // 同じステータスコードの場合、次にコンテントタイプ名を比較
            int rCode2 = (this.getType().compareTo(((CumulativeLogData) data).getType()));
            if (rCode2 == 0) {
                // For the same type, the larger count goes first: counts 5 and 3 give 3 - 5 = -2,
                // so this entry leads. Equal counts fall back to URL order.
                if (this.cumulativeNumber == ((CumulativeLogData) data).getCumulativeNumber()) {
                    // 累積数も等しいなら、次にURLを比較
                    return (this.getURL().compareTo(((CumulativeLogData) data).getURL()));
                }
                else {
                    // 累積数が大きい方を前にする
                    return (((CumulativeLogData) data).getCumulativeNumber() - this.cumulativeNumber);
                }
            }
            else {
                // htmlが前になる様に。
                if (this.getType().equals("text/html")) {
                    // The types differ and this one is text/html, so it goes ahead.
                    return -1;
                }
                else if (((CumulativeLogData) data).getType().equals("text/html")) {
                    return 1;
                }
                else
                    return rCode2;
            }
        }

        /**
         * コンストラクター
         * 
         * @param line ログデータ１行
         */
        CumulativeLogData(String line) {
            String url = "";
            String number = "";
            String type = "";
            String statusCode = "";
            // スペースを区切りとして、まずURLを切り出す。
            StringTokenizer tk = new StringTokenizer(line, " ");

            if (tk.hasMoreTokens())
                url = tk.nextToken();
            else
                return;
            // 次のトークンは累積数。
            if (tk.hasMoreTokens()) {
                number = tk.nextToken();
                try {
                    cumulativeNumber = Integer.parseInt(number);
                }
                catch (NumberFormatException e) {
                    cumulativeNumber = 1;
                }
            }
            else {
                cumulativeNumber = 1;
                // A URL alone yields count 1 and the four-argument URLLogData, which here is given
                // no type or status.
                urlLogData = new URLLogData("GET", url, "1.0", null);
                return;
            }

            if (tk.hasMoreTokens())
                type = tk.nextToken();
            else {
                urlLogData = new URLLogData("GET", url, "1.0", null, "text/plain", 200);
                return;
            }

            if (tk.hasMoreTokens())
                statusCode = tk.nextToken();
            else {
                statusCode = "200";
            }

            int code;
            try {
                code = Integer.parseInt(statusCode);
            }
            catch (NumberFormatException e) {
                code = 200;
            }

            urlLogData = new URLLogData("GET", url, "1.0", null, type, code);
        }

        /**
         * toString
         * 
         * @return String
         */
        @Override
        public String toString() {
            // Produces the line that the String constructor parses back; the type has no spaces,
            // so the four fields stay separable.
            return this.getURL() + " " + Integer.toString(cumulativeNumber) + " " + getType() + " " + Integer.toString(this.getStatusCode());
        }
    } // CumulativeLogData 内部クラス終わり

    // ログファイル
    private File file;
    // ログをためる場所
    private Hashtable logHashtable;
    // ログファイルWriter
    private PrintWriter logWriter;

    /**
     * コンストラクター（ファイルが存在する場合は、その内容を読み込み保持場所に累積する。）
     * 
     * @param file ログファイル
     * @param logHashtable 出力ログデータ保持場所（ログ書き出しの延期のため）
     * @throws IOException
     */
    LogFile(File file, Hashtable logHashtable) throws IOException {
        // logHashtable belongs to the caller, so reloaded counts merge into any entries it already
        // holds.
        this.file = file;
        this.logHashtable = logHashtable;
        try {
            // ファイルOpen、バッファー入力読取構築
            BufferedReader logReader = new BufferedReader(new FileReader(file));

            // 一行づつ読み込む
            String line;
            while ((line = logReader.readLine()) != null) {
                CumulativeLogData data = new CumulativeLogData(line);
                // text/html以外の行が現れたら、それ以降は読み込まない
                if (!data.getType().equals("text/html"))
                    break;

                // Duplicate URLs are merged by adding counts: two lines for one URL with counts 2
                // and 3 leave one entry with 5.
                CumulativeLogData cumulativeData = (CumulativeLogData) logHashtable.get(data.getURL());
                if (cumulativeData == null) {
                    logHashtable.put(data.getURL(), data); // 既存登録なしで保持
                }
                else {
                    cumulativeData.plus(data.getCumulativeNumber()); // 既存数加算
                }
            }
            logReader.close();
        }
        catch (IOException e) {
            // まだファイルがないときは無視する
        }
    }

    /**
     * 1件のログをログファイルに書き出す。
     * 
     * @param urlLogData 登録データ
     */
    void write(URLLogData urlLogData) {
        // Each call logs one access with count 1; the entry is not added to logHashtable.
        CumulativeLogData cumulativeLogData = new CumulativeLogData(urlLogData);
        try {
            // The writer is opened on first use with FileWriter, which replaces the file's
            // content. Autoflush sends each println to the file at once.
            if (this.logWriter == null)
                logWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)), true);

            logWriter.println(cumulativeLogData.toString()); // クラス内の各データを一行表示
        }
        catch (IOException e) {
        }
    }

    /**
     * 現在保持しているログ全てをソートしてログファイルに上書き記録する。
     */
    void writeAll() {
        try {
            // Entries are copied out of the Hashtable into a Vector, the form Sort is built from.
            Vector v = new Vector();
            Enumeration e = logHashtable.elements();
            while (e.hasMoreElements()) {
                v.addElement(e.nextElement());
            }
            Sort sort = new Sort(v);

            // A writer left open by write is closed first; the new FileWriter then replaces the
            // per-access lines with the sorted totals.
            if (this.logWriter != null)
                this.logWriter.close(); // writerを閉じて再作成する
            this.logWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)), true); // 再作成

            // ソートされた順に取り出す
            Enumeration e2 = sort.getSortedEnumeration();
            while (e2.hasMoreElements()) {
                String message = ((CumulativeLogData) e2.nextElement()).toString();
                logWriter.println(message); // クラス内の各データを一行ずつ表示
            }
            logWriter.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

}
