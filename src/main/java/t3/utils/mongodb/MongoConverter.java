package t3.utils.mongodb;

import java.util.List;
import java.util.Map;

import org.bson.BSONObject;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Binary;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DBRef;

import t3.utils.DBValueConverter;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * Converts between the driver's values (DBObject, BasicDBList, byte[], ...) and the document tree.
 * The tree keeps each value with its FieldType; binary data is held as Binary so that equal values
 * compare equal, and objects/arrays as BasicDBObject/BasicDBList.
 */
public class MongoConverter implements DBValueConverter {
	/**
	 * Shell notation writes values like NumberLong(5) and ObjectId("...").
	 */
	private static final JsonWriterSettings SHELL = JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build();

	/**
	 * The field tree of a driver document; its "_id" field gives the document's id.
	 *
	 * @param name the text shown for the document
	 */
	public static Document convertToDocument(DBObject dbo, String name) {
		Document document = new Document(name, "_id");
		// The document is normalised first, so addChildren always sees BasicDBObject and
		// BasicDBList values.
		addChildren(document, convertDBValueToFieldValue(dbo));
		return document;
	}

	/**
	 * A field (with its children for objects and arrays) holding a driver value.
	 */
	public static Field convertToField(Field parent, String name, Object dbValue) {
		Object value = convertDBValueToFieldValue(dbValue);
		// A BasicDBList is also a BSONObject, so arrays take this branch too and the List check
		// picks ArrayField.
		if (value instanceof BSONObject) {
			ContainerField container = value instanceof List ? new ArrayField(parent, name) : new ObjectField(parent, name);
			addChildren(container, value);
			return container;
		}
		return new Field(parent, name, FieldType.fromValue(value), value);
	}

	private static void addChildren(ContainerField container, Object value) {
		// This cast holds only because callers pass values already normalised to BSONObject.
		BSONObject bson = (BSONObject)value;
		for (String key : bson.keySet())
			container.addField(convertToField(container, key, bson.get(key)));
	}

	/**
	 * The value as the tree stores it: byte[] becomes Binary, a DBRef its {$ref, $id} object (the
	 * same in the database), maps and lists become BasicDBObject/BasicDBList (their contents
	 * converted too), anything else stays as it is.
	 */
	public static Object convertDBValueToFieldValue(Object dbValue) {
		if (dbValue instanceof byte[])
			return new Binary((byte[])dbValue);
		if (dbValue instanceof DBRef) {
			DBRef ref = (DBRef)dbValue;
			// The id is normalised too; for example, a byte[] id becomes Binary.
			BasicDBObject result = new BasicDBObject("$ref", ref.getCollectionName()).append("$id", convertDBValueToFieldValue(ref.getId()));
			// $db is added only when the reference names a database.
			return ref.getDatabaseName() == null ? result : result.append("$db", ref.getDatabaseName());
		}
		// Lists are handled before BSONObject so that a BasicDBList stays an array and is not
		// copied as an object keyed "0", "1", ...
		if (dbValue instanceof List) {
			BasicDBList list = new BasicDBList();
			for (Object element : (List<?>)dbValue)
				list.add(convertDBValueToFieldValue(element));
			return list;
		}
		if (dbValue instanceof BSONObject || dbValue instanceof Map) {
			// Plain Maps are wrapped so that both kinds are walked by keySet in their own key
			// order.
			BSONObject bson = dbValue instanceof BSONObject ? (BSONObject)dbValue : new BasicDBObject((Map<?, ?>)dbValue);
			BasicDBObject result = new BasicDBObject();
			for (String key : bson.keySet())
				result.put(key, convertDBValueToFieldValue(bson.get(key)));
			return result;
		}
		// Null and scalar values pass through unchanged.
		return dbValue;
	}

	/**
	 * The reverse of convertDBValueToFieldValue: the value as the driver writes it to the database.
	 * Binary stays Binary (the driver writes it as it writes byte[]), so that a raw id equals the
	 * comparison's ids by value.
	 */
	public static Object convertFieldValueToDBValue(Object value) {
		// Fresh copies are returned, so the result shares no container with the tree's values.
		if (value instanceof List) {
			BasicDBList list = new BasicDBList();
			for (Object element : (List<?>)value)
				list.add(convertFieldValueToDBValue(element));
			return list;
		}
		if (value instanceof BSONObject) {
			BasicDBObject result = new BasicDBObject();
			for (String key : ((BSONObject)value).keySet())
				result.put(key, convertFieldValueToDBValue(((BSONObject)value).get(key)));
			return result;
		}
		return value;
	}

	@Override
	public Object convertFieldToDBValue(Field field) {
		return convertFieldValueToDBValue(field.getValue());
	}

	/**
	 * Strings as they are; other values in the shell's notation, e.g. ObjectId("..."),
	 * ISODate("..."), NumberLong(5), { "a" : 1 }; a Field gives the text of its value.
	 */
	@Override
	public String convertValueToString(Object value) {
		if (value instanceof Field)
			value = ((Field)value).getValue();
		// Strings are returned without quotes or escaping.
		if (value instanceof String)
			return (String)value;
		// The round trip turns byte[] and DBRef into their stored form before writing.
		Object dbValue = convertFieldValueToDBValue(convertDBValueToFieldValue(value));
		if (dbValue instanceof BasicDBObject)
			return ((BasicDBObject)dbValue).toJson(SHELL);
		// Written as the value of a one-field document, then cut out of it.
		String json = new BasicDBObject("v", dbValue).toJson(SHELL);
		// For example, {"v" : NumberLong(5)} gives NumberLong(5). The first ':' follows the key
		// "v" and the last '}' closes the wrapper, so colons and braces inside the value are kept.
		return json.substring(json.indexOf(':') + 1, json.lastIndexOf('}')).trim();
	}
}
