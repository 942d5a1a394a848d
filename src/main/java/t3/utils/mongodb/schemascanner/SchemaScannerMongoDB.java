package t3.utils.mongodb.schemascanner;

import org.pmw.tinylog.Logger;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import t3.utils.Daemon3TThread;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;
import t3.utils.mongodb.MongoConverter;
import t3.utils.schemascanner.SchemaScanner;

/**
 * Schema scan of a MongoDB collection: the first documents found, merged field by field (objects by
 * field name; the first document seen decides a field's type and an array's elements).
 */
public class SchemaScannerMongoDB implements SchemaScanner {

	@Override
	public void readAndScanDocuments(Connection connection, String database, String collection, int maxDocs, Callback callback) {
		// Scans in the background unless told otherwise.
		readAndScanDocuments(connection, database, collection, maxDocs, true, callback);
	}

	@Override
	public void readAndScanDocuments(Connection connection, String database, String collection, int maxDocs, boolean inBackground, Callback callback) {
		Runnable scan = () -> {
			Document schema;
			try {
				schema = scan(connection, database, collection, maxDocs);
			} catch (Exception e) {
				Logger.warn(e, "Schema scan of " + database + "." + collection + " failed");
				callback.schemaScanDone(null, true);
				return;
			}
			// The callback sits outside the try, so an exception it throws is not reported as a
			// failed scan with a second callback.
			callback.schemaScanDone(schema, false);
		};
		if (inBackground)
			new Daemon3TThread(scan, "SchemaScannerMongoDB::" + database + "." + collection).start();
		else
			scan.run();
	}

	private static Document scan(Connection connection, String database, String collection, int maxDocs) {
		Document schema = new Document(database + "." + collection, "_id");
		// In MongoDB a limit of 0 means no limit. The cursor is closed even when converting a
		// document throws.
		try (DBCursor cursor = connection.getClient().getDB(database).getCollection(collection).find().limit(maxDocs)) {
			// Names are irrelevant here; only the fields are merged.
			for (DBObject dbo : cursor)
				merge(schema, MongoConverter.convertToDocument(dbo, ""));
		}
		return schema;
	}

	/**
	 * Adds to into the fields of from that it lacks, and merges the objects both hold (array
	 * elements are no field names, so arrays are not merged).
	 */
	private static void merge(ObjectField into, ObjectField from) {
		for (Field field : from.getFields()) {
			Field existing = into.getField(field.getName());
			if (existing == null)
				into.addField(field);
			else if (existing instanceof ObjectField && field instanceof ObjectField)
				merge((ObjectField)existing, (ObjectField)field);
		}
	}
}
