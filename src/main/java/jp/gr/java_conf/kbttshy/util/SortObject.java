package jp.gr.java_conf.kbttshy.util;

/**
 * Sort で並べ替えられるオブジェクト
 */
public interface SortObject {
	/**
	 * @param o 比較対象
	 * @return 負数(こちらが前), 0(等しい), 正数(比較対象が前)
	 */
	int compare(Object o);
}
