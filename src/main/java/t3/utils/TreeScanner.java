package t3.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.TreeItem;

import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.document.ContainerField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.SyncType;

/**
 * Searches the items an SWT tree has created: the connection trees (connection, database,
 * collection) and the differences view (documents and their fields).
 */
public final class TreeScanner {

	private TreeScanner() {
	}

	/** The first item, depth first, whose data equals the given object; null if none. */
	public static TreeItem find(TreeItem[] items, Object data) {
		return find(items, data::equals);
	}

	/**
	 * An item is tested before its children, so a matching parent wins over a matching child;
	 * items without data are only descended into.
	 */
	private static TreeItem find(TreeItem[] items, Predicate<Object> test) {
		for (TreeItem item : items) {
			if (item.getData() != null && test.test(item.getData())) {
				return item;
			}
			TreeItem found = find(item.getItems(), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Only this level, no descent into children.
	 */
	private static TreeItem findChild(TreeItem[] items, Predicate<Object> test) {
		for (TreeItem item : items) {
			if (item.getData() != null && test.test(item.getData())) {
				return item;
			}
		}
		return null;
	}

	/** The database's item under the connection with the given ConnectionInfo id. */
	public static TreeItem findDatabaseTreeItem(TreeItem[] items, String connectionId, String databaseName) {
		// Matches by ConnectionInfo id, not by Connection object, so the item of a reconnected
		// connection with the same saved info is still found.
		TreeItem connectionItem = findChild(items, data -> data instanceof ConnectionNode
				&& ((ConnectionNode) data).getConnection().getConnectionInfo().getId().equals(connectionId));
		return connectionItem == null ? null : findChild(connectionItem.getItems(),
				data -> data instanceof DatabaseNode && ((DatabaseNode) data).getName().equals(databaseName));
	}

	public static TreeItem findCollectionTreeItem(TreeItem[] items, String connectionId, String databaseName, String collectionName) {
		TreeItem databaseItem = findDatabaseTreeItem(items, connectionId, databaseName);
		return databaseItem == null ? null : findChild(databaseItem.getItems(),
				data -> data instanceof CollectionNode && ((CollectionNode) data).getName().equals(collectionName));
	}

	/** The document's item (a root of the differences tree) by its _id as the tree stores it. */
	public static TreeItem findDocument(TreeItem[] items, Object idValue) {
		// Objects.equals lets a null id match an item whose document has a null id.
		return findChild(items, data -> data instanceof Document && Objects.equals(((Document) data).getIdValue(), idValue));
	}

	/** The field's item by document _id and path name; an empty path gives the document's item. */
	public static TreeItem findField(TreeItem[] items, Object docIdValue, String pathName) {
		TreeItem documentItem = findDocument(items, docIdValue);
		// A missing document gives null whatever the path.
		if (documentItem == null || pathName == null || pathName.isEmpty()) {
			return documentItem;
		}
		// Searches every depth below the document, since a nested field's item is not a direct
		// child.
		return find(documentItem.getItems(), data -> data instanceof Field && pathName.equals(((Field) data).getPathName()));
	}

	/** The containers whose items are expanded, parents before their children. */
	public static List<ContainerField> getExpandedFields(TreeItem[] items) {
		List<ContainerField> result = new ArrayList<>();
		for (TreeItem item : items) {
			// Children of a collapsed item are not visited at all, even if they are marked
			// expanded themselves.
			if (item.getExpanded()) {
				if (item.getData() instanceof ContainerField) {
					result.add((ContainerField) item.getData());
				}
				result.addAll(getExpandedFields(item.getItems()));
			}
		}
		return result;
	}

	/**
	 * The shown items (below expanded items only) of fields that differ from their partner or exist
	 * on one side only, i.e. whose sync type is set and not IDENTICAL.
	 */
	public static List<TreeItem> getSyncableTreeItems(TreeItem[] items) {
		List<TreeItem> result = new ArrayList<>();
		for (TreeItem item : items) {
			// The item itself is checked even when collapsed; only the descent needs it expanded.
			if (item.getData() instanceof Field) {
				SyncType syncType = ((Field) item.getData()).getSyncType();
				if (syncType != null && syncType != SyncType.IDENTICAL) {
					result.add(item);
				}
			}
			if (item.getExpanded()) {
				result.addAll(getSyncableTreeItems(item.getItems()));
			}
		}
		return result;
	}

	/** getSyncableTreeItems, keyed by their fields. */
	public static Map<Field, TreeItem> getSyncableFields(TreeItem[] items) {
		// If two items hold equal fields, the later one in tree order wins.
		Map<Field, TreeItem> result = new HashMap<>();
		for (TreeItem item : getSyncableTreeItems(items)) {
			result.put((Field) item.getData(), item);
		}
		return result;
	}
}
