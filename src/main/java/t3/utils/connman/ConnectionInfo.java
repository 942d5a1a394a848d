package t3.utils.connman;

import java.util.UUID;

/**
 * A saved server connection: id, name, host and port. Stored in the connections file and inside
 * comparison files, hence plain fields only.
 */
public class ConnectionInfo {

	private String id;
	private String name;
	private String host;
	private int port;

	public ConnectionInfo(String name, String host, int port) {
		// Reconnects and tree lookups match saved infos by this id, not by name or host.
		this.id = UUID.randomUUID().toString();
		this.name = name;
		this.host = host;
		this.port = port;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/** host:port, as the overview shows the server. */
	public String toShortString() {
		// For example localhost:27017.
		return host + ":" + port;
	}

	@Override
	public String toString() {
		return name + " (" + toShortString() + ")";
	}
}
