package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

import com.mongodb.MongoException;

import t3.utils.connman.Connection;

/**
 * Top node of a connection tree: a connection and its databases, listed from the client on first
 * use. Equal to any node of the same connection.
 */
public class ConnectionNode {

	private final Connection connection;
	private final boolean showSystemCollections;
	private List<DatabaseNode> databases;

	/**
	 * @param showSystemCollections whether the databases list their system.* collections
	 */
	public ConnectionNode(Connection connection, boolean showSystemCollections) {
		this.connection = connection;
		this.showSystemCollections = showSystemCollections;
	}

	public Connection getConnection() {
		return connection;
	}

	public boolean isShowSystemCollections() {
		return showSystemCollections;
	}

	/**
	 * Synchronized so concurrent callers list the databases once; the list is built at most once
	 * and never refreshed.
	 */
	public synchronized List<DatabaseNode> getDatabases() {
		if (databases == null) {
			databases = new ArrayList<>();
			try {
				for (String name : connection.getClient().listDatabaseNames()) {
					databases.add(new DatabaseNode(this, name));
				}
				// String.compareTo sorts case-sensitively, upper case before lower.
				databases.sort((a, b) -> a.getName().compareTo(b.getName()));
			} catch (MongoException e) {
				Logger.error(e, "Unable to list the databases of " + connection);
			}
		}
		return databases;
	}

	@Override
	public boolean equals(Object obj) {
		// Connection does not override equals, so nodes are equal only for the very same
		// Connection object.
		return obj instanceof ConnectionNode && connection.equals(((ConnectionNode) obj).connection);
	}

	@Override
	public int hashCode() {
		return connection.hashCode();
	}

	@Override
	public String toString() {
		return connection.toString();
	}
}
