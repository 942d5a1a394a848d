/*
 * Runs each database change on a single worker thread and reports back on the UI thread. start
 * gives every task a new id, tells the callback, and runs the task's work; the work returns a
 * Runnable (or null) that later runs on the UI thread only while isReported still holds, and any
 * exception becomes onError with a message. Most writes target one document by its _id with an
 * update operator, and checkMatched turns zero matches into a failure. Renames, inner element
 * removal and field or element copies first read the stored document with findById and walk it
 * with valueAt. The clipboard and JSON checks run at once on the calling thread.
 */
package t3.utils.docsview.mongodb;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.exists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bson.BSONObject;
import org.bson.conversions.Bson;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.pmw.tinylog.Logger;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.UpdateResult;

import t3.utils.Daemon3TThread;
import t3.utils.connman.Connection;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.DocsViewControllerCallback;
import t3.utils.docsview.DocsViewControllerCallback.FieldChangeType;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.syncview.SyncLocation;
import t3.utils.syncview.SyncPair;
import t3.utils.syncview.SyncViewContainer;

/**
 * DocsViewController for MongoDB: each write runs as a task on one daemon worker thread and
 * changes the collection by the document's _id; its outcome is reported on the UI thread.
 */
public class DocsViewControllerMongo implements DocsViewController {
	/**
	 * Shell mode writes BSON types such as ObjectId and dates in mongo shell syntax for the
	 * clipboard texts.
	 */
	private static final JsonWriterSettings SHELL = JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build();
	/** Stands for a path that a document does not hold. */
	private static final Object MISSING = new Object();

	private final CellEditorProvider cellEditorProvider;
	private final MongoConverter converter = new MongoConverter();
	/**
	 * One thread, so tasks run one at a time in the order they were started.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(Daemon3TThread.getFactory("DocsViewControllerMongo"));
	/**
	 * incrementAndGet makes the first task id 1.
	 */
	private final AtomicInteger lastTaskId = new AtomicInteger();
	/**
	 * Written from the cancelling thread and read on the worker and UI threads, hence a concurrent
	 * set; ids are only ever added.
	 */
	private final Set<Integer> cancelledTasks = ConcurrentHashMap.newKeySet();
	/**
	 * Volatile because shutDown sets it on one thread and UI runnables read it on another.
	 */
	private volatile boolean isShutDown = false;

	public DocsViewControllerMongo(CellEditorProvider cellEditorProvider) {
		this.cellEditorProvider = cellEditorProvider;
	}

	/** The work of a task, off the UI thread; gives what then runs on the UI thread (or null). */
	private interface Task {
		/**
		 * A null result puts nothing on the UI thread.
		 */
		Runnable run(int taskId) throws Exception;
	}

	@Override
	public CellEditorProvider getCellEditorProvider() {
		return cellEditorProvider;
	}

	@Override
	public boolean updateFieldValue(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, Field field, FieldType newType, Object newValue) {
		// The id comes from the field's document root; without one nothing is started and no task
		// id is taken.
		Object id = field.getRawDocIdValue(converter);
		if (id == null || field instanceof Document)
			return false;
		// Taken before the task so that the failure report can put the field back.
		Object oldValue = field.getValue();
		start(callback, taskId -> {
			// $set at the dotted path, e.g. "address.city", replaces only that value.
			UpdateResult result = collection(connection, dbName, collName).updateOne(eq("_id", id), Updates.set(field.getPathName(), MongoConverter.convertFieldValueToDBValue(newValue)));
			checkMatched(result.getMatchedCount());
			return () -> {
				// The local model changes only after the write succeeded, and on the UI thread.
				field.setType(newType);
				field.setValue(newValue);
				callback.fieldValueUpdated(field);
				callback.refreshDocument(field.getDocRoot());
				callback.operationDone();
			};
		}, errMsg -> callback.fieldValueUpdateFailed(field, oldValue, errMsg));
		return true;
	}

	@Override
	public boolean updateFieldName(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, Field field, String newName) {
		Object id = field.getRawDocIdValue(converter);
		if (id == null || field instanceof Document || field.isArrayElement())
			return false;
		String oldName = field.getName();
		// Read on the calling thread, before the task can run.
		String parentPath = field.getParent().getPathName();
		start(callback, taskId -> {
			// The parent is rebuilt with the key renamed in its place, so the field keeps its position.
			MongoCollection<BasicDBObject> coll = collection(connection, dbName, collName);
			BasicDBObject doc = findById(coll, id);
			// A top-level field's parent is the document itself.
			Object parent = parentPath.isEmpty() ? doc : valueAt(doc, parentPath);
			if (!(parent instanceof BasicDBObject) || !((BasicDBObject)parent).containsField(oldName))
				throw new IllegalStateException("Field '" + field.getPathName() + "' not found in the database.");
			// Stops the rename from overwriting a sibling key.
			if (((BasicDBObject)parent).containsField(newName))
				throw new IllegalStateException("A field named '" + newName + "' exists already.");
			if (parent == doc && oldName.equals("_id"))
				throw new IllegalStateException("The _id field cannot be renamed.");
			BasicDBObject renamed = new BasicDBObject();
			((BasicDBObject)parent).forEach((key, value) -> renamed.put(key.equals(oldName) ? newName : key, value));
			// At top level the whole document is replaced (renamed holds its _id); deeper, only
			// the parent path is $set.
			if (parentPath.isEmpty())
				coll.replaceOne(eq("_id", id), renamed);
			else
				coll.updateOne(eq("_id", id), Updates.set(parentPath, renamed));
			return () -> {
				field.setName(newName);
				callback.fieldChanged(field, FieldChangeType.FIELD_RENAMED);
				callback.operationDone();
			};
		}, errMsg -> {
			// Unlike a failed value update, this path also ends the operation itself.
			callback.fieldNameUpdateFailed(field, oldName, errMsg);
			callback.operationDone();
		});
		return true;
	}

	@Override
	public boolean addNewValue(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, Field root, List<Field> fieldPath, int pathOffset, Field field, MultiWriteOption multiWriteOption, DBObject query, Predicate<String> confirmOverwrite) {
		// With root path "a", fieldPath [x, y, z] and pathOffset 1 the path is "a.y.z"; a root
		// with an empty path gives "y.z".
		StringBuilder path = new StringBuilder(root.getPathName());
		for (int i = pathOffset; i < fieldPath.size(); i++)
			path.append(path.length() > 0 ? "." : "").append(fieldPath.get(i).getName());
		// Into an array itself the value is appended; elsewhere it is set at its path.
		boolean isElement = root instanceof ArrayField && pathOffset >= fieldPath.size();
		String arrayPath = path.toString();
		// Adding key "k" to that gives "a.y.z.k"; for an appended element pathName only names the
		// value in messages.
		String pathName = path.append(path.length() > 0 ? "." : "").append(field.getName()).toString();
		// ALL_MATCHING_DOCUMENTS with a null query falls back to the single document.
		boolean isMulti = multiWriteOption == MultiWriteOption.ALL_MATCHING_DOCUMENTS && query != null;
		Object id = root.getRawDocIdValue(converter);
		// A write by query needs no _id.
		if (!isMulti && id == null)
			return false;
		Bson filter = isMulti ? new BasicDBObject(query.toMap()) : eq("_id", id);
		// Converted on the calling thread, before the task runs.
		Object dbValue = MongoConverter.convertFieldValueToDBValue(field.getValue());
		start(callback, taskId -> {
			MongoCollection<BasicDBObject> coll = collection(connection, dbName, collName);
			if (isElement) {
				// $push appends, so no overwrite question is asked.
				checkMatched(coll.updateOne(filter, Updates.push(arrayPath, dbValue)).getMatchedCount());
			} else {
				// confirmOverwrite is called here on the worker thread; a refusal ends the
				// operation with nothing written.
				if (coll.countDocuments(and(filter, exists(pathName))) > 0 && !confirmOverwrite.test(pathName))
					return callback::operationDone;
				Bson update = Updates.set(pathName, dbValue);
				// A write by query goes through updateMany; zero matches fails either way.
				checkMatched(isMulti ? coll.updateMany(filter, update).getMatchedCount() : coll.updateOne(filter, update).getMatchedCount());
			}
			return () -> {
				// The container that received the value is reported, not the new field.
				callback.fieldChanged(root, FieldChangeType.FIELD_ADDED);
				callback.operationDone();
			};
		}, errMsg -> callback.operationFailed("Failed to add '" + pathName + "'", errMsg));
		return true;
	}

	@Override
	public boolean removeField(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, Field field) {
		Object id = field.getRawDocIdValue(converter);
		if (id == null || field instanceof Document)
			return false;
		start(callback, taskId -> {
			// $unset drops the key from the stored document.
			checkMatched(collection(connection, dbName, collName).updateOne(eq("_id", id), Updates.unset(field.getPathName())).getMatchedCount());
			return () -> {
				callback.removeField(field);
				callback.operationDone();
			};
		}, errMsg -> callback.operationFailed("Failed to remove '" + field.getPathName() + "'", errMsg));
		return true;
	}

	@Override
	public boolean removeElement(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, ArrayField array, String elementName) {
		Object id = array.getRawDocIdValue(converter);
		if (id == null)
			return false;
		String arrayPath = array.getPathName();
		start(callback, taskId -> {
			// An inner element goes by rewriting the array without it.
			MongoCollection<BasicDBObject> coll = collection(connection, dbName, collName);
			// The array is read as stored now, not as the view shows it.
			Object list = valueAt(findById(coll, id), arrayPath);
			// A non-numeric or negative name is out of range and fails as not found.
			int index = index(elementName);
			if (!(list instanceof List) || index < 0 || index >= ((List<?>)list).size())
				throw new IllegalStateException("Element '" + arrayPath + "." + elementName + "' not found in the database.");
			((List<?>)list).remove(index);
			// The shortened list is written back whole with $set.
			coll.updateOne(eq("_id", id), Updates.set(arrayPath, list));
			return () -> elementRemoved(callback, array, elementName);
		}, errMsg -> callback.operationFailed("Failed to remove element", errMsg));
		return true;
	}

	@Override
	public boolean removeElement(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, ArrayField array, boolean isLast) {
		Object id = array.getRawDocIdValue(converter);
		// The element is looked up on the calling thread; an empty array starts nothing.
		Field element = isLast ? array.getLastElement() : array.getFirstElement();
		if (id == null || element == null)
			return false;
		start(callback, taskId -> {
			// $pop with 1 drops the last element, with -1 the first.
			BasicDBObject pop = new BasicDBObject("$pop", new BasicDBObject(array.getPathName(), isLast ? 1 : -1));
			checkMatched(collection(connection, dbName, collName).updateOne(eq("_id", id), pop).getMatchedCount());
			// The name captured before the write identifies which local element to drop.
			return () -> elementRemoved(callback, array, element.getName());
		}, errMsg -> callback.operationFailed("Failed to remove element", errMsg));
		return true;
	}

	private static void elementRemoved(DocsViewControllerCallback callback, ArrayField array, String elementName) {
		// Only the first local element with that name is removed.
		for (Field element : array.getFields())
			if (element.getName().equals(elementName)) {
				array.removeField(element);
				break;
			}
		callback.fieldChanged(array, FieldChangeType.FIELD_REMOVED);
		callback.operationDone();
	}

	@Override
	public boolean deleteDocument(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, Document document, Consumer<String> onDone) {
		// A document gives its own raw _id rather than a field's document id.
		Object id = document.getRawIdValue(converter);
		if (id == null)
			return false;
		start(callback, taskId -> {
			// Deleting nothing counts as a failure, reported through onDone.
			if (collection(connection, dbName, collName).deleteOne(eq("_id", id)).getDeletedCount() == 0)
				throw new IllegalStateException("Document not found in the database.");
			// Success goes to onDone right here on the worker thread; a failure instead goes
			// through start and reaches onDone on the UI thread only if the task is still
			// reported.
			onDone.accept(null);
			return null;
		}, onDone);
		return true;
	}

	@Override
	public int syncDocumentsTo(List<SyncPair> syncPairs, List<Object> removeDocs, SyncLocation syncSource, boolean isRetainDocId, Connection fromConnection, String fromDbName, String fromCollName, Connection toConnection, String toDbName, String toCollName, DocsViewControllerCallback callback, boolean isRefreshAll, boolean isUpdateUI) {
		SyncLocation toSide = syncSource.getOppositeLocation();
		// Fetched on the calling thread; the queued row updates use it.
		SyncViewContainer container = callback.getSyncViewContainer();
		return start(callback, taskId -> {
			MongoCollection<BasicDBObject> from = collection(fromConnection, fromDbName, fromCollName);
			MongoCollection<BasicDBObject> to = collection(toConnection, toDbName, toCollName);
			for (SyncPair pair : syncPairs) {
				// Cancellation is checked before each pair; pairs already copied stay copied and
				// no final report is made.
				if (cancelledTasks.contains(taskId))
					return null;
				Object fromId = pair.getId(syncSource);
				Object partnerId = pair.getId(toSide);
				// A source document that has vanished fails the whole task and skips the remaining
				// pairs.
				BasicDBObject doc = findById(from, fromId);
				// With source S and partner P: retaining gives the copy _id P; otherwise it gets
				// S.
				Object newId = isRetainDocId && partnerId != null ? partnerId : fromId;
				// A partner under another id is deleted first, so S copied over P does not leave
				// both documents behind.
				if (partnerId != null && !Objects.equals(partnerId, newId))
					to.deleteOne(eq("_id", partnerId));
				doc.put("_id", newId);
				// Upsert inserts the copy when no document has newId yet.
				to.replaceOne(eq("_id", newId), doc, new ReplaceOptions().upsert(true));
				// The rows follow the database even when the task is no longer current.
				callback.asyncExecOnUiThread(() -> {
					container.replacePartnerDocument(fromId, syncSource, newId);
					if (isUpdateUI && !isRefreshAll && isReported(callback, taskId))
						container.refreshDifferenceForDocument(fromId, syncSource);
				});
			}
			// A null removeDocs means nothing to delete.
			for (Object id : removeDocs == null ? new ArrayList<>() : removeDocs) {
				if (cancelledTasks.contains(taskId))
					return null;
				to.deleteOne(eq("_id", id));
				callback.asyncExecOnUiThread(() -> container.removeRow(id, toSide));
			}
			return () -> {
				callback.operationDone();
				if (isRefreshAll)
					container.refresh();
			};
		}, errMsg -> callback.operationFailed("Failed to copy documents", errMsg));
	}

	@Override
	public boolean syncFieldTo(Field field, SyncLocation destination, Object destinationDocId, Connection fromConnection, String fromDbName, String fromCollName, Connection toConnection, String toDbName, String toCollName, DocsViewControllerCallback callback, boolean isUpdateUI) {
		Object fromId = field.getRawDocIdValue(converter);
		if (fromId == null || field instanceof Document)
			return false;
		String path = field.getPathName();
		start(callback, taskId -> {
			// The stored value is copied, not the one in the local model.
			Object value = valueAt(findById(collection(fromConnection, fromDbName, fromCollName), fromId), path);
			// MISSING tells an absent field from one stored as null, which is copied.
			if (value == MISSING)
				throw new IllegalStateException("Field '" + path + "' not found in the database.");
			checkMatched(collection(toConnection, toDbName, toCollName).updateOne(eq("_id", destinationDocId), Updates.set(path, value)).getMatchedCount());
			// The source side is the opposite of the destination.
			return () -> synced(callback, fromId, destination.getOppositeLocation(), isUpdateUI);
		}, errMsg -> callback.operationFailed("Failed to copy field", errMsg));
		return true;
	}

	@Override
	public boolean syncArrayElementsTo(List<Field> elements, SyncLocation destination, Object destinationDocId, Connection fromConnection, String fromDbName, String fromCollName, Connection toConnection, String toDbName, String toCollName, DocsViewControllerCallback callback, boolean isUpdateUI) {
		// The document id and array path come from the first element; an empty list starts
		// nothing.
		Object fromId = elements.isEmpty() ? null : elements.get(0).getRawDocIdValue(converter);
		if (fromId == null)
			return false;
		String arrayPath = elements.get(0).getParent().getPathName();
		start(callback, taskId -> {
			BasicDBObject doc = findById(collection(fromConnection, fromDbName, fromCollName), fromId);
			List<Object> values = new ArrayList<>();
			// Every value is read before any write, so one missing element stops the whole copy.
			for (Field element : elements) {
				Object value = valueAt(doc, element.getPathName());
				if (value == MISSING)
					throw new IllegalStateException("Element '" + element.getPathName() + "' not found in the database.");
				values.add(value);
			}
			// $push with $each appends the values in list order.
			checkMatched(collection(toConnection, toDbName, toCollName).updateOne(eq("_id", destinationDocId), Updates.pushEach(arrayPath, values)).getMatchedCount());
			return () -> synced(callback, fromId, destination.getOppositeLocation(), isUpdateUI);
		}, errMsg -> callback.operationFailed("Failed to copy array elements", errMsg));
		return true;
	}

	private static void synced(DocsViewControllerCallback callback, Object fromId, SyncLocation fromSide, boolean isUpdateUI) {
		if (isUpdateUI)
			callback.getSyncViewContainer().refreshDifferenceForDocument(fromId, fromSide);
		callback.operationDone();
	}

	@Override
	public String copySelectedFieldToClipboard(DocsViewControllerCallback callback, Field field, CopyFormat copyFormat) {
		// Computed for every format, though VALUE_AS_TEXT does not use it.
		Object dbValue = converter.convertFieldToDBValue(field);
		switch (copyFormat) {
		case VALUE_AS_TEXT:
			return converter.convertValueToString(field);
		case VALUE:
			return toJson(dbValue);
		default:
			// FIELD gives a document its own JSON and any other field a one-key document of its
			// name and value.
			return field instanceof Document ? ((BasicDBObject)dbValue).toJson(SHELL) : new BasicDBObject(field.getName(), dbValue).toJson(SHELL);
		}
	}

	@Override
	public String copyMultipleItemsToClipboard(DocsViewControllerCallback callback, List<Field> fields) {
		StringBuilder sb = new StringBuilder();
		// The texts are joined by newlines, with none at the end.
		for (Field field : fields)
			sb.append(sb.length() > 0 ? "\n" : "").append(copySelectedFieldToClipboard(callback, field, CopyFormat.FIELD));
		return sb.toString();
	}

	@Override
	public boolean validateJson(String json) throws JsonParseException {
		// The parsed result is dropped; only a parse error matters, and it is thrown to the
		// caller.
		new JsonParserMongoDB().parse(json);
		return true;
	}

	@Override
	public void cancelTask(int taskId) {
		// This only marks the id: reports are then dropped, and the document copy loop stops at
		// its next pair.
		cancelledTasks.add(taskId);
	}

	@Override
	public void shutDown() {
		isShutDown = true;
		// shutdownNow interrupts the worker; the flag drops reports already queued for the UI
		// thread.
		executor.shutdownNow();
	}

	/** Whether the task's outcome still goes to the callback (on the UI thread). */
	private boolean isReported(DocsViewControllerCallback callback, int taskId) {
		return !isShutDown && callback.isCurrentTask(taskId) && !cancelledTasks.contains(taskId);
	}

	/**
	 * Runs the task on the worker thread; its result, or onError with the error message, runs on
	 * the UI thread while the task is current and not cancelled. Gives the task id.
	 */
	private int start(DocsViewControllerCallback callback, Task task, Consumer<String> onError) {
		int taskId = lastTaskId.incrementAndGet();
		// The callback learns the id before the work can start, so its isCurrentTask check can
		// match it.
		callback.setTaskId(taskId);
		executor.execute(() -> {
			Runnable report;
			try {
				// Any exception, checked or not, becomes an error report.
				report = task.run(taskId);
			} catch (Exception ex) {
				Logger.warn(ex, "Task " + taskId + " failed");
				String errMsg = message(ex);
				report = () -> onError.accept(errMsg);
			}
			// An effectively final copy for the lambda below.
			Runnable uiReport = report;
			if (uiReport != null)
				callback.asyncExecOnUiThread(() -> {
					// The check is made when the UI thread runs the report, not when it is queued,
					// so a cancel in between still drops it.
					if (isReported(callback, taskId))
						uiReport.run();
				});
		});
		return taskId;
	}

	private static MongoCollection<BasicDBObject> collection(Connection connection, String dbName, String collName) {
		// BasicDBObject as the document class makes reads return BasicDBObject and List values
		// that valueAt and the rename code can walk.
		return connection.getClient().getDatabase(dbName).getCollection(collName, BasicDBObject.class);
	}

	private static BasicDBObject findById(MongoCollection<BasicDBObject> coll, Object id) {
		BasicDBObject doc = coll.find(eq("_id", id)).first();
		if (doc == null)
			throw new IllegalStateException("Document with _id '" + id + "' not found in " + coll.getNamespace() + ".");
		return doc;
	}

	private static void checkMatched(long matchedCount) {
		if (matchedCount == 0)
			throw new IllegalStateException("No document matched; it may have been deleted meanwhile.");
	}

	/** The value at the dotted path (array elements by index); MISSING if the document has none there. */
	private static Object valueAt(Object container, String path) {
		// The dot is escaped because split takes a regex; "a.1.b" in {a: [x, {b: 7}]} gives 7.
		for (String name : path.split("\\.")) {
			if (container instanceof List) {
				List<?> list = (List<?>)container;
				int index = index(name);
				if (index < 0 || index >= list.size())
					return MISSING;
				container = list.get(index);
			} else if (container instanceof BSONObject && ((BSONObject)container).containsField(name))
				container = ((BSONObject)container).get(name);
			else
				return MISSING;
		}
		return container;
	}

	private static int index(String elementName) {
		try {
			return Integer.parseInt(elementName);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/** A value as shell-style JSON: written as the value of a one-field document, then cut out of it. */
	private static String toJson(Object dbValue) {
		String json = new BasicDBObject("v", dbValue).toJson(SHELL);
		// For 5 the JSON is {"v" : 5}: the text after the first colon and before the last brace,
		// trimmed, is "5".
		return json.substring(json.indexOf(':') + 1, json.lastIndexOf('}')).trim();
	}

	private static String message(Exception ex) {
		// Some exceptions have no message, so their toString stands in.
		return ex.getMessage() != null ? ex.getMessage() : ex.toString();
	}
}
