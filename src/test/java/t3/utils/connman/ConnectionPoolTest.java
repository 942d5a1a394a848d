/*
 * Checks ConnectionPool's use counting against a real client connected to a server started once
 * for the whole class. Attach and detach are paired per user, and the client must close when the
 * count returns to zero. A connection registered as foreign-owned must stay open however often it
 * is detached.
 */
package t3.utils.connman;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.bwaldvogel.mongo.MongoServer;
import t3.TestSupport;

public class ConnectionPoolTest {

	private static MongoServer server;

	@BeforeClass
	public static void start() {
		server = TestSupport.startServer();
	}

	@AfterClass
	public static void stop() {
		server.shutdownNow();
	}

	private static Connection connection() {
		return new Connection(new ConnectionInfo("local", "127.0.0.1", TestSupport.port(server)), TestSupport.client(server));
	}

	/**
	 * A closed client throws IllegalStateException on use, so a cheap listing call tells whether
	 * the pool closed it.
	 */
	private static boolean isOpen(Connection connection) {
		try {
			connection.getClient().listDatabaseNames().first();
			return true;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	@Test
	public void closesTheClientWhenTheLastUserDetaches() {
		ConnectionPool pool = new ConnectionPool();
		Connection connection = connection();
		pool.attach(connection);
		pool.attach(connection);
		pool.detach(connection);
		assertTrue(isOpen(connection));
		pool.detach(connection);
		assertFalse(isOpen(connection));
		// further, unbalanced and null detaches are harmless
		pool.detach(connection);
		pool.detach(null);
	}

	@Test
	public void neverClosesAForeignOwnedConnection() {
		ConnectionPool pool = new ConnectionPool();
		Connection connection = connection();
		pool.registerForeignOwnedConnection(connection);
		pool.attach(connection);
		pool.detach(connection);
		pool.detach(connection);
		assertTrue(isOpen(connection));
		// The pool left the client open, so the test closes it itself.
		connection.getClient().close();
	}
}
