/*
 * Feeds a JFace TreeViewer whose input is either a collection of ConnectionNodes or a single one,
 * three levels deep. A connection's children come from ConnectionNode.getDatabases(). A database
 * returns its collections only once they are loaded. Before that, getChildren starts a background
 * read and returns nothing, and the read's callback refreshes and expands that database on the UI
 * thread. hasChildren keeps unloaded databases expandable. The select methods find nodes by
 * walking the viewer's current input.
 */
package t3.utils.connectiontreemodel;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;

import t3.utils.connman.Connection;

/**
 * Content of a connection tree whose input is a list of ConnectionNodes: connections, their
 * databases, their collections. A database's collections load in the background on first expand,
 * then the viewer is refreshed and the database expanded on the UI thread.
 */
public class ConnectionTreeContentProvider implements ITreeContentProvider {

	private final TreeViewer viewer;
	private final Display display;

	public ConnectionTreeContentProvider(TreeViewer viewer, Display display) {
		this.viewer = viewer;
		this.display = display;
	}

	@Override
	public Object[] getElements(Object input) {
		if (input instanceof Collection) {
			return ((Collection<?>) input).toArray();
		}
		// Any other input shows an empty tree.
		return input instanceof ConnectionNode ? new Object[] { input } : new Object[0];
	}

	@Override
	public Object[] getChildren(Object element) {
		if (element instanceof ConnectionNode) {
			return ((ConnectionNode) element).getDatabases().toArray();
		}
		if (element instanceof DatabaseNode) {
			DatabaseNode databaseNode = (DatabaseNode) element;
			if (databaseNode.hasLoadedCollections()) {
				return databaseNode.getCollections().toArray();
			}
			// The node ignores repeated calls while a read is under way, so expanding again does
			// not start a second read.
			databaseNode.loadCollectionsInBackground(() -> {
				// Both dispose checks cover the window closing during the read. asyncExec moves
				// the refresh onto the UI thread, the only thread allowed to touch SWT widgets.
				if (!display.isDisposed()) {
					display.asyncExec(() -> {
						if (!viewer.getControl().isDisposed()) {
							viewer.refresh(databaseNode);
							viewer.setExpandedState(databaseNode, true);
						}
					});
				}
			});
		}
		// Empty both for collections, which are leaves, and for a database whose collections are
		// still loading.
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof CollectionNode) {
			return ((CollectionNode) element).getParent();
		}
		return element instanceof DatabaseNode ? ((DatabaseNode) element).getParent() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof DatabaseNode) {
			DatabaseNode databaseNode = (DatabaseNode) element;
			// An unloaded database claims children so the viewer shows an expand arrow and calls
			// getChildren. Once loaded, a database with no collections loses the arrow.
			return !databaseNode.hasLoadedCollections() || !databaseNode.getCollections().isEmpty();
		}
		return element instanceof ConnectionNode;
	}

	/** Selects and reveals the database of the connection shown in the viewer. */
	public void selectDatabase(Connection connection, String databaseName) {
		DatabaseNode databaseNode = findDatabase(connection, databaseName);
		if (databaseNode != null) {
			viewer.setSelection(new StructuredSelection(databaseNode), true);
		}
	}

	/** Selects and reveals the collection, reading the database's collections now if needed. */
	public void selectCollection(Connection connection, String databaseName, String collectionName) {
		DatabaseNode databaseNode = findDatabase(connection, databaseName);
		if (databaseNode == null) {
			return;
		}
		// Selects only the first collection with that name; if none matches, the selection is left
		// as it was.
		for (CollectionNode collectionNode : databaseNode.getCollections()) {
			if (collectionNode.getName().equals(collectionName)) {
				viewer.setSelection(new StructuredSelection(collectionNode), true);
				return;
			}
		}
	}

	private DatabaseNode findDatabase(Connection connection, String databaseName) {
		for (Object element : getElements(viewer.getInput())) {
			// Connection has no equals of its own, so this is identity: only the exact Connection
			// object given to the tree matches.
			if (((ConnectionNode) element).getConnection().equals(connection)) {
				for (DatabaseNode databaseNode : ((ConnectionNode) element).getDatabases()) {
					if (databaseNode.getName().equals(databaseName)) {
						return databaseNode;
					}
				}
			}
		}
		return null;
	}
}
