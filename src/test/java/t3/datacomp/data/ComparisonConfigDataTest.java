/*
 * Unit checks of the comparison configuration model, with no server or UI involved. They cover how
 * MatchFields finds a path under each MatchType, deep copying and removal by identity, the display
 * strings ComparisonConfigData derives from its settings, and ComparisonConfigData.fromMap
 * returning null for maps it cannot use. The config() helper builds one fixed configuration, and
 * the expected strings in several tests are written against its values.
 */
package t3.datacomp.data;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.google.common.collect.Sets;

import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.datacomp.data.MatchField.MatchType;
import t3.utils.connman.ConnectionInfo;
import t3.utils.document.Document;
import t3.utils.document.ObjectField;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.properties.FieldChecker;

/**
 * The rules the comparison configuration rests on: match types, _id matching, the text the
 * overview shows, and which loaded maps are refused.
 */
public class ComparisonConfigDataTest {

	/**
	 * Entries keep the order given, so get(0) in the tests is the first argument.
	 */
	private static MatchFields fields(MatchField... fields) {
		MatchFields result = new MatchFields();
		result.addAll(Arrays.asList(fields));
		return result;
	}

	private static ComparisonConfigData config() {
		ConnectionInfo info = new ConnectionInfo("local", "127.0.0.1", 27017);
		// matchOnId is true while customer.id is still entered as a match field, which lets the
		// _id test show that the entered field survives. The ignored list mixes an ANY_OCCURRENCE
		// entry with an ABSOLUTE_PATH one, giving the two forms seen in the expected text.
		return new ComparisonConfigData(new CollectionConfigData(info, "shop", "orders", "{}"),
				new CollectionConfigData(info, "shop", "orders", "{}"), true,
				fields(new MatchField("customer.id", MatchType.N_A)), CompareMode.IGNORE_FIELDS, null,
				fields(new MatchField("updated", MatchType.ANY_OCCURRENCE), new MatchField("meta.rev", MatchType.ABSOLUTE_PATH)));
	}

	@Test
	public void containsHonoursTheMatchType() throws Exception {
		// ABSOLUTE_PATH and N_A both match only the exact full path. "a.b" is found, but its
		// parent "a" is not, and neither is a longer path ending in it such as "x.a.b" or "x.n".
		MatchFields absolute = fields(new MatchField("a.b", MatchType.ABSOLUTE_PATH), new MatchField("n", MatchType.N_A));
		assertTrue(absolute.contains("a.b"));
		assertTrue(absolute.contains("n"));
		assertFalse(absolute.contains("x.a.b"));
		assertFalse(absolute.contains("a"));
		assertFalse(absolute.contains("x.n"));

		// ANY_OCCURRENCE matches when the last segment equals the name. "x.y.b" ends in b and
		// matches, while "x.bb" ends in bb and "b.c" ends in c, so neither does.
		MatchFields any = fields(new MatchField("b", MatchType.ANY_OCCURRENCE));
		assertTrue(any.contains("b"));
		assertTrue(any.contains("x.y.b"));
		assertFalse(any.contains("x.bb"));
		assertFalse(any.contains("b.c"));

		// contains also accepts a field taken from a converted Document. Field b under a matches
		// the ANY_OCCURRENCE name, while d under c does not.
		Document d = MongoConverter.convertToDocument(new JsonParserMongoDB().parse("{_id: 1, a: {b: 2}, c: {d: 3}}"), "d");
		assertTrue(any.contains(((ObjectField) d.getField("a")).getField("b")));
		assertFalse(any.contains(((ObjectField) d.getField("c")).getField("d")));
		// fromString must accept what toString produces, so a stored match type reads back as the
		// same constant.
		assertEquals(MatchType.ANY_OCCURRENCE, MatchType.fromString(MatchType.ANY_OCCURRENCE.toString()));
	}

	@Test
	public void copiesAreDeepAndRemovalIsByIdentity() {
		// Copying a null list gives an empty list.
		assertTrue(new MatchFields(null).isEmpty());
		// The two entries are equal in content, so only identity can tell them apart.
		MatchField blank1 = new MatchField("", MatchType.ABSOLUTE_PATH);
		MatchField blank2 = new MatchField("", MatchType.ABSOLUTE_PATH);
		MatchFields list = fields(blank1, blank2);
		MatchFields copy = new MatchFields(list);
		// Renaming the copy's entry leaves the original entry blank, so the copy holds its own
		// MatchField objects.
		copy.get(0).fieldName = "changed";
		assertEquals("", blank1.fieldName);

		// Although blank1 has the same content, only blank2 is removed, and blank1 stays at index
		// 0.
		assertTrue(list.removeByIdentity(blank2));
		assertSame(blank1, list.get(0));
		assertEquals(1, list.size());
	}

	@Test
	public void matchingOnIdKeepsTheEnteredFieldsAndTheTextsFollowTheModes() {
		ComparisonConfigData config = config();
		// While matchOnId is true the text shows "_id", yet getRawMatchFields still returns
		// customer.id. Switching matchOnId off brings the entered field back into the text.
		assertEquals("_id", config.getMatchFieldsToString());
		assertEquals("customer.id", config.getRawMatchFields().get(0).fieldName);
		assertEquals("All fields except: updated (any occurrence), meta.rev", config.getComparisonFieldsToString());
		config.setMatchOnId(false);
		assertEquals("customer.id", config.getMatchFieldsToString());
		config.setCompareMode(CompareMode.ALL_FIELDS);
		assertEquals("All fields", config.getComparisonFieldsToString());

		// Changing the copy's filter and clearing its ignored list must leave the original's "{}"
		// filter and both of its ignored entries.
		ComparisonConfigData copy = config.deepCopy();
		copy.getSourceConfig().setFilterQuery("{a: 1}");
		copy.getIgnoredFields().clear();
		assertEquals("{}", config.getSourceConfig().getFilterQuery());
		assertEquals(2, config.getIgnoredFields().size());
	}

	@Test
	public void unusableMapsGiveNull() {
		// Of the required keys a, b and c, only a is present, so b and c are reported.
		assertEquals(Sets.newHashSet("b", "c"), FieldChecker.getMissingFields(Arrays.asList("a", "b", "c"),
				Collections.singletonMap("a", "x")));

		// Each variant below copies a valid toMap result and changes one key, so any null it gets
		// comes from that key alone.
		Map<String, Object> good = config().toMap();
		assertNotNull(ComparisonConfigData.fromMap(good));

		Map<String, Object> missing = new HashMap<>(good);
		missing.remove("compareMode");
		assertNull(ComparisonConfigData.fromMap(missing));

		Map<String, Object> badMode = new HashMap<>(good);
		badMode.put("compareMode", "SOME_FIELDS");
		assertNull(ComparisonConfigData.fromMap(badMode));

		Map<String, Object> badList = new HashMap<>(good);
		// Plain strings in place of MatchField maps are refused.
		badList.put("matchFields", Arrays.asList("customer.id"));
		assertNull(ComparisonConfigData.fromMap(badList));

		Map<String, Object> badSide = new HashMap<>(good);
		// A side config holding only databaseName is refused, so the nested collection config is
		// checked as well.
		badSide.put("sourceConfig", Collections.singletonMap("databaseName", "shop"));
		assertNull(ComparisonConfigData.fromMap(badSide));
	}
}
