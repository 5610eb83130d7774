package com.valmelia.maknin.algerie;

public final class ObjectUtils {
	
	private ObjectUtils() {
	}
	
	/**
	 * Null-safe equals: true when both are null or a.equals(b).
	 */
	public static boolean equal(Object a, Object b) {
		// The same reference, including two nulls, is equal without calling equals.
		return a == b || (a != null && a.equals(b));
	}
}
