package t3.utils.docsview.mongodb.editors;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.FieldType;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * Value editing for MongoDB. Strings are taken as typed; other values in the shell's notation, as
 * the views show them (5, NumberLong(5), ObjectId("..."), ISODate("..."), /a/i, {"a": 1}, [1, 2]).
 * Numbers are converted to the chosen number type when they fit it, and an ObjectId may also be
 * typed as its 24 hex digits, a date as ISO-8601 text (2020-01-31, 2020-01-31T10:00:00Z).
 */
public class CellEditorProviderMongo extends CellEditorProvider {
	private static final List<FieldType> EDITABLE_TYPES = Arrays.asList(FieldType.STRING, FieldType.INT32, FieldType.INT64,
			FieldType.DOUBLE, FieldType.DECIMAL128, FieldType.BOOLEAN, FieldType.DATE, FieldType.OBJECT_ID, FieldType.NULL,
			FieldType.OBJECT, FieldType.ARRAY, FieldType.REGEX, FieldType.BINARY, FieldType.TIMESTAMP);
	/**
	 * Marker for text that does not parse, kept apart from every value the parser can return, null
	 * included.
	 */
	private static final Object NOT_JSON = new Object();

	@Override
	public List<FieldType> getEditableTypes() {
		return EDITABLE_TYPES;
	}

	@Override
	public Object textToValue(String text, FieldType type) {
		// Strings are returned as typed, untrimmed, so leading and trailing spaces stay part of
		// the value.
		if (type == FieldType.STRING)
			return text;
		String trimmed = text.trim();
		// The bare 24 hex digits are taken before parsing, so an ObjectId need not be written as
		// ObjectId("...").
		if (type == FieldType.OBJECT_ID && ObjectId.isValid(trimmed))
			return new ObjectId(trimmed);
		Object value = parse(trimmed);
		try {
			switch (type) {
			// Exact conversion of the number's text: 5.0 gives 5, while 5.5 or 3000000000 throws
			// ArithmeticException and is reported as invalid.
			case INT32: return new BigDecimal(number(value, text, type)).intValueExact();
			case INT64: return new BigDecimal(number(value, text, type)).longValueExact();
			case DOUBLE: return Double.parseDouble(number(value, text, type));
			case DECIMAL128: return Decimal128.parse(number(value, text, type));
			case DATE:
				// A value already parsed as a date goes on to the checks below; anything else is
				// tried as ISO-8601 text.
				if (!(value instanceof Date))
					return parseDate(trimmed);
				break;
			default:
				break;
			}
		} catch (ArithmeticException | NumberFormatException | DateTimeParseException e) {
			throw invalid(text, type);
		}
		// Reached only for the types the switch lets through and for a parsed date.
		if (value == NOT_JSON)
			throw invalid(text, type);
		value = MongoConverter.convertDBValueToFieldValue(value);
		// The converted value's type must equal the chosen one, e.g. {"a": 1} is refused when
		// ARRAY is chosen.
		if (FieldType.fromValue(value) != type)
			throw invalid(text, type);
		return value;
	}

	/** The value of the text in the shell's notation; NOT_JSON if it is none. */
	private static Object parse(String text) {
		try {
			// Wrapping the text as the value of a one-key object lets the document parser read a
			// single value of any kind.
			return new JsonParserMongoDB().parse("{\"v\": " + text + "}").get("v");
		} catch (JsonParseException e) {
			return NOT_JSON;
		}
	}

	private static String number(Object value, String text, FieldType type) {
		if (!(value instanceof Number))
			throw invalid(text, type);
		return value.toString();
	}

	private static Date parseDate(String text) {
		try {
			return Date.from(Instant.parse(text));
		} catch (DateTimeParseException e) {
			// not with a time zone
		}
		// Text without a zone is taken as UTC: with a 'T' as a date-time, otherwise 2020-01-31
		// becomes midnight UTC of that day.
		if (text.contains("T"))
			return Date.from(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC));
		return Date.from(LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant());
	}

	private static IllegalArgumentException invalid(String text, FieldType type) {
		return new IllegalArgumentException("'" + text + "' is not a valid " + type.getDisplayName() + " value.");
	}
}
