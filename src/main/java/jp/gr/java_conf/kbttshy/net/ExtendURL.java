/*
 * Parses a URL query string into name-to-value Properties. Each name and value is decoded by
 * turning '+' into a space and '%XX' hex escapes into single characters.
 */
package jp.gr.java_conf.kbttshy.net;

import java.util.Properties;
import java.util.StringTokenizer;

public class ExtendURL {
	// URLを解析し変数名が定義されたプロパティ集合にセットして返す
	public static Properties analyze(String line) {
		// Delimiters come back as tokens. A line without '?' returns null, while a trailing '?'
		// gives an empty Properties.
		StringTokenizer st = new StringTokenizer(line, "?", true);
		if (st.hasMoreTokens() == true)
			st.nextToken(); // ?より前

		if (st.hasMoreTokens() == true) {
			st.nextToken(); // ?

			String param;
			if (st.hasMoreTokens() == true)
				param = st.nextToken(); // ?より後
			else
				param = ""; // ?の後無し(QUERY_STRINGなし)
			return analyzeParamater(param);
		}
		return null;
	}

	// 文字列を解析し変数名が定義されたプロパティ集合にセットして返す
	public static Properties analyzeParamater(String line) {
		Properties prop = new Properties();

		StringTokenizer st = new StringTokenizer(line, "&=", true);
		// namFlag means the next word is a name, and valFlag means '=' followed a name. Tracing
		// 'a=1&b=2': a=1 is stored when '&' arrives and b=2 after the loop. 'a&b' stores both
		// names with empty values.
		boolean namFlag = true;
		boolean valFlag = false;
		String name = "";
		String value = "";
		while (st.hasMoreTokens() == true) {
			String s = st.nextToken();
			if (s.equals("&") == true) {
				namFlag = true;
				valFlag = false;
				prop.put(name, value);
				name = "";
				value = "";
				continue;
			}
			if (s.equals("=") == true) {
				if (namFlag == true) {
					namFlag = false;
					valFlag = false;
				} else {
					valFlag = true;
				}
				continue;
			}
			if (namFlag == true) {
				namFlag = false;
				name = decoder(s);
			}
			if (valFlag == true) {
				value = decoder(s);
				valFlag = false;
			}
		}
		if (!name.equals(""))
			prop.put(name, value);

		return prop;
	}

	// 文字列をCGIコード変換
	private static String decoder(String s) {
		// Decodes in place: j trails i because each three-character escape collapses to one
		// character.
		char[] b = s.toCharArray();
		int j = 0;
		for (int i = 0; i < b.length; i++, j++) {
			b[j] = b[i];
			// A '%' without two characters after it is kept as it is.
			if (b[j] == '%' && i + 2 < b.length) {
				char[] x = { ' ', ' ' };
				x[0] = b[i + 1];
				x[1] = b[i + 2];
				b[j] = x2c(x);
				i += 2;
			} else if (b[j] == '+') {
				b[j] = ' ';
			}
		}
		return new String(b, 0, j);
	}

	/**
	 * Masking with 0xdf folds lowercase hex letters to uppercase. For '%2F', '2' gives 2, and 2
	 * times 16 is 32. 'F' gives 15, so the result is 47, which is '/'.
	 */
	private static char x2c(char[] b) {
		int i = 0;
		if (b[0] >= 'A')
			i += (b[0] & 0xdf) - 0x41 + 10;
		else
			i += b[0] - 0x30;
		i *= 16;
		if (b[1] >= 'A')
			i += (b[1] & 0xdf) - 0x41 + 10;
		else
			i += b[1] - 0x30;
		return (char) i;
	}
}
