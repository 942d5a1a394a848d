package t3.utils;

import t3.utils.document.Field;

/**
 * Turns field values into the text the views show and fields into the values the database stores.
 */
public interface DBValueConverter {

	/** The text shown for a value (a field's value, an id, a match value). */
	String convertValueToString(Object value);

	/** The value the database holds for this field: containers with their children, padding left out. */
	Object convertFieldToDBValue(Field field);
}
