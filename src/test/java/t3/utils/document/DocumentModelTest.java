/*
 * Checks the field tree MongoConverter builds from database objects: dotted paths and navigation,
 * how values and ids convert back to database form, and how padding lines up a source and a target
 * document for comparison. Each test parses or builds an object, converts it into a Document and
 * then walks or queries the resulting fields.
 */
package t3.utils.document;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.Binary;
import org.junit.Test;

import com.mongodb.BasicDBObject;

import t3.datacomp.DocumentComparator;
import t3.datacomp.data.MatchField;
import t3.datacomp.data.MatchFields;
import t3.datacomp.ui.syncview.SourceTargetDocumentPair;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

public class DocumentModelTest {
	private final MongoConverter converter = new MongoConverter();

	private static Document doc(String json) throws Exception {
		return MongoConverter.convertToDocument(new JsonParserMongoDB().parse(json), "d");
	}

	/** Dotted paths from the root, array elements by index; MatchFields compare those paths. */
	@Test
	public void pathsFromTheRootAndMatchFieldsByPath() throws Exception {
		Document d = doc("{_id: 1, a: {b: 2, arr: [10, {x: 'y'}]}}");
		ObjectField a = (ObjectField)d.getField("a");
		ArrayField arr = (ArrayField)a.getField("arr");
		Field x = ((ObjectField)arr.getElement(1)).getField("x");
		// Array elements appear in paths by index, so x under element 1 of arr is a.arr.1.x; the
		// document root's own path is empty.
		assertEquals("a.arr.1.x", x.getPathName());
		assertEquals("", d.getPathName());
		assertSame(d, x.getDocRoot());
		assertSame(arr, x.getParentArray());
		assertTrue(arr.getElement(0).isArrayElement());
		// Without array elements only the four named fields are listed, parents before children;
		// including elements adds arr.0, arr.1 and arr.1.x for a total of 7.
		assertEquals(Arrays.asList("_id", "a", "a.b", "a.arr"),
				d.getEmbeddedFields(false).stream().map(Field::getPathName).collect(Collectors.toList()));
		assertEquals(7, d.getEmbeddedFields(true).size());

		MatchFields matchFields = new MatchFields();
		// An absolute path matches only the field at exactly that path, so element 0 is not
		// matched.
		matchFields.add(new MatchField("a.arr.1.x", MatchField.MatchType.ABSOLUTE_PATH));
		assertTrue(matchFields.contains(x));
		assertFalse(matchFields.contains(arr.getElement(0)));

		// Paths follow current positions: removing element 0 shifts x from index 1 to index 0.
		arr.removeField(arr.getElement(0));
		assertEquals("a.arr.0.x", x.getPathName());
	}

	/** Values keep their type; the tree's id converts back to the raw database id (binary as Binary, equal by value). */
	@Test
	public void typesAndIdsSurviveTheConversion() throws Exception {
		// A raw byte array id becomes a BINARY field holding a Binary, which compares by content
		// where plain arrays would not.
		BasicDBObject dbo = new BasicDBObject("_id", new byte[] {1, 2}).append("n", 5L).append("d", new java.util.Date(0))
				.append("o", new BasicDBObject("k", 1));
		Document d = MongoConverter.convertToDocument(dbo, "x");
		assertEquals(FieldType.BINARY, d.getIdField().getType());
		assertEquals(new Binary(new byte[] {1, 2}), d.getIdValue());
		assertEquals(MongoConverter.convertDBValueToFieldValue(new byte[] {1, 2}), d.getIdValue());
		assertEquals(new Binary(new byte[] {1, 2}), d.getRawIdValue(converter));
		assertEquals(FieldType.INT64, d.getField("n").getType());
		assertEquals("NumberLong(5)", converter.convertValueToString(d.getField("n")));
		// Date 0 is the epoch, shown in shell notation with milliseconds and a Z suffix.
		assertEquals("ISODate(\"1970-01-01T00:00:00.000Z\")", converter.convertValueToString(d.getField("d").getValue()));
		assertEquals(new BasicDBObject("k", 1), d.getField("o").getValue());

		DocsContainer container = new DocsContainer("c");
		container.addDocument(doc("{_id: 7}"));
		container.addDocument(doc("{_id: 'k'}"));
		// Lookup by raw id finds the document whose id is k at index 1, and id 8 finds none.
		assertEquals(1, container.getDocumentIndex(container.getDocumentByRawId("k", converter)));
		assertNull(container.getDocumentByRawId(8, converter));
	}

	/**
	 * Padding gives one-sided fields a placeholder partner of the other side's kind under the
	 * partner container; placeholders never reach the database value.
	 */
	@Test
	public void paddingLinesUpOneSidedFieldsAndStaysOutOfValues() throws Exception {
		Document source = doc("{_id: 1, arr: [1, 2, 3], o: {p: 1}}");
		Document target = doc("{_id: 1, arr: [1, 2], t: 'x'}");
		source.setCorrespondingField(target);
		target.setCorrespondingField(source);
		// compare returns false because the two documents differ.
		assertFalse(DocumentComparator.compare(source, target, null));
		SourceTargetDocumentPair pair = new SourceTargetDocumentPair(source, target);
		// Padding adds placeholders: the target gets arr.2 for the source's third element and an
		// object o, and the source gets a partner for t.
		pair.padDocuments();

		ArrayField targetArr = (ArrayField)target.getField("arr");
		Field padding = targetArr.getLastElement();
		assertTrue(padding.isPadding());
		assertEquals("arr.2", padding.getPathName());
		assertEquals(SyncType.SOURCE_ONLY_TARGET_SIDE, padding.getSyncType());
		assertSame(((ArrayField)source.getField("arr")).getElement(2), padding.getCorrespondingField());
		assertTrue(target.getField("o") instanceof ObjectField);
		// t exists only in the target, so its padded partner on the source side is marked
		// TARGET_ONLY_SOURCE_SIDE.
		assertEquals(SyncType.TARGET_ONLY_SOURCE_SIDE, source.getField("t").getSyncType());
		// The array's value still holds two elements because padding stays out of database values;
		// likewise o is missing from the target's value.
		List<?> arrValue = (List<?>)targetArr.getValue();
		assertEquals(Arrays.asList(1, 2), arrValue);
		assertFalse(((BasicDBObject)target.getValue()).containsField("o"));

		// a field below a one-sided branch is copied with its topmost one-sided ancestor
		Field p = ((ObjectField)source.getField("o")).getField("p");
		assertSame(source.getField("o"), p.getTopMostOneSideOnlyField());
	}
}
