/*
 * Returns a sorted copy of a Vector of SortObject, ordered by each element's compare.
 */
package jp.gr.java_conf.kbttshy.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * SortObject の Vector を compare の順に並べ替えます。元の Vector は変更しません。
 */
public class Sort {
	private Vector vector;

	public Sort(Vector v) {
		vector = new Vector(v);
		// Vector.sort is stable, so elements that compare equal keep their order; an element that
		// is not a SortObject throws ClassCastException.
		vector.sort((a, b) -> ((SortObject) a).compare(b));
	}

	public Vector getVector() {
		return vector;
	}

	public Enumeration getSortedEnumeration() {
		return vector.elements();
	}
}
