package t3.utils.docsview;

/**
 * Paging settings of the docs views.
 */
public final class PageCache {
	/** The page sizes offered in the page size combos. */
	public static final int[] availablePageSizes = {10, 20, 50, 100, 200, 500, 1000};

	/**
	 * Never instantiated; the class only holds the constant.
	 */
	private PageCache() {
	}
}
