package t3.utils.connman;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.pmw.tinylog.Logger;

/**
 * Counts the users of each connection and closes its client when the last one detaches, unless the
 * connection was registered as owned by someone else.
 */
public class ConnectionPool {

	/**
	 * Counts are kept by identity, so two distinct connections that are equal still keep separate
	 * counts and are closed separately.
	 */
	private final Map<Connection, Integer> userCounts = new IdentityHashMap<>();
	private final Set<Connection> foreignOwned = Collections.newSetFromMap(new IdentityHashMap<>());

	public synchronized void attach(Connection connection) {
		if (connection != null) {
			userCounts.merge(connection, 1, Integer::sum);
		}
	}

	/** Counts a user of a connection that its owner closes, never the pool. */
	public synchronized void registerForeignOwnedConnection(Connection connection) {
		if (connection != null) {
			foreignOwned.add(connection);
			// Registering also counts one user, so the owner's matching detach brings the count
			// back down. The call takes the monitor this method already holds.
			attach(connection);
		}
	}

	public synchronized void detach(Connection connection) {
		if (connection == null) {
			return;
		}
		Integer count = userCounts.get(connection);
		if (count == null) {
			Logger.warn("Detaching a connection that is not attached: " + connection);
		} else if (count > 1) {
			userCounts.put(connection, count - 1);
		} else {
			userCounts.remove(connection);
			// Only the last user's detach closes the client. A foreign-owned connection stays in
			// foreignOwned after its entry is removed, so attaching it again still never closes
			// its client.
			if (!foreignOwned.contains(connection) && connection.getClient() != null) {
				Logger.debug("Closing connection " + connection);
				connection.getClient().close();
			}
		}
	}
}
