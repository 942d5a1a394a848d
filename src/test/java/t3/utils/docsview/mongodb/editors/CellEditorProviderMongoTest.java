/*
 * Checks how CellEditorProviderMongo turns edited text into a value of a chosen field type. Plain
 * text and the exact string MongoConverter shows for a value must both convert to an equal value.
 * Text that does not fit the type must raise IllegalArgumentException naming that type.
 */
package t3.utils.docsview.mongodb.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;

import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.junit.Test;

import com.mongodb.BasicDBObject;

import t3.utils.document.FieldType;
import t3.utils.mongodb.MongoConverter;

/**
 * The value that typed text stands for: the views' own notation and plain text are taken, text
 * that is no value of the chosen type is refused.
 */
public class CellEditorProviderMongoTest {
	private final CellEditorProviderMongo provider = new CellEditorProviderMongo();
	private final MongoConverter converter = new MongoConverter();

	@Test
	public void textAsTheViewsShowItOrPlainBecomesAValueOfTheChosenType() {
		// Strings are taken as typed, surrounding spaces included.
		assertEquals(" a ", provider.textToValue(" a ", FieldType.STRING));
		assertEquals(5, provider.textToValue("5", FieldType.INT32));
		assertEquals(5L, provider.textToValue("5", FieldType.INT64));
		// The converter's display form for a long must parse back to the same Long, so values
		// shown in the views can be edited as they stand.
		assertEquals(5L, provider.textToValue(converter.convertValueToString(5L), FieldType.INT64));
		assertEquals(2.5, provider.textToValue("2.5", FieldType.DOUBLE));
		assertEquals(Decimal128.parse("2.5"), provider.textToValue("2.5", FieldType.DECIMAL128));
		assertEquals(true, provider.textToValue("true", FieldType.BOOLEAN));
		ObjectId id = new ObjectId();
		assertEquals(id, provider.textToValue(id.toHexString(), FieldType.OBJECT_ID));
		assertEquals(id, provider.textToValue(converter.convertValueToString(id), FieldType.OBJECT_ID));
		Date date = Date.from(Instant.parse("2020-01-31T00:00:00Z"));
		// A bare date is read as midnight UTC, equal to the instant built above.
		assertEquals(date, provider.textToValue("2020-01-31", FieldType.DATE));
		assertEquals(date, provider.textToValue(converter.convertValueToString(date), FieldType.DATE));
		assertNull(provider.textToValue("null", FieldType.NULL));
		assertEquals(new BasicDBObject("a", 1).append("b", Arrays.asList(2)), provider.textToValue("{a: 1, b: [2]}", FieldType.OBJECT));
		assertEquals(Arrays.asList(1, "x"), provider.textToValue("[1, 'x']", FieldType.ARRAY));
	}

	@Test
	public void textThatIsNoValueOfTheTypeIsRefused() {
		// Each pair is text and a type it does not fit: 3000000000 exceeds Int32's maximum of
		// 2147483647, 1.5 is no whole number, [1] is an array rather than an object and {a: 1 is
		// unterminated.
		Object[][] cases = {{"abc", FieldType.INT32}, {"3000000000", FieldType.INT32}, {"1.5", FieldType.INT64},
				{"'s'", FieldType.DOUBLE}, {"yes", FieldType.BOOLEAN}, {"2020-13-01", FieldType.DATE},
				{"xyz", FieldType.OBJECT_ID}, {"[1]", FieldType.OBJECT}, {"{a: 1", FieldType.OBJECT}};
		for (Object[] c : cases) {
			FieldType type = (FieldType)c[1];
			try {
				provider.textToValue((String)c[0], type);
				fail(c[0] + " taken as " + type);
			} catch (IllegalArgumentException e) {
				// The message must contain the type's display name, so the user sees which type
				// refused the text.
				assertTrue(e.getMessage(), e.getMessage().contains(type.getDisplayName()));
			}
		}
	}
}
