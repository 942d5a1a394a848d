package t3.utils.connman;

import com.mongodb.MongoClient;

/**
 * A connection made from a ConnectionInfo. The client is null when connecting failed.
 * Equality is identity: each connect gives a new Connection with its own client.
 */
public class Connection {

	private final ConnectionInfo connectionInfo;
	private final MongoClient client;

	public Connection(ConnectionInfo connectionInfo, MongoClient client) {
		this.connectionInfo = connectionInfo;
		this.client = client;
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	/**
	 * Null when connecting failed; callers check before use.
	 */
	public MongoClient getClient() {
		return client;
	}

	@Override
	public String toString() {
		return connectionInfo.toString();
	}
}
