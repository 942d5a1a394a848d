/*
 * Stand-in for a MongoDB server, for trying the program and for tests: no MongoDB server can be
 * installed here. It starts de.bwaldvogel's mongo-java-server (in-memory backend, from Maven
 * Central), which speaks MongoDB's wire protocol, on 127.0.0.1 and the port of the setting
 * -Dmongo.port (default 27017). Data lives only as long as the process.
 */
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	public static void main(String[] args) throws InterruptedException {
		int port = Integer.getInteger("mongo.port", 27017);
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
		Thread.currentThread().join();
	}
}
