package t3.utils.document;

import t3.utils.DBValueConverter;

/**
 * The root of one document's field tree. A Document is itself an ObjectField (its fields are its
 * children) with no parent; the field named by idFieldName (normally "_id") gives its id.
 */
public class Document extends ObjectField {
	private final String idFieldName;

	/**
	 * @param name the text shown for the document, e.g. its id
	 * @param idFieldName the name of the id field, normally "_id"
	 */
	public Document(String name, String idFieldName) {
		// A document has no parent, which is how Field.getPathName and getDocRoot recognise the
		// root.
		super(null, name);
		this.idFieldName = idFieldName;
	}

	/** The id field; null when the document has none (e.g. a placeholder or a projection without it). */
	public Field getIdField() {
		return getField(idFieldName);
	}

	/**
	 * The id as the tree stores it (see MongoConverter.convertDBValueToFieldValue); null without id field.
	 */
	public Object getIdValue() {
		Field idField = getIdField();
		return idField == null ? null : idField.getValue();
	}

	/**
	 * The id as the database stores it, the key of the comparison's result rows; null without id field.
	 */
	public Object getRawIdValue(DBValueConverter converter) {
		Field idField = getIdField();
		// The conversion is done by the converter on each call; nothing is cached.
		return idField == null ? null : converter.convertFieldToDBValue(idField);
	}

	/** A document is the root: its path is empty. */
	@Override
	public String getPathName() {
		// An empty path keeps the document's name out of its fields' paths.
		return "";
	}
}
