package t3.utils.properties;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Checks that a loaded map holds the keys it needs.
 */
public final class FieldChecker {

	private FieldChecker() {
	}

	/**
	 * Gives the required names that the map lacks, or holds only with a null value; every name
	 * when the map itself is null.
	 */
	public static Set<String> getMissingFields(Collection<String> requiredFields, Map<String, ?> map) {
		// The linked set keeps the order of requiredFields and lists a duplicate name only once.
		Set<String> missing = new LinkedHashSet<>();
		// Empty requiredFields gives an empty set, even for a null map.
		for (String name : requiredFields) {
			if (map == null || map.get(name) == null) {
				missing.add(name);
			}
		}
		return missing;
	}
}
