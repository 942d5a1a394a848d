package t3.utils.schemascanner;

import t3.utils.connman.Connection;
import t3.utils.document.Document;

/**
 * Reads a few documents of a collection and merges their fields into one schema document, whose
 * field paths are then offered as field names.
 */
public interface SchemaScanner {

	/**
	 * Told the result of a scan; when run in the background, on that background thread.
	 */
	interface Callback {
		/**
		 * @param schemaDocument the union of the scanned documents' fields; null if errorOccurred
		 */
		void schemaScanDone(Document schemaDocument, boolean errorOccurred);
	}

	/**
	 * Scans up to maxDocs documents in the background.
	 */
	void readAndScanDocuments(Connection connection, String database, String collection, int maxDocs, Callback callback);

	/**
	 * Scans up to maxDocs documents, in a background thread if inBackground, otherwise before returning.
	 */
	void readAndScanDocuments(Connection connection, String database, String collection, int maxDocs, boolean inBackground, Callback callback);
}
