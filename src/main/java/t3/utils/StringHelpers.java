package t3.utils;

/**
 * String helpers.
 */
public final class StringHelpers {

	private StringHelpers() {
	}

	/**
	 * The word as is for a count of 1, else with an "s": pluralise(" document", 3) gives " documents".
	 */
	public static String pluralise(String word, long count) {
		// Zero and negative counts also take the plural: pluralise(" file", 0) gives " files".
		return count == 1 ? word : word + "s";
	}
}
