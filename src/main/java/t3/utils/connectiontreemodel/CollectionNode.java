/*
 * Names one collection under its DatabaseNode parent. Equality and hashing combine parent and
 * name, and DatabaseNode and ConnectionNode compare the same way. So two nodes are equal only
 * under the same Connection object, database name and collection name.
 */
package t3.utils.connectiontreemodel;

import java.util.Objects;

import t3.utils.connman.ConnectionInfo;

/**
 * A collection in a connection tree.
 */
public class CollectionNode {

	private final DatabaseNode parent;
	private final String name;

	public CollectionNode(DatabaseNode parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	public DatabaseNode getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public String getDatabaseName() {
		return parent.getName();
	}

	/** host:port/database/collection: the same collection gives the same path in any tree. */
	public String getAbsolutePath() {
		// Walks collection, then database, then connection, so both parent links must be set.
		ConnectionInfo info = parent.getParent().getConnection().getConnectionInfo();
		return info.toShortString() + "/" + getDatabaseName() + "/" + name;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CollectionNode)) {
			return false;
		}
		CollectionNode other = (CollectionNode) obj;
		return parent.equals(other.parent) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal nodes work as map keys.
		return Objects.hash(parent, name);
	}

	@Override
	public String toString() {
		return name;
	}
}
