package t3.datacomp.data;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import t3.utils.connman.ConnectionInfo;
import t3.utils.properties.FieldChecker;

/**
 * One side of a comparison: the connection, database, collection and filter query.
 */
public class CollectionConfigData {

	/**
	 * These names are the map keys in saved files. toMap and fromMap use the same indexes, so the
	 * order and spelling must not change.
	 */
	private static final List<String> KEYS = Arrays.asList("connectionInfo", "databaseName", "collectionName", "filterQuery");

	private final ConnectionInfo connectionInfo;
	private final String databaseName;
	private final String collectionName;
	/**
	 * filterQuery is the only mutable field; the others are final and shared by copies.
	 */
	private String filterQuery;

	public CollectionConfigData(ConnectionInfo connectionInfo, String databaseName, String collectionName, String filterQuery) {
		this.connectionInfo = connectionInfo;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.filterQuery = filterQuery;
	}

	/**
	 * The copy shares the connection info, which names a saved connection, and has its own
	 * filter query.
	 */
	public CollectionConfigData deepCopy() {
		return new CollectionConfigData(connectionInfo, databaseName, collectionName, filterQuery);
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public String getFilterQuery() {
		return filterQuery;
	}

	public void setFilterQuery(String filterQuery) {
		this.filterQuery = filterQuery;
	}

	/**
	 * The connection info goes into the map as it is; XStream writes it with the file.
	 */
	Map<String, Object> toMap() {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put(KEYS.get(0), connectionInfo);
		result.put(KEYS.get(1), databaseName);
		result.put(KEYS.get(2), collectionName);
		result.put(KEYS.get(3), filterQuery);
		return result;
	}

	/**
	 * Throws IllegalArgumentException for a missing key and ClassCastException for a value of the
	 * wrong type.
	 */
	static CollectionConfigData fromMap(Map<String, Object> map) {
		Set<String> missing = FieldChecker.getMissingFields(KEYS, map);
		if (!missing.isEmpty()) {
			throw new IllegalArgumentException("Collection config has missing fields: " + missing);
		}
		// Casting a null value never throws, so a key that is present with a null value yields
		// null here.
		return new CollectionConfigData((ConnectionInfo) map.get(KEYS.get(0)), (String) map.get(KEYS.get(1)),
				(String) map.get(KEYS.get(2)), (String) map.get(KEYS.get(3)));
	}
}
