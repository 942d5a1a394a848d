package t3.utils.docsview;

import java.util.Comparator;

/**
 * Orders the columns of the table view: "_id" first, then the keys by name, ignoring case.
 */
public class DocsTableViewComparator implements Comparator<String> {

	@Override
	public int compare(String key1, String key2) {
		if (key1.equals(key2))
			return 0;
		if ("_id".equals(key1) || "_id".equals(key2))
			return "_id".equals(key1) ? -1 : 1;
		int result = key1.compareToIgnoreCase(key2);
		// Keys that differ only in case fall back to compareTo, which puts "A" before "a" and
		// keeps the order total.
		return result != 0 ? result : key1.compareTo(key2);
	}
}
