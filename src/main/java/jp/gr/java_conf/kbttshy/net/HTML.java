/*
 * Extracts from an HTML string its anchors and their link texts, image, frame and background
 * sources, the BASE href and the title. It cuts the text at each '>' and tests the span from the
 * preceding '<' against regular expressions. analyze makes one full pass, fills the vectors and
 * sets analyzeFlag, so every getter calls it first and repeated calls are cheap. getTitle scans
 * only up to </HEAD>. Relative references resolve against BASE when present, otherwise against
 * htmlURL. addTarget and lastPutString build new strings and leave message unchanged.
 */
package jp.gr.java_conf.kbttshy.net;

import gnu.regexp.RE;
import gnu.regexp.REMatch;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HTML {
	private RE regexpAnchorStart;
	private RE regexpAnchorEnd;
	private RE regexpBase;
	private RE regexpImgSrc;
	private RE regexpFrameSrc;
	private RE regexpBackGround;
	private RE regexpTitleEnd;
	private RE regexpHeadEnd;

	private String message;
	private String htmlURL; // URL+CGI変数

	private String base;
	private String title;
	/**
	 * Each element is a two-string array {href, link text}; the text is null when the tags are
	 * adjacent.
	 */
	private Vector anchorDescVector = new Vector();
	private Vector anchorVector = new Vector();
	/**
	 * Offsets of the '>' closing each opening A tag, in document order, where addTarget inserts
	 * its attribute.
	 */
	private Vector anchorOffsetVector = new Vector();
	private Vector imgSrcVector = new Vector();
	private Vector frameSrcVector = new Vector();
	/**
	 * Filled by anchorCheck from anchorVector; hrefs that do not form a URL are dropped.
	 */
	private Vector urlVector; // URLオブジェクトを格納する
	/**
	 * Keys are resolved anchor URLs without fragment; values are always empty strings.
	 */
	private Hashtable urlHashtable = new Hashtable();

	private boolean analyzeFlag;
	private boolean analyzeHeadFlag;
	private boolean anchorCheckFlag;

	/**
	 * Start offsets of the last </DL>, </BODY> and </HTML>, set by analyzeLast, where 0 means not
	 * found.
	 */
	int lastDLIndex;
	int lastBodyIndex;
	int lastHTMLIndex;

	public HTML(String message) {
		this(message, "");
	}

	public HTML(String message, String htmlURL) {
		this.message = message;
		this.htmlURL = htmlURL;

		// 正規表現の生成
		try {
			if (regexpAnchorStart == null) {
				// Group 1 captures an optional opening quote, and \1 requires the same quote to
				// close it. Group 2 is the reference itself, which substituteInto("$2") extracts.
				regexpAnchorStart = new RE(
						"<\\s*A\\s*.*\\s*HREF\\s*=\\s*([\"']?)\\s*([^\\s]*)\\s*\\1.*>",
						RE.REG_ICASE | RE.REG_DOT_NEWLINE);
				regexpAnchorEnd = new RE("<\\s*/A\\s*>", RE.REG_ICASE | RE.REG_DOT_NEWLINE);
				regexpBase = new RE(
						"<\\s*BASE\\s*.*\\s*HREF\\s*=\\s*([\"']?)\\s*([^\\s]*)\\s*\\1.*>",
						RE.REG_ICASE | RE.REG_DOT_NEWLINE);
				regexpImgSrc = new RE(
						"<\\s*IMG\\s*.*\\s*SRC\\s*=\\s*([\"']?)\\s*([^\\s]*)\\s*\\1.*>",
						RE.REG_ICASE | RE.REG_DOT_NEWLINE);
				regexpFrameSrc = new RE(
						"<\\s*FRAME\\s*.*\\s*SRC\\s*=\\s*([\"']?)\\s*([^\\s]*)\\s*\\1.*>",
						RE.REG_ICASE | RE.REG_DOT_NEWLINE);
				regexpBackGround = new RE(
						"<\\s*BODY\\s*.*\\s*BACKGROUND\\s*=\\s*([\"']?)\\s*([^\\s]*)\\s*\\1.*>",
						RE.REG_ICASE | RE.REG_DOT_NEWLINE);
				regexpTitleEnd = new RE("<\\s*/TITLE\\s*>", RE.REG_ICASE | RE.REG_DOT_NEWLINE);
				regexpHeadEnd = new RE("<\\s*/HEAD\\s*>", RE.REG_ICASE | RE.REG_DOT_NEWLINE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// <A HREF=...> の閉じ括弧の前に TARGET="..." を挿入してStringを返す
	// null を与えたら挿入せずそのまま返す
	public String addTarget(String target) {
		analyze();
		if (target == null)
			return message;

		// Copies message in pieces and inserts the attribute just before each recorded '>'. With
		// target "main", <A HREF="x"> becomes <A HREF="x" TARGET="main">.
		StringBuffer addMessage = new StringBuffer("");
		int start = 0;
		int end = 0;
		Enumeration e = anchorOffsetVector.elements();
		while (e.hasMoreElements()) {
			end = ((Integer) e.nextElement()).intValue();
			addMessage.append(message.substring(start, end));
			addMessage.append(new StringBuffer(" TARGET=\"").append(target)
					.append("\"").toString());
			start = end;
		}
		addMessage.append(message.substring(start));

		return new String(addMessage);
	}

	public synchronized void analyze() {
		if (analyzeFlag == true)
			return;

		// 文字列を解析する
		int index;
		int from = 0;
		int lastAnchorOffset = 0;
		// A head-only pass by getTitle may have filled these already; the full pass starts over.
		anchorVector.removeAllElements();
		anchorDescVector.removeAllElements();
		anchorOffsetVector.removeAllElements();
		imgSrcVector.removeAllElements();
		frameSrcVector.removeAllElements();
		// Each '>' ends one candidate tag. subAnalyze returns the offset of the last opening
		// anchor, so the matching </A> can cut out the link text.
		while ((index = message.indexOf('>', from)) >= 0) {
			lastAnchorOffset = subAnalyze(from, index, lastAnchorOffset);
			from = index + 1;
		}
		analyzeFlag = true;
		return;
	}

	// 頭だけ解析する </HEAD>まで
	private synchronized void analyzeHead() {
		if (analyzeFlag == true || analyzeHeadFlag == true) {
			return;
		}

		// 文字列を解析する
		int index;
		int from = 0;
		int lastAnchorOffset = 0;
		// Stops once subAnalyze sets analyzeHeadFlag at </HEAD>, so the title and BASE are read
		// without scanning the body.
		while (((index = message.indexOf('>', from)) >= 0)
				&& !analyzeHeadFlag) {
			lastAnchorOffset = subAnalyze(from, index, lastAnchorOffset);
			from = index + 1;
		}
		analyzeHeadFlag = true;
		return;
	}

	// DLの最終位置、bodyの最終位置、htmlの最終位置を検出する
	private void analyzeLast() {
		int index;
		int from = 0;
		// Later matches overwrite earlier ones, so each index ends at the last occurrence.
		while ((index = message.indexOf('>', from)) >= 0) {
			subAnalyzeLast(from, index);
			from = index + 1;
		}
		return;
	}

	private synchronized void anchorCheck() {
		analyze();

		if (anchorCheckFlag == true)
			return;

		// Set before the work, so the URL vector and hashtable are filled once per instance.
		anchorCheckFlag = true;

		// If neither BASE nor htmlURL parses, each href must be an absolute URL on its own.
		URL base;
		try {
			if (this.base == null)
				base = new URL(htmlURL);
			else
				base = new URL(this.base);
		} catch (MalformedURLException e) {
			base = null;
		}

		urlVector = new Vector();
		Enumeration e = anchorVector.elements();
		while (e.hasMoreElements()) {
			try {
				URL url;
				if (base == null)
					url = new URL((String) e.nextElement());
				else
					url = new URL(base, (String) e.nextElement());

				String pureURL = url.toExternalForm();
				int index;
				// Stripping the fragment makes 'page.html#top' and 'page.html' the same key.
				if ((index = pureURL.indexOf('#')) != -1)
					pureURL = pureURL.substring(0, index);
				urlHashtable.put(pureURL, ""); // リンクの存在をチェックできるように
												// 管理する
				urlVector.addElement(url);
			} catch (MalformedURLException ex) {
				// 無視する
			}
		}
	}

	/**
	 * Hashtable.put returns the previous mapping, so the result is true when link was already a
	 * key. The call also leaves link stored as a key.
	 */
	public boolean existLink(String link) {
		anchorCheck();
		// anchor hit check
		if (urlHashtable.put(link, "") == null) {
			return false;
		} else {
			return true;
		}
	}

	public Enumeration getAnchors() {
		anchorCheck();
		return urlVector.elements();
	}

	public Enumeration getAnchorsDesc() {
		analyze();
		return anchorDescVector.elements();
	}

	public String getBase() {
		analyze();
		// This is the raw href from the BASE tag, not resolved against htmlURL; "" when there is
		// none, while the field stays null so that links still resolve against htmlURL.
		if (base == null)
			return "";
		return base;
	}

	public Enumeration getFrames() {
		analyze();
		URL base;
		try {
			if (this.base == null)
				base = new URL(htmlURL);
			else
				base = new URL(this.base);
		} catch (MalformedURLException e) {
			base = null;
		}

		// Frame sources are resolved on every call rather than cached; those that do not form a
		// URL are dropped.
		Vector v = new Vector();
		Enumeration e = frameSrcVector.elements();
		while (e.hasMoreElements()) {
			try {
				URL url;
				if (base == null)
					url = new URL((String) e.nextElement());
				else
					url = new URL(base, (String) e.nextElement());
				v.addElement(url);
			} catch (MalformedURLException ex) {
				// 無視する
			}
		}

		return v.elements();
	}

	public Enumeration getImages() {
		analyze();
		URL base;
		try {
			if (this.base == null)
				base = new URL(htmlURL);
			else
				base = new URL(this.base);
		} catch (MalformedURLException e) {
			base = null;
		}

		// Holds IMG sources and BODY backgrounds together, in document order.
		Vector v = new Vector();
		Enumeration e = imgSrcVector.elements();
		while (e.hasMoreElements()) {
			try {
				URL url;
				if (base == null)
					url = new URL((String) e.nextElement());
				else
					url = new URL(base, (String) e.nextElement());
				v.addElement(url);
			} catch (MalformedURLException ex) {
				// 無視する
			}
		}

		return v.elements();
	}

	public String getTitle() {
		analyzeHead();
		// The title is the text between the '>' before </TITLE> and that tag, trimmed. It is empty
		// when no </TITLE> appears before </HEAD>.
		if (title == null)
			title = "";
		return title.trim();
	}

	/**
	 * Resets the three indexes first so positions from an earlier call cannot carry over.
	 */
	public synchronized String lastPutString(String url, String title) {
		// DLの最終位置、bodyの最終位置、htmlの最終位置を検出する
		lastDLIndex = 0;
		lastBodyIndex = 0;
		lastHTMLIndex = 0;
		analyzeLast();

		// url and title are escaped so neither can close the attribute or open a tag.
		String appendLine = new StringBuffer("\r\n<DT><A HREF=\"")
				.append(escapeTags(url))
				.append("\">")
				.append(escapeTags(title))
				.append("</A>\r\n")
				.toString();
		// Inserts before the last </DL>, else the last </BODY>, else the last </HTML>, else at the
		// end. An index of 0 counts as absent, so a closing tag at the very start is ignored.
		if (lastDLIndex > 0)
			return new StringBuffer(String.valueOf(message.substring(
					0, lastDLIndex)))
					.append(appendLine)
					.append(message.substring(lastDLIndex))
					.toString();
		if (lastBodyIndex > 0)
			return new StringBuffer(String.valueOf(message.substring(
					0, lastBodyIndex)))
					.append(appendLine)
					.append(message.substring(lastBodyIndex))
					.toString();
		if (lastHTMLIndex > 0)
			return new StringBuffer(String.valueOf(message.substring(0,
					lastHTMLIndex)))
					.append(appendLine)
					.append(message.substring(lastHTMLIndex))
					.toString();

		return new StringBuffer(String.valueOf(message)).append(appendLine)
				.toString();
	}

	// タグと引用符を文字参照に置き換える (既存の文字参照はそのまま残す)
	private static String escapeTags(String s) {
		// null passes through, and StringBuffer.append then adds the text "null".
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"')
				sb.append("&quot;");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	private int subAnalyze(int from, int index, int lastAnchorOffset) {
		int x;
		// The first '<' at or after from counts as a tag only if it lies before this '>';
		// otherwise the span holds no tag.
		if ((x = message.indexOf('<', from)) != -1) {
			if (x <= index) {

				// begin in < end in >
				String s = message.substring(x, index + 1);
				REMatch match;
				String anchor;
				String imgSrc;

				// 長い文字列にはマッチさせない
				if (s.length() > 1000)
					return lastAnchorOffset;

				// The branches are exclusive and ordered. Head-only tags (</HEAD>, BASE, </TITLE>)
				// are tried only until </HEAD> is seen and only when nothing earlier matched.
				if ((match = regexpAnchorStart.getMatch(s)) != null) {
					anchor = match.substituteInto("$2");
					anchorVector.addElement(anchor);
					// The returned '>' offset becomes lastAnchorOffset and marks where the link
					// text starts.
					anchorOffsetVector.addElement(new Integer(index));
					return index;
				} else if ((lastAnchorOffset != 0)
						&& (match = regexpAnchorEnd.getMatch(s)) != null) {
					String description;
					// The text runs from just after the opening '>' to the '<' of </A>, nested
					// markup included. For <A HREF=x>Home</A> it is Home.
					if (lastAnchorOffset + 1 == x) // <A href=url></A>というように間にdescriptionがない場合
						description = null;
					else
						description = message.substring(lastAnchorOffset + 1, x);
					// lastAnchorOffset is nonzero only after an opening tag, so the latest href
					// belongs to this anchor.
					String[] s2 = new String[] {
							(String) anchorVector.lastElement(), description };
					anchorDescVector.addElement(s2);
					// Clearing it means a stray </A> with no new opening tag adds no pair.
					lastAnchorOffset = 0;
				} else if ((match = regexpImgSrc.getMatch(s)) != null) {
					imgSrc = match.substituteInto("$2");
					imgSrcVector.addElement(imgSrc);
				} else if ((match = regexpFrameSrc.getMatch(s)) != null) {
					imgSrc = match.substituteInto("$2");
					frameSrcVector.addElement(imgSrc);
				} else if ((match = regexpBackGround.getMatch(s)) != null) {
					imgSrc = match.substituteInto("$2");
					imgSrcVector.addElement(imgSrc);
				} else if (analyzeHeadFlag == false) {
					if ((match = regexpHeadEnd.getMatch(s)) != null) {
						analyzeHeadFlag = true;
					} else if (base == null
							&& (match = regexpBase.getMatch(s)) != null) {
						base = match.substituteInto("$2");
					} else if (title == null
							&& (match = regexpTitleEnd.getMatch(s)) != null) {
						// Raw text is kept, including entities and surrounding whitespace.
						title = message.substring(from, x);
					}
				}
			}
		}
		return lastAnchorOffset;
	}

	private void subAnalyzeLast(int from, int index) {
		int x;
		if ((x = message.indexOf('<', from)) != -1) {
			if (x <= index) {
				// begin in < end in >
				String s = message.substring(x, index + 1);
				// Only exact closing tags match, compared ignoring case, so '</BODY >' does not.
				if (s.equalsIgnoreCase("</DL>")) {
					lastDLIndex = x;
				} else if (s.equalsIgnoreCase("</BODY>")) {
					lastBodyIndex = x;
				} else if (s.equalsIgnoreCase("</HTML>")) {
					lastHTMLIndex = x;
				}
			}
		}
	}
}
