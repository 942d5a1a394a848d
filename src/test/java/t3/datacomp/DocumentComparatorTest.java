/*
 * Tests DocumentComparator.compare, which marks every field of a source and a target document with
 * a SyncType and links each field to its partner on the other side. The tests also check that
 * SourceTargetDocumentPair.padDocuments reads those marks to add padding fields for one-sided
 * content. A second test checks that ignored fields are still marked but do not make the documents
 * count as different.
 */
package t3.datacomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.mongodb.BasicDBObject;

import t3.datacomp.data.MatchField;
import t3.datacomp.data.MatchFields;
import t3.datacomp.ui.syncview.SourceTargetDocumentPair;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;
import t3.utils.document.SyncType;
import t3.utils.mongodb.MongoConverter;

/**
 * How a document pair is marked for the differences view, and how the view's padding reads it.
 */
public class DocumentComparatorTest {

	/**
	 * Turns the JSON into a document tree through the driver's parser; both documents of a test
	 * are built the same way.
	 */
	private static Document doc(String json) {
		return MongoConverter.convertToDocument(BasicDBObject.parse(json), "1");
	}

	/**
	 * Walks a dotted path: a segment under an array is read as an element index, under an object
	 * as a field name, so "arr.2" is the third element of arr.
	 */
	private static Field at(Document document, String path) {
		Field field = document;
		for (String name : path.split("\\."))
			field = field instanceof ArrayField ? ((ArrayField)field).getElement(Integer.parseInt(name)) : ((ObjectField)field).getField(name);
		return field;
	}

	@Test
	public void marksEveryFieldAndPaddingFollowsTheMarks() {
		Document source = doc("{_id: 1, same: 1, diff: 1, type: 1, srcOnly: {x: 1}, arr: [1, 2, 3], obj: {a: 1}, re: /a.c/i}");
		Document target = doc("{_id: 1, same: 1, diff: 2, type: NumberLong(1), trgOnly: 5, arr: [1, 9], obj: {a: 1}, re: /a.c/i}");
		// An empty MatchFields ignores nothing, so each difference below counts and compare
		// returns false.
		assertEquals(false, DocumentComparator.compare(source, target, new MatchFields()));

		// The roots themselves differ because of their children, and each side carries its own
		// side's mark.
		assertEquals(SyncType.DIFFERING_SOURCE_SIDE, source.getSyncType());
		assertEquals(SyncType.DIFFERING_TARGET_SIDE, target.getSyncType());
		assertEquals(SyncType.IDENTICAL, at(source, "same").getSyncType());
		assertSame(at(target, "same"), at(source, "same").getCorrespondingField());
		assertEquals(SyncType.DIFFERING_SOURCE_SIDE, at(source, "diff").getSyncType());
		assertEquals(SyncType.DIFFERING_TARGET_SIDE, at(target, "diff").getSyncType());
		// Both values are 1, but an int32 against an int64 is still a difference.
		assertEquals(SyncType.DIFFERING_TARGET_SIDE, at(target, "type").getSyncType());	// int32 against int64
		assertEquals(SyncType.SOURCE_ONLY_SOURCE_SIDE, at(source, "srcOnly.x").getSyncType());
		// Before padding, a field found on only one side has no partner at all.
		assertNull(at(source, "srcOnly").getCorrespondingField());
		assertEquals(SyncType.TARGET_ONLY_TARGET_SIDE, at(target, "trgOnly").getSyncType());
		// For [1, 2, 3] against [1, 9]: index 0 matches, index 1 differs (2 against 9), and index
		// 2 exists only in the source, so the array as a whole differs.
		assertEquals(SyncType.DIFFERING_SOURCE_SIDE, at(source, "arr").getSyncType());
		assertEquals(SyncType.IDENTICAL, at(source, "arr.0").getSyncType());
		assertEquals(SyncType.DIFFERING_TARGET_SIDE, at(target, "arr.1").getSyncType());
		assertEquals(SyncType.SOURCE_ONLY_SOURCE_SIDE, at(source, "arr.2").getSyncType());
		assertEquals(SyncType.IDENTICAL, at(target, "obj").getSyncType());
		assertEquals(SyncType.IDENTICAL, at(source, "re").getSyncType());	// equal regexes are distinct Pattern objects

		// the view pads the other side of each one-sided field, down to the leaves
		new SourceTargetDocumentPair(source, target).padDocuments();
		// Padding built the missing srcOnly object on the target side and put a partner for x
		// inside it, marked as the target side of source-only content.
		Field padding = at(source, "srcOnly.x").getCorrespondingField();
		assertTrue(padding.isPadding());
		assertEquals(SyncType.SOURCE_ONLY_TARGET_SIDE, padding.getSyncType());
		assertSame(at(target, "srcOnly"), padding.getParent());
		assertEquals(SyncType.TARGET_ONLY_SOURCE_SIDE, at(target, "trgOnly").getCorrespondingField().getSyncType());
		// The target's two-element array gets a third, padding element, so both sides line up row
		// by row.
		assertEquals(3, ((ArrayField)at(target, "arr")).getNumChildren());
	}

	@Test
	public void ignoredFieldsAndMismatchedTypesMarkedButOnlyCountedDifferencesSpread() {
		// Only k is equal on both sides: meta differs, and v is an object in the source but a
		// string in the target.
		Document source = doc("{_id: 1, meta: {t: 1}, v: {a: 1}, k: 1}");
		Document target = doc("{_id: 1, meta: {t: 2}, v: 'text', k: 1}");
		MatchFields ignored = new MatchFields();
		ignored.add(new MatchField("meta", MatchField.MatchType.ABSOLUTE_PATH));
		ignored.add(new MatchField("v", MatchField.MatchType.ANY_OCCURRENCE));
		// meta is ignored by its absolute path and v wherever it occurs, so the remaining
		// difference-free k lets compare return true.
		assertEquals(true, DocumentComparator.compare(source, target, ignored));

		// The ignored differences are marked on their own fields but do not reach the root.
		assertEquals(SyncType.IDENTICAL, source.getSyncType());
		assertEquals(SyncType.DIFFERING_SOURCE_SIDE, at(source, "meta").getSyncType());
		assertEquals(SyncType.DIFFERING_TARGET_SIDE, at(target, "meta.t").getSyncType());
		// an object against a string: both differ, the object's content has no partner
		assertEquals(SyncType.DIFFERING_TARGET_SIDE, at(target, "v").getSyncType());
		assertEquals(SyncType.SOURCE_ONLY_SOURCE_SIDE, at(source, "v.a").getSyncType());

		// The same pair with k changed from 1 to 2 has a difference that is not ignored, so
		// compare now returns false.
		assertEquals(false, DocumentComparator.compare(doc("{_id: 1, meta: {t: 1}, v: {a: 1}, k: 1}"), doc("{_id: 1, meta: {t: 2}, v: 'text', k: 2}"), ignored));
	}
}
