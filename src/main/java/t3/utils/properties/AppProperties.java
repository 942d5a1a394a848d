package t3.utils.properties;

/**
 * Application settings, read from Java system properties with defaults.
 */
public enum AppProperties {
	INSTANCE;

	/**
	 * Number of documents a documents view first shows per page: system property
	 * t3.docsview.initNumDocs, default 50.
	 */
	public int getInitNumDocsInDocsView() {
		// Unset or unparsable property gives 50; values below 1 become 1, so a page never shows
		// zero documents.
		return Math.max(1, Integer.getInteger("t3.docsview.initNumDocs", 50));
	}
}
