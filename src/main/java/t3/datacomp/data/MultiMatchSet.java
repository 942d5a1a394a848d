package t3.datacomp.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;

import t3.utils.json.JSONEscapers;
import t3.utils.mongodb.MongoConverter;

/**
 * One set of source and target documents sharing the same match value(s), where at least one side
 * holds more than one document (an n:m match). Keeps the raw _id values only.
 */
public class MultiMatchSet {

	/** match field name to its value, in the order of the configured match fields */
	private final Map<String, Object> matchValues;
	private final List<Object> sourceRawIds;
	private final List<Object> targetRawIds;

	public MultiMatchSet(Map<String, Object> matchValues, List<Object> sourceRawIds, List<Object> targetRawIds) {
		// Copies keep the set apart from later changes to the caller's map and lists;
		// LinkedHashMap keeps the given order for display.
		this.matchValues = new LinkedHashMap<>(matchValues);
		this.sourceRawIds = new ArrayList<>(sourceRawIds);
		this.targetRawIds = new ArrayList<>(targetRawIds);
	}

	public Object getMatchValue(String fieldName) {
		return matchValues.get(fieldName);
	}

	public List<Object> getSourceRawIds() {
		return sourceRawIds;
	}

	public List<Object> getTargetRawIds() {
		return targetRawIds;
	}

	/**
	 * The match field names and their values for display, each joined with ", ".
	 */
	public Pair<String, String> matchValuesToString() {
		MongoConverter converter = new MongoConverter();
		// Keys and values are joined in the same map order, so the nth name lines up with the nth
		// value.
		return new Pair<>(
				matchValues.keySet().stream().map(JSONEscapers.STRING_ESCAPER_DISPLAY::escape).collect(Collectors.joining(", ")),
				matchValues.values().stream().map(v -> JSONEscapers.STRING_ESCAPER_DISPLAY.escape(converter.convertValueToString(v))).collect(Collectors.joining(", ")));
	}

	/**
	 * First: the number of source documents with several target matches; second: the number of
	 * target documents with several source matches.
	 */
	public static Pair<Integer, Integer> calcMultiMatchStats(Collection<MultiMatchSet> multiMatches) {
		// An empty collection gives (0, 0).
		int sourceDocs = 0;
		int targetDocs = 0;
		// One source with three targets adds 1 to sourceDocs and nothing to targetDocs; two
		// sources with two targets add 2 to each.
		for (MultiMatchSet set : multiMatches) {
			if (set.targetRawIds.size() > 1)
				sourceDocs += set.sourceRawIds.size();
			if (set.sourceRawIds.size() > 1)
				targetDocs += set.targetRawIds.size();
		}
		return new Pair<>(sourceDocs, targetDocs);
	}
}
