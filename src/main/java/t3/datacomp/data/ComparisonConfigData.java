/*
 * Holds the settings of one comparison and turns them into a map of plain values (toMap) and back
 * (fromMap). MongoDataComparator reads the collection configs, the filter queries and
 * getMatchFields. DocumentComparator picks compareFields or ignoredFields by compareMode. Every
 * field list goes through its setter, both in the constructor and later, so each instance keeps
 * its own lists.
 */
package t3.datacomp.data;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.properties.FieldChecker;

/**
 * One comparison: source and target collections, how their documents are matched and which of
 * their fields are compared.
 */
public class ComparisonConfigData {

	public enum CompareMode {
		ALL_FIELDS, SPECIFIC_FIELDS, IGNORE_FIELDS
	}

	/**
	 * toMap and fromMap both look keys up by position (0 to 6), so reordering or inserting a name
	 * here changes what both of them read and write.
	 */
	private static final List<String> KEYS = Arrays.asList("sourceConfig", "targetConfig", "isMatchOnId",
			"matchFields", "compareMode", "compareFields", "ignoredFields");

	private final CollectionConfigData sourceConfig;
	private final CollectionConfigData targetConfig;
	private boolean isMatchOnId;
	private MatchFields matchFields;
	private CompareMode compareMode;
	private MatchFields compareFields;
	private MatchFields ignoredFields;

	/**
	 * The field lists are copied; null lists become empty ones.
	 */
	public ComparisonConfigData(CollectionConfigData sourceConfig, CollectionConfigData targetConfig, boolean isMatchOnId,
			MatchFields matchFields, CompareMode compareMode, MatchFields compareFields, MatchFields ignoredFields) {
		this.sourceConfig = sourceConfig;
		this.targetConfig = targetConfig;
		this.isMatchOnId = isMatchOnId;
		// compareMode must not be null: the switch in getComparisonFieldsToString and the name()
		// call in toMap both throw a NullPointerException on null.
		this.compareMode = compareMode;
		setMatchFields(matchFields);
		setComparisonFields(compareFields);
		setIgnoredFields(ignoredFields);
	}

	public ComparisonConfigData deepCopy() {
		// The field lists are passed on as they are, because the constructor copies them again, so
		// the copy shares no list with this config.
		return new ComparisonConfigData(sourceConfig.deepCopy(), targetConfig.deepCopy(), isMatchOnId,
				matchFields, compareMode, compareFields, ignoredFields);
	}

	public CollectionConfigData getSourceConfig() {
		return sourceConfig;
	}

	public CollectionConfigData getTargetConfig() {
		return targetConfig;
	}

	public boolean isMatchOnId() {
		return isMatchOnId;
	}

	public void setMatchOnId(boolean isMatchOnId) {
		this.isMatchOnId = isMatchOnId;
	}

	/**
	 * The match fields as entered, kept even while matching on _id.
	 */
	public MatchFields getRawMatchFields() {
		return matchFields;
	}

	/**
	 * The fields that matching really uses: only _id when matching on _id.
	 */
	public MatchFields getMatchFields() {
		if (!isMatchOnId) {
			return matchFields;
		}
		// A new list on every call, so a caller changing it leaves matchFields untouched.
		// ABSOLUTE_PATH makes MongoDataComparator read only _id and look it up as a plain path.
		MatchFields idOnly = new MatchFields();
		idOnly.add(new MatchField("_id", MatchField.MatchType.ABSOLUTE_PATH));
		return idOnly;
	}

	public void setMatchFields(MatchFields matchFields) {
		this.matchFields = new MatchFields(matchFields);
	}

	public CompareMode getCompareMode() {
		return compareMode;
	}

	public void setCompareMode(CompareMode compareMode) {
		this.compareMode = compareMode;
	}

	public MatchFields getComparisonFields() {
		return compareFields;
	}

	public void setComparisonFields(MatchFields compareFields) {
		this.compareFields = new MatchFields(compareFields);
	}

	public MatchFields getIgnoredFields() {
		return ignoredFields;
	}

	public void setIgnoredFields(MatchFields ignoredFields) {
		this.ignoredFields = new MatchFields(ignoredFields);
	}

	/**
	 * For example "_id" or "customer.id, sku (any occurrence)".
	 */
	public String getMatchFieldsToString() {
		// Goes through getMatchFields, so while matching on _id this shows "_id", not the stored
		// fields.
		return fieldsToString(getMatchFields());
	}

	/**
	 * For example "All fields", "Only: a, b" or "All fields except: c".
	 */
	public String getComparisonFieldsToString() {
		switch (compareMode) {
		case SPECIFIC_FIELDS:
			return "Only: " + fieldsToString(compareFields);
		case IGNORE_FIELDS:
			return "All fields except: " + fieldsToString(ignoredFields);
		default:
			return "All fields";
		}
	}

	private static String fieldsToString(MatchFields fields) {
		// Example: a (ABSOLUTE_PATH) and b (ANY_OCCURRENCE) give "a, b (any occurrence)". An empty
		// list gives "", so SPECIFIC_FIELDS then reads "Only: ".
		return fields.stream().map(f -> f.matchType == MatchField.MatchType.ANY_OCCURRENCE
				? f.fieldName + " (any occurrence)" : f.fieldName).collect(Collectors.joining(", "));
	}

	/**
	 * Strings, a Boolean, nested maps and lists of MatchField, for XStream to write.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put(KEYS.get(0), sourceConfig.toMap());
		result.put(KEYS.get(1), targetConfig.toMap());
		// compareMode is stored by its constant name and read back with valueOf.
		result.put(KEYS.get(2), isMatchOnId);
		// The raw list is saved, not getMatchFields, so the entered fields survive a save made
		// while matching on _id.
		result.put(KEYS.get(3), matchFields.toList());
		result.put(KEYS.get(4), compareMode.name());
		result.put(KEYS.get(5), compareFields.toList());
		result.put(KEYS.get(6), ignoredFields.toList());
		return result;
	}

	/**
	 * Gives null, and logs why, for a map with missing keys or values of the wrong kind.
	 */
	@SuppressWarnings("unchecked")
	public static ComparisonConfigData fromMap(Map<String, Object> map) {
		// Every key is checked before any value is cast.
		Set<String> missing = FieldChecker.getMissingFields(KEYS, map);
		if (!missing.isEmpty()) {
			Logger.warn("Comparison config has missing fields: " + missing);
			return null;
		}
		try {
			// A wrong value type throws ClassCastException. A missing key inside a collection
			// config (CollectionConfigData.fromMap) or an unknown compareMode name throws
			// IllegalArgumentException. Both are caught below and turned into null.
			return new ComparisonConfigData(CollectionConfigData.fromMap((Map<String, Object>) map.get(KEYS.get(0))),
					CollectionConfigData.fromMap((Map<String, Object>) map.get(KEYS.get(1))),
					(Boolean) map.get(KEYS.get(2)), fieldsFromList(map.get(KEYS.get(3))),
					CompareMode.valueOf((String) map.get(KEYS.get(4))),
					fieldsFromList(map.get(KEYS.get(5))), fieldsFromList(map.get(KEYS.get(6))));
		} catch (ClassCastException | IllegalArgumentException e) {
			Logger.warn("Comparison config is not usable: " + e.getMessage());
			return null;
		}
	}

	private static MatchFields fieldsFromList(Object list) {
		MatchFields result = new MatchFields();
		for (Object o : (List<?>) list) {
			MatchField field = (MatchField) o;
			// A field lacking its name or its match type is rejected with
			// IllegalArgumentException, so fromMap returns null for the whole config.
			if (field.fieldName == null || field.matchType == null) {
				throw new IllegalArgumentException("Incomplete match field");
			}
			result.add(field);
		}
		return result;
	}
}
