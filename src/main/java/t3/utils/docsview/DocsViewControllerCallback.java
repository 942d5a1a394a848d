package t3.utils.docsview;

import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.syncview.SyncViewContainer;

/**
 * What a DocsViewController reports back to the view container that started an operation. The
 * controller works off the UI thread and calls these methods on the UI thread (through
 * asyncExecOnUiThread), and only while isCurrentTask is true for the operation's task id.
 */
public interface DocsViewControllerCallback {
	/** How a field changed in the database. */
	enum FieldChangeType {
		/**
		 * FIELD_ADDED is reported with the object or array that got the value, FIELD_REMOVED with
		 * the array that lost an element, and FIELD_RENAMED with the renamed field itself.
		 */
		FIELD_ADDED, FIELD_REMOVED, FIELD_RENAMED
	}

	/** Tells the container the id of the task the controller has just started. */
	void setTaskId(int taskId);

	/** False once the task was cancelled or another task has taken its place. */
	boolean isCurrentTask(int taskId);

	/**
	 * Runs the runnable later on the UI thread. The controller also uses it for sync row updates,
	 * which must follow the database even after the task is no longer current.
	 */
	void asyncExecOnUiThread(Runnable runnable);

	/** Ends the running operation. */
	void operationDone();

	/** Ends the running operation and shows msg, if any, under title. */
	void operationDone(String title, String msg);

	/** Ends the running operation with an error. */
	void operationFailed(String title, String errMsg);

	/** The field's new value and type are stored. */
	void fieldValueUpdated(Field field);

	/** The value could not be stored: the field goes back to oldValue; ends the operation. */
	void fieldValueUpdateFailed(Field field, Object oldValue, String errMsg);

	/** The field could not be renamed: it goes back to oldName. */
	void fieldNameUpdateFailed(Field field, String oldName, String errMsg);

	/** Field was removed from the database: the container drops it from its document. */
	void removeField(Field field);

	/** Field (a container whose children changed, or a renamed field) changed in the database. */
	void fieldChanged(Field field, FieldChangeType changeType);

	/** The document changed in the database and is read again. */
	void refreshDocument(Document document);

	/** The sync view container this callback belongs to, or null outside a sync view. */
	SyncViewContainer getSyncViewContainer();
}
