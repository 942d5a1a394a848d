package t3.datacomp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.Pair;
import org.bson.BSONObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.joda.time.DateTime;
import org.pmw.tinylog.Logger;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import t3.datacomp.data.CollectionConfigData;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.ComparisonResultData;
import t3.datacomp.data.MatchField;
import t3.datacomp.data.MatchFields;
import t3.datacomp.data.MultiMatchSet;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * Compares two MongoDB collections. First both sides are read through their filter queries and
 * grouped by match value (the _id or the match fields), keeping only _ids; then the 1:1 pairs are
 * fetched again in batches and compared field by field with DocumentComparator.
 */
public class MongoDataComparator extends DataComparator {

	/**
	 * This is the number of pairs fetched per $in query on each side.
	 */
	private static final int BATCH_SIZE = 500;
	/**
	 * 100_000_000 ns is 100 ms.
	 */
	private static final long PROGRESS_INTERVAL_NANOS = 100_000_000L;
	/** stands for a match field that a document lacks */
	private static final Object MISSING = new Object();

	private final Shell shell;
	private final MongoConverter mongoConverter = new MongoConverter();
	private long lastProgressAt;

	/** The raw _ids of the source and target documents that share one match value. */
	private static class Matches {
		final List<Object> sourceIds = new ArrayList<>(1);
		final List<Object> targetIds = new ArrayList<>(1);
	}

	/**
	 * @param shell the shell an error message is shown on when the comparison fails
	 */
	public MongoDataComparator(Shell shell) {
		this.shell = shell;
	}

	@Override
	public ComparisonResultData compare(ComparisonConfigData config, Object sourceClient, Object targetClient) {
		// The result is created outside the try, so the failure path still finishes and returns
		// it.
		ComparisonResultData result = new ComparisonResultData(config);
		fireStarted();
		try {
			DBCollection source = collection(sourceClient, config.getSourceConfig());
			DBCollection target = collection(targetClient, config.getTargetConfig());
			DBObject sourceQuery = new JsonParserMongoDB().parse(config.getSourceConfig().getFilterQuery());
			DBObject targetQuery = new JsonParserMongoDB().parse(config.getTargetConfig().getFilterQuery());
			int nSource = (int)source.count(sourceQuery);
			int nTarget = (int)target.count(targetQuery);
			fireDocsCount(nSource, nTarget);

			MatchFields matchFields = config.getMatchFields();
			// Insertion order keeps the groups, and so the result lists, in the order the
			// documents were read.
			Map<Object, Matches> matches = new LinkedHashMap<>();
			fireDescription("Reading source documents");
			// Progress is reported on one scale across both scans. With 300 source and 200 target
			// documents, both report out of 500, and the target scan starts at 300.
			scan(source, sourceQuery, matchFields, matches, result, true, 0, nSource + nTarget);
			if (!isCancelled()) {
				fireDescription("Reading target documents");
				scan(target, targetQuery, matchFields, matches, result, false, nSource, nSource + nTarget);
			}
			if (!isCancelled())
				comparePairs(source, sourceQuery, target, targetQuery, config, pairUp(matches, matchFields, result), result);
		} catch (Exception e) {
			Logger.error(e, "Comparison failed");
			// a failure after a cancel (e.g. the closed results tab's listener) is not reported
			boolean report = !isCancelled();
			// Cancelling marks the result as cancelled and stops the later steps from running.
			cancel();
			if (report && shell != null && !shell.isDisposed())
				shell.getDisplay().asyncExec(() -> {
					if (!shell.isDisposed())
						MessageDialog.openError(shell, "Comparison failed", String.valueOf(e.getMessage()));
				});
		}
		// These are set before fireFinished so that listeners see the finished result.
		result.setFinishedAt(new DateTime());
		result.setCancelled(isCancelled());
		fireFinished(result);
		return result;
	}

	private static DBCollection collection(Object client, CollectionConfigData config) {
		return ((MongoClient)client).getDB(config.getDatabaseName()).getCollection(config.getCollectionName());
	}

	/**
	 * Reads one side with a cursor and files each document's _id (byte[] as Binary) under its match
	 * value; documents lacking a match field are only counted.
	 */
	private void scan(DBCollection collection, DBObject query, MatchFields matchFields, Map<Object, Matches> matches,
			ComparisonResultData result, boolean isSource, int done, int total) {
		// try-with-resources closes the cursor when a cancel ends the loop early.
		try (DBCursor cursor = collection.find(query, projection(matchFields))) {
			while (cursor.hasNext() && !isCancelled()) {
				DBObject doc = cursor.next();
				Object key = matchKey(doc, matchFields);
				if (isSource)
					result.incNumSourceDocsAnalyzed();
				else
					result.incNumTargetDocsAnalyzed();
				if (key == MISSING) {
					if (isSource)
						result.incSourceDocsWithMissingMatchFields();
					else
						result.incTargetDocsMissingMatchFields();
				} else {
					Matches m = matches.computeIfAbsent(key, k -> new Matches());
					(isSource ? m.sourceIds : m.targetIds).add(MongoConverter.convertDBValueToFieldValue(doc.get("_id")));
				}
				// last is true on the final document, so the end of the scan is always reported.
				progress(++done, total, !cursor.hasNext());
			}
		}
	}

	/**
	 * Only _id and the top-level fields holding the match fields are read, unless a match field may
	 * occur anywhere.
	 */
	private static DBObject projection(MatchFields matchFields) {
		// A null projection reads whole documents, because an ANY_OCCURRENCE field can sit
		// anywhere. For example, "customer.id" projects only "customer".
		BasicDBObject projection = new BasicDBObject("_id", 1);
		for (MatchField field : matchFields) {
			if (field.matchType == MatchField.MatchType.ANY_OCCURRENCE)
				return null;
			projection.put(field.fieldName.split("\\.")[0], 1);
		}
		return projection;
	}

	/**
	 * The list of the match fields' values (just the _id when matching on _id), byte[] as Binary so
	 * that equal values match; MISSING when a match field is absent.
	 */
	private static Object matchKey(DBObject doc, MatchFields matchFields) {
		// A List equals another with equal elements in the same order, so equal values on both
		// sides land in the same group.
		List<Object> key = new ArrayList<>(matchFields.size());
		for (MatchField field : matchFields) {
			Object value = field.matchType == MatchField.MatchType.ANY_OCCURRENCE ? findAnywhere(doc, field.fieldName) : findAtPath(doc, field.fieldName);
			if (value == MISSING)
				return MISSING;
			key.add(MongoConverter.convertDBValueToFieldValue(value));
		}
		return key;
	}

	/** The value at a dotted path; numeric parts index into arrays. */
	private static Object findAtPath(Object value, String path) {
		// Limit -1 keeps trailing empty parts: "a." looks for an empty name under "a" instead of
		// becoming "a".
		for (String name : path.split("\\.", -1)) {
			// containsField is true for a field holding null, so null becomes part of the key.
			if (!(value instanceof BSONObject) || !((BSONObject)value).containsField(name))
				return MISSING;
			value = ((BSONObject)value).get(name);
		}
		return value;
	}

	/** The first value of a field with this name: on this level first, then in embedded documents and arrays in order. */
	private static Object findAnywhere(BSONObject object, String name) {
		// Lists are BSONObjects whose keys are indexes, so they get no name check here; only their
		// elements are searched.
		if (!(object instanceof List) && object.containsField(name))
			return object.get(name);
		for (String key : object.keySet()) {
			Object child = object.get(key);
			if (child instanceof BSONObject) {
				Object value = findAnywhere((BSONObject)child, name);
				if (value != MISSING)
					return value;
			}
		}
		return MISSING;
	}

	/**
	 * Sorts the match groups into the result: one-sided _ids, n:m sets, and the 1:1 pairs to compare,
	 * which are returned.
	 */
	private static List<Pair<Object, Object>> pairUp(Map<Object, Matches> matches, MatchFields matchFields, ComparisonResultData result) {
		List<Pair<Object, Object>> pairs = new ArrayList<>();
		for (Map.Entry<Object, Matches> entry : matches.entrySet()) {
			Matches m = entry.getValue();
			// For example, a group with one source and no target _id is source-only. Two sources
			// with one target form a multi-match set.
			if (m.targetIds.isEmpty())
				result.getSourceOnlyDocuments().addAll(m.sourceIds);
			else if (m.sourceIds.isEmpty())
				result.getTargetOnlyDocuments().addAll(m.targetIds);
			else if (m.sourceIds.size() == 1 && m.targetIds.size() == 1)
				pairs.add(new Pair<>(m.sourceIds.get(0), m.targetIds.get(0)));
			else {
				Map<String, Object> values = new LinkedHashMap<>();
				for (int i = 0; i < matchFields.size(); i++)
					values.put(matchFields.get(i).fieldName, ((List<?>)entry.getKey()).get(i));
				result.getMultiMatches().add(new MultiMatchSet(values, m.sourceIds, m.targetIds));
			}
		}
		// Clearing releases the groups before the pairs are fetched.
		matches.clear();
		return pairs;
	}

	private void comparePairs(DBCollection source, DBObject sourceQuery, DBCollection target, DBObject targetQuery,
			ComparisonConfigData config, List<Pair<Object, Object>> pairs, ComparisonResultData result) {
		fireDescription("Comparing matched documents");
		int done = 0;
		for (int start = 0; start < pairs.size() && !isCancelled(); start += BATCH_SIZE) {
			// subList is a view; pairs is not changed while the batch is in use.
			List<Pair<Object, Object>> batch = pairs.subList(start, Math.min(start + BATCH_SIZE, pairs.size()));
			List<Object> sourceIds = new ArrayList<>(batch.size());
			List<Object> targetIds = new ArrayList<>(batch.size());
			batch.forEach(p -> {
				sourceIds.add(p.getFirst());
				targetIds.add(p.getSecond());
			});
			Map<Object, DBObject> sourceDocs = fetch(source, sourceQuery, sourceIds);
			Map<Object, DBObject> targetDocs = fetch(target, targetQuery, targetIds);
			for (Pair<Object, Object> pair : batch) {
				if (isCancelled())
					break;
				DBObject s = sourceDocs.get(pair.getFirst());
				DBObject t = targetDocs.get(pair.getSecond());
				// a document deleted since it was read counts as differing, the view then shows it missing
				if (s != null && t != null && DocumentComparator.compare(MongoConverter.convertToDocument(s, mongoConverter.convertValueToString(pair.getFirst())),
						MongoConverter.convertToDocument(t, mongoConverter.convertValueToString(pair.getSecond())), config))
					result.incNumIdenticalDocs();
				else
					result.getDifferingDocuments().add(pair);
				// done counts only pairs actually compared, so a cancel stops it short of the
				// total.
				progress(++done, pairs.size(), done == pairs.size());
			}
		}
	}

	/** The documents with these _ids that still pass the filter query, by _id. */
	private static Map<Object, DBObject> fetch(DBCollection collection, DBObject query, List<Object> ids) {
		Map<Object, DBObject> result = new HashMap<>();
		// The filter is kept, so a document changed so that it no longer matches comes back
		// missing and counts as differing.
		BasicDBObject byIds = new BasicDBObject("$and", List.of(query, new BasicDBObject("_id", new BasicDBObject("$in", ids))));
		try (DBCursor cursor = collection.find(byIds)) {
			cursor.forEach(doc -> result.put(MongoConverter.convertDBValueToFieldValue(doc.get("_id")), doc));
		}
		return result;
	}

	/** Tells the listeners at most every 100 ms, and always at the end of a step. */
	private void progress(int done, int total, boolean last) {
		long now = System.nanoTime();
		if (last || now - lastProgressAt >= PROGRESS_INTERVAL_NANOS) {
			lastProgressAt = now;
			fireProgressed(done, total);
		}
	}
}
