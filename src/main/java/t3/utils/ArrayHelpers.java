/*
 * Null-safe array check: null and zero length both count as empty.
 */
package t3.utils;

/**
 * Array helpers.
 */
public final class ArrayHelpers {

	private ArrayHelpers() {
	}

	public static boolean isEmptyOrZeroLength(Object[] array) {
		return array == null || array.length == 0;
	}
}
