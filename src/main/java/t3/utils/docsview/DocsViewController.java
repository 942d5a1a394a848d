package t3.utils.docsview;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mongodb.DBObject;

import t3.utils.connman.Connection;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.json.JsonParseException;
import t3.utils.syncview.SyncLocation;
import t3.utils.syncview.SyncPair;

/**
 * Does the database work of the docs views off the UI thread and reports through a
 * DocsViewControllerCallback. The write methods return true when they have started, and then
 * end with operationDone or operationFailed (or a more specific failure report).
 */
public interface DocsViewController {
	/**
	 * The editors and the editable types for values of this controller's database.
	 */
	CellEditorProvider getCellEditorProvider();

	/** Stores newValue with newType in the field. */
	boolean updateFieldValue(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, Field field, FieldType newType, Object newValue);

	/** Renames the field, keeping its place among its siblings. */
	boolean updateFieldName(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, Field field, String newName);

	/**
	 * Adds field (name, type and value) under root at the path fieldPath[pathOffset..]. With
	 * ALL_MATCHING_DOCUMENTS and a query the write goes to every document the query matches.
	 * An existing field is overwritten only if confirmOverwrite gives true for its path.
	 */
	boolean addNewValue(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, Field root, List<Field> fieldPath, int pathOffset, Field field, MultiWriteOption multiWriteOption, DBObject query, Predicate<String> confirmOverwrite);

	/**
	 * Removes the field from its document. It returns false, starting nothing, when the field
	 * cannot be removed, such as a whole Document. Otherwise the callback later drops the field
	 * with removeField and the operation ends, or operationFailed reports the error.
	 */
	boolean removeField(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, Field field);

	/** Removes the element with the given name (its index) from the array. */
	boolean removeElement(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, ArrayField array, String elementName);

	/** Removes the array's last (isLast) or first element. */
	boolean removeElement(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, ArrayField array, boolean isLast);

	/** Deletes the document; onDone then gets null, or the error message, on any thread. */
	boolean deleteDocument(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, Document document, Consumer<String> onDone);

	/**
	 * Copies the documents of syncPairs from the syncSource side to the other side, replacing
	 * their partners, and deletes the removeDocs ids (may be null) on the other side. With
	 * isRetainDocId a replaced partner keeps its own _id; otherwise the copy takes the _id of
	 * its original. The container's rows follow each copy and removal; isRefreshAll reloads the
	 * page at the end, otherwise isUpdateUI refreshes each copied document's difference. Returns
	 * the task id.
	 */
	int syncDocumentsTo(List<SyncPair> syncPairs, List<Object> removeDocs, SyncLocation syncSource, boolean isRetainDocId, Connection fromConnection, String fromDbName, String fromCollName, Connection toConnection, String toDbName, String toCollName, DocsViewControllerCallback callback, boolean isRefreshAll, boolean isUpdateUI);

	/** Copies the field's stored value to the same path of document destinationDocId on the destination side. */
	boolean syncFieldTo(Field field, SyncLocation destination, Object destinationDocId, Connection fromConnection, String fromDbName, String fromCollName, Connection toConnection, String toDbName, String toCollName, DocsViewControllerCallback callback, boolean isUpdateUI);

	/** Appends the elements' stored values to the same array of document destinationDocId. */
	boolean syncArrayElementsTo(List<Field> elements, SyncLocation destination, Object destinationDocId, Connection fromConnection, String fromDbName, String fromCollName, Connection toConnection, String toDbName, String toCollName, DocsViewControllerCallback callback, boolean isUpdateUI);

	/** The clipboard text of the field in the given format. */
	String copySelectedFieldToClipboard(DocsViewControllerCallback callback, Field field, CopyFormat copyFormat);

	/** The clipboard text of several fields or documents: each as in CopyFormat.FIELD, one a line. */
	String copyMultipleItemsToClipboard(DocsViewControllerCallback callback, List<Field> fields);

	/** True if json parses as a query document; throws the parse error otherwise. */
	boolean validateJson(String json) throws JsonParseException;

	/** Stops the task at its next step; its results are no longer reported. */
	void cancelTask(int taskId);

	/** Stops the worker thread. */
	void shutDown();
}
