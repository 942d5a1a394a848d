package t3.utils.docsview;

/**
 * What a clipboard copy of a field puts on the clipboard.
 */
public enum CopyFormat {
	/** The value as the views show it: strings without quotes, containers as JSON. */
	VALUE_AS_TEXT,
	/** The value as JSON. */
	VALUE,
	/** The field as a JSON object holding its name and value; a document as its JSON. */
	FIELD
}
