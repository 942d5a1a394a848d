package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.pmw.tinylog.Logger;

import com.mongodb.MongoException;

import t3.utils.Daemon3TThread;

/**
 * A database in a connection tree. Its collections are read on first use, by the tree in the
 * background; hasLoadedCollections() tells when they are there.
 */
public class DatabaseNode {

	private final ConnectionNode parent;
	private final String name;
	private List<CollectionNode> collections;
	/**
	 * Guarded by this node's lock; loaded is volatile because the UI thread reads it without the
	 * lock.
	 */
	private boolean loadStarted;
	private volatile boolean loaded;

	public DatabaseNode(ConnectionNode parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	public ConnectionNode getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public boolean hasLoadedCollections() {
		return loaded;
	}

	/** The collections, sorted by name; read now if no background load has done it yet. */
	public synchronized List<CollectionNode> getCollections() {
		if (collections == null) {
			collections = new ArrayList<>();
			try {
				for (String collectionName : parent.getConnection().getClient().getDatabase(name).listCollectionNames()) {
					if (parent.isShowSystemCollections() || !collectionName.startsWith("system.")) {
						collections.add(new CollectionNode(this, collectionName));
					}
				}
				collections.sort((a, b) -> a.getName().compareTo(b.getName()));
			} catch (MongoException e) {
				Logger.error(e, "Unable to list the collections of " + name);
			}
			// During a background read, loaded is set only after whenLoaded has run, not here.
			if (!loadStarted) {
				loaded = true;
			}
		}
		return collections;
	}

	/**
	 * Reads the collections on a daemon thread once, then runs whenLoaded there; the node counts as
	 * loaded only after that, so whatever whenLoaded queues comes first.
	 */
	synchronized void loadCollectionsInBackground(Runnable whenLoaded) {
		// At most one background read; a synchronous read already done makes this a no-op.
		if (loadStarted || loaded) {
			return;
		}
		loadStarted = true;
		new Daemon3TThread(() -> {
			try {
				// Holds this node's lock while reading, so a UI call to getCollections waits for
				// it.
				getCollections();
				whenLoaded.run();
			} finally {
				// Set in finally, so a failing read or callback still marks the node loaded and
				// later expands show the cached list instead of starting another read.
				loaded = true;
			}
		}, "DatabaseNode::loadCollections").start();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DatabaseNode)) {
			return false;
		}
		DatabaseNode other = (DatabaseNode) obj;
		return parent.equals(other.parent) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(parent, name);
	}

	@Override
	public String toString() {
		return name;
	}
}
