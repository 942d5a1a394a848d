/*
 * Maps each BSON value type to an enum constant with the label shown for it, and sorts driver
 * values into those constants. fromValue tests the value's Java class in a fixed order and returns
 * the first match, so a class matching several tests takes the earliest one. A value of any class
 * not tested is rejected with IllegalArgumentException.
 */
package t3.utils.document;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.BsonTimestamp;
import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

/**
 * The BSON type of a field's value.
 */
public enum FieldType {
	DOUBLE("Double"), STRING("String"), OBJECT("Object"), ARRAY("Array"), BINARY("Binary"), OBJECT_ID("ObjectId"),
	BOOLEAN("Boolean"), DATE("Date"), NULL("Null"), REGEX("Regex"), JAVASCRIPT("JavaScript"), SYMBOL("Symbol"),
	JAVASCRIPT_WITH_SCOPE("JavaScript with scope"), INT32("Int32"), TIMESTAMP("Timestamp"), INT64("Int64"),
	DECIMAL128("Decimal128"), MIN_KEY("MinKey"), MAX_KEY("MaxKey");

	private final String displayName;

	FieldType(String displayName) {
		this.displayName = displayName;
	}

	/** The name the type column shows, e.g. "Int32". */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * The type of a value as the driver reads it (DBObject, BasicDBList, ObjectId, Date, ...).
	 */
	public static FieldType fromValue(Object value) {
		// A null value is handled first, so every later instanceof test sees a real object.
		if (value == null) return NULL;
		// Float values are also reported as DOUBLE.
		if (value instanceof Double || value instanceof Float) return DOUBLE;
		if (value instanceof String) return STRING;
		// List is tested before BSONObject because the driver's BasicDBList is both; without this
		// order an array would come out as OBJECT.
		if (value instanceof List) return ARRAY;
		if (value instanceof BSONObject || value instanceof Map) return OBJECT;
		if (value instanceof Binary || value instanceof byte[] || value instanceof UUID) return BINARY;
		if (value instanceof ObjectId) return OBJECT_ID;
		if (value instanceof Boolean) return BOOLEAN;
		if (value instanceof Date) return DATE;
		if (value instanceof Pattern) return REGEX;
		// CodeWScope is a subclass of Code, so it must be tested first or it would be classed as
		// plain JAVASCRIPT.
		if (value instanceof CodeWScope) return JAVASCRIPT_WITH_SCOPE;
		if (value instanceof Code) return JAVASCRIPT;
		if (value instanceof Symbol) return SYMBOL;
		// Short and Byte are widened to INT32.
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) return INT32;
		if (value instanceof BSONTimestamp || value instanceof BsonTimestamp) return TIMESTAMP;
		if (value instanceof Long) return INT64;
		if (value instanceof Decimal128) return DECIMAL128;
		if (value instanceof MinKey) return MIN_KEY;
		if (value instanceof MaxKey) return MAX_KEY;
		throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
	}
}
