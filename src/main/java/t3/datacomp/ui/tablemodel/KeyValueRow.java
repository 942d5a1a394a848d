package t3.datacomp.ui.tablemodel;

/**
 * One row of the results overview table: a label and its value.
 */
public class KeyValueRow {

	private final String key;
	private final String value;

	/**
	 * Both values are fixed at construction and stored as given.
	 */
	public KeyValueRow(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
