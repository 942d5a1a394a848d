/*
 * Runs MongoDataComparator.compare against a fresh in-memory server per test, with source
 * documents in t.src and target documents in t.trg. It checks how documents pair up on _id or on
 * match fields, how the compare modes decide which differences count, and how the source filter
 * limits what is read. It also covers how a cancel or a failed run ends. The config helper turns
 * each test's choices into a ComparisonConfigData, and run compares with one client serving both
 * sides.
 */
package t3.datacomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static t3.TestSupport.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.bson.types.Binary;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import t3.TestSupport;
import t3.datacomp.data.CollectionConfigData;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.datacomp.data.ComparisonResultData;
import t3.datacomp.data.MatchField.MatchType;
import t3.datacomp.data.MatchFields;
import t3.datacomp.data.MultiMatchSet;
import t3.utils.connman.ConnectionInfo;

/**
 * The comparison's rules against the in-memory server: pairing on _id and on match fields, the
 * compare modes, filters, and the cancelled and failed ends.
 */
public class MongoDataComparatorTest {

	/**
	 * Started anew before each test, so no test sees another's documents.
	 */
	private MongoServer server;
	private MongoClient client;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		client = TestSupport.client(server);
	}

	@After
	public void tearDown() {
		// The client is closed before the server it is connected to is shut down.
		client.close();
		server.shutdownNow();
	}

	/**
	 * A null matchFields means pairing on _id. The fields argument fills the compare-fields slot
	 * only in SPECIFIC_FIELDS mode and the ignored-fields slot only in IGNORE_FIELDS mode. The
	 * target filter is always {}.
	 */
	private ComparisonConfigData config(String sourceFilter, MatchFields matchFields, CompareMode mode, MatchFields fields) {
		ConnectionInfo info = new ConnectionInfo("local", "127.0.0.1", TestSupport.port(server));
		return new ComparisonConfigData(new CollectionConfigData(info, "t", "src", sourceFilter), new CollectionConfigData(info, "t", "trg", "{}"),
				matchFields == null, matchFields, mode, mode == CompareMode.SPECIFIC_FIELDS ? fields : null, mode == CompareMode.IGNORE_FIELDS ? fields : null);
	}

	private ComparisonResultData run(ComparisonConfigData config) {
		// The same client reads both collections.
		return new MongoDataComparator(null).compare(config, client, client);
	}

	@Test
	public void pairsOnIdAndTellsTheListener() {
		// Ids 1 and 2 exist on both sides, 3 only in the source and 4 only in the target.
		insert(client, "src", "{_id: 1, v: 1}", "{_id: 2, v: 1}", "{_id: 3, v: 1}");
		insert(client, "trg", "{_id: 1, v: 1}", "{_id: 2, v: 2}", "{_id: 4, v: 1}");
		List<String> events = new ArrayList<>();
		MongoDataComparator comparator = new MongoDataComparator(null);
		comparator.addDataComparatorListener(new DataComparatorListener() {
			public void comparisonStarted() { events.add("started"); }
			public void setComparisonDocsCount(int nSourceDocs, int nTargetDocs) { events.add(nSourceDocs + "+" + nTargetDocs); }
			public void setComparisonDescription(String description) { events.add(description); }
			// Only the final progress step is recorded, so the expected event list does not depend
			// on how often progress is reported.
			public void comparisonProgressed(int done, int total) { if (done == total) events.add(done + "/" + total); }
			public void comparisonFinished(ComparisonResultData resultData, boolean cancelled) { events.add("finished " + cancelled); }
		});
		ComparisonResultData result = comparator.compare(config("{}", null, CompareMode.ALL_FIELDS, null), client, client);

		// 3+3 are the document counts; 6/6 means three source and three target documents were
		// read; 2/2 means the two pairs on _id (1 and 2) were compared.
		assertEquals(Arrays.asList("started", "3+3", "Reading source documents", "Reading target documents", "6/6",
				"Comparing matched documents", "2/2", "finished false"), events);
		assertEquals(3, result.getNumSourceDocsAnalyzed());
		assertEquals(1, result.getNumIdenticalDocs());
		// Id 1 is identical, while id 2 differs (v 1 against 2) and is reported as a pair of raw
		// ids.
		assertEquals(Arrays.asList(new Pair<Object, Object>(2, 2)), result.getDifferingDocuments());
		assertEquals(Arrays.asList(3), result.getSourceOnlyDocuments());
		assertEquals(Arrays.asList(4), result.getTargetOnlyDocuments());
		assertTrue(result.getMultiMatches().isEmpty());
		assertFalse(result.isCancelled());
	}

	@Test
	public void matchFieldsGroupDocumentsIntoPairsSetsAndMissing() {
		// By k.code, A pairs 1 with 11, and B gives 2 and 3 against 12. Source 4 has no k, and
		// source 5 holds code only inside an array. Target 13 has code only at the top, and target
		// 14's D has no source partner.
		insert(client, "src", "{_id: 1, k: {code: 'A'}, x: 1}", "{_id: 2, k: {code: 'B'}}", "{_id: 3, k: {code: 'B'}}", "{_id: 4, x: 1}",
				"{_id: 5, list: [{code: 'C'}]}");
		insert(client, "trg", "{_id: 11, k: {code: 'A'}, x: 1}", "{_id: 12, k: {code: 'B'}}", "{_id: 13, code: 'C'}", "{_id: 14, k: {code: 'D'}}");
		// Paired documents have different _id values, so _id must be ignored for any pair to be
		// identical.
		MatchFields ignoreId = matchFields(MatchType.ABSOLUTE_PATH, "_id");

		ComparisonResultData byPath = run(config("{}", matchFields(MatchType.ABSOLUTE_PATH, "k.code"), CompareMode.IGNORE_FIELDS, ignoreId));
		assertEquals(1, byPath.getNumIdenticalDocs());
		assertEquals(2, byPath.getSourceDocsWithMissingMatchFields());	// _id 4 and 5
		assertEquals(1, byPath.getTargetDocsMissingMatchFields());	// _id 13
		assertEquals(Arrays.asList(14), byPath.getTargetOnlyDocuments());
		MultiMatchSet set = byPath.getMultiMatches().get(0);
		assertEquals("B", set.getMatchValue("k.code"));
		// Two source documents share one target match, so they form a multi-match set rather than
		// pairs.
		assertEquals(Arrays.asList(2, 3), set.getSourceRawIds());
		assertEquals(Arrays.asList(12), set.getTargetRawIds());
		assertEquals(new Pair<>("k.code", "B"), set.matchValuesToString());
		// no source document has several target matches; one target document has several source matches
		assertEquals(new Pair<>(0, 1), MultiMatchSet.calcMultiMatchStats(byPath.getMultiMatches()));

		// any occurrence also finds 'code' at the top and inside arrays
		ComparisonResultData anywhere = run(config("{}", matchFields(MatchType.ANY_OCCURRENCE, "code"), CompareMode.IGNORE_FIELDS, ignoreId));
		// With any occurrence, only source 4 lacks code, and every target document has one.
		assertEquals(1, anywhere.getSourceDocsWithMissingMatchFields());
		assertEquals(0, anywhere.getTargetDocsMissingMatchFields());
		// 5 and 13 now pair on code C but differ, since one holds list and the other a top-level
		// code.
		assertEquals(Arrays.asList(new Pair<Object, Object>(5, 13)), anywhere.getDifferingDocuments());
	}

	/** The driver reads generic binary values as byte[], which equal only themselves: binary ids still pair up by value. */
	@Test
	public void binaryIdsPairUpByValue() {
		insert(client, "src", "{_id: BinData(0, 'AQID'), v: 1}", "{_id: BinData(0, 'BAU='), v: 2}");
		insert(client, "trg", "{_id: BinData(0, 'AQID'), v: 1}", "{_id: BinData(0, 'BAU='), v: 3}");
		ComparisonResultData result = run(config("{}", null, CompareMode.ALL_FIELDS, null));
		assertEquals(1, result.getNumIdenticalDocs());
		// The first pair is identical. The second pair differs on v (2 against 3) and is reported
		// as Binary values, so its ids were matched by content.
		assertEquals(Arrays.asList(new Pair<Object, Object>(new Binary(new byte[] {4, 5}), new Binary(new byte[] {4, 5}))), result.getDifferingDocuments());
		assertTrue(result.getSourceOnlyDocuments().isEmpty() && result.getTargetOnlyDocuments().isEmpty());
	}

	@Test
	public void compareModesDecideWhichDifferencesCount() {
		insert(client, "src", "{_id: 1, a: 1, b: 1, n: {c: 1}}");
		insert(client, "trg", "{_id: 1, a: 1, b: 2, n: {c: 2}}");
		// Here a is equal while b and n.c differ. Comparing only a gives identical, but adding n
		// brings n.c in. Ignoring b alone leaves n.c, whereas ignoring b and n, or b and c
		// anywhere, leaves no difference.
		assertEquals(0, run(config("{}", null, CompareMode.ALL_FIELDS, null)).getNumIdenticalDocs());
		assertEquals(1, run(config("{}", null, CompareMode.SPECIFIC_FIELDS, matchFields(MatchType.ABSOLUTE_PATH, "a"))).getNumIdenticalDocs());
		// a compare field takes its whole subtree in
		assertEquals(0, run(config("{}", null, CompareMode.SPECIFIC_FIELDS, matchFields(MatchType.ABSOLUTE_PATH, "a", "n"))).getNumIdenticalDocs());
		assertEquals(0, run(config("{}", null, CompareMode.SPECIFIC_FIELDS, matchFields(MatchType.ANY_OCCURRENCE, "c"))).getNumIdenticalDocs());
		assertEquals(0, run(config("{}", null, CompareMode.IGNORE_FIELDS, matchFields(MatchType.ABSOLUTE_PATH, "b"))).getNumIdenticalDocs());
		assertEquals(1, run(config("{}", null, CompareMode.IGNORE_FIELDS, matchFields(MatchType.ABSOLUTE_PATH, "b", "n"))).getNumIdenticalDocs());
		assertEquals(1, run(config("{}", null, CompareMode.IGNORE_FIELDS, matchFields(MatchType.ANY_OCCURRENCE, "b", "c"))).getNumIdenticalDocs());
	}

	@Test
	public void filterQueryNarrowsWhatIsRead() {
		insert(client, "src", "{_id: 1, v: 1}", "{_id: 2, v: 2}", "{_id: 3, v: 3}");
		insert(client, "trg", "{_id: 1, v: 1}");
		// The filter applies only to the source: ids 1 and 2 are read and id 3 never is, so id 2
		// is source-only.
		ComparisonResultData result = run(config("{v: {$lt: 3}}", null, CompareMode.ALL_FIELDS, null));
		assertEquals(2, result.getNumSourceDocsAnalyzed());
		assertEquals(Arrays.asList(2), result.getSourceOnlyDocuments());
	}

	@Test
	public void cancelOrFailureEndsTheComparisonAsCancelled() {
		insert(client, "src", "{_id: 1}");
		insert(client, "trg", "{_id: 1}");
		MongoDataComparator comparator = new MongoDataComparator(null);
		// A cancel made before compare still yields a result: it is marked cancelled, has nothing
		// analyzed, and has a finish time.
		comparator.cancel();
		ComparisonResultData cancelled = comparator.compare(config("{}", null, CompareMode.ALL_FIELDS, null), client, client);
		assertTrue(cancelled.isCancelled());
		assertEquals(0, cancelled.getNumSourceDocsAnalyzed());
		assertTrue(cancelled.getFinishedAt() != null);

		// The unfinished filter makes the comparison fail, and the failure comes back as a
		// cancelled result rather than as an exception.
		ComparisonResultData failed = run(config("{v: ", null, CompareMode.ALL_FIELDS, null));
		assertTrue(failed.isCancelled());
		assertEquals(0, failed.getNumIdenticalDocs());
	}
}
