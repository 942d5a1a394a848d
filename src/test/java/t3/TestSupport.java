package t3;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Shared test plumbing: an in-process MongoDB stand-in on 127.0.0.1 and a way to let the SWT
 * event loop run until something has happened.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts an in-memory MongoDB stand-in on a free port of 127.0.0.1. */
	public static MongoServer startServer() {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", 0);
		return server;
	}

	public static int port(MongoServer server) {
		return ((InetSocketAddress) server.getLocalAddress()).getPort();
	}

	public static MongoClient client(MongoServer server) {
		return new MongoClient("127.0.0.1", port(server));
	}

	/** Runs the display's event loop until the condition holds or the time is up; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return condition.getAsBoolean();
				}
			}
		}
		return condition.getAsBoolean();
	}
}
