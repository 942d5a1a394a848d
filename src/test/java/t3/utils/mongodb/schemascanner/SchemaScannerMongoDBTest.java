/*
 * Checks SchemaScannerMongoDB against a real collection and through its callback, which receives
 * either a merged document or an error flag. One test scans a limited number of documents and
 * inspects the merged field paths and types; the other expects a failed scan to be reported.
 */
package t3.utils.mongodb.schemascanner;

import static org.junit.Assert.*;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import t3.TestSupport;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

public class SchemaScannerMongoDBTest {

	/** Up to N documents, merged: objects by name, arrays by index, the first type seen wins. */
	@Test
	public void mergesTheFieldsOfTheFirstDocuments() throws Exception {
		MongoServer server = TestSupport.startServer();
		try (MongoClient client = TestSupport.client(server)) {
			DBCollection coll = client.getDB("db").getCollection("c");
			// The first two documents disagree on a's fields and on t's type; the third, holding
			// late, lies past the limit of 2 and must not appear.
			coll.insert(new BasicDBObject("_id", 1).append("a", new BasicDBObject("x", 1)).append("t", 5));
			coll.insert(new BasicDBObject("_id", 2).append("a", new BasicDBObject("y", 1)).append("t", "s")
					.append("arr", java.util.Arrays.asList(new BasicDBObject("e", 1))));
			coll.insert(new BasicDBObject("_id", 3).append("late", 1));
			Connection connection = new Connection(new ConnectionInfo("local", "127.0.0.1", TestSupport.port(server)), client);

			// The scan reports through its callback, possibly from another thread, so the latch
			// waits up to ten seconds for it.
			CountDownLatch done = new CountDownLatch(1);
			Document[] result = new Document[1];
			new SchemaScannerMongoDB().readAndScanDocuments(connection, "db", "c", 2, (doc, error) -> {
				result[0] = error ? null : doc;
				done.countDown();
			});
			assertTrue(done.await(10, TimeUnit.SECONDS));
			Set<String> paths = new TreeSet<>();
			for (Field f : result[0].getEmbeddedFields(true))
				paths.add(f.getPathName());
			// a's x and y are merged by name, arr's element 0 is kept by index, and late is
			// absent.
			assertEquals(new TreeSet<>(java.util.Arrays.asList("_id", "a", "a.x", "a.y", "t", "arr", "arr.0", "arr.0.e")), paths);
			// t was 5 in the first document and a string in the second, so the first type seen,
			// INT32, wins.
			assertEquals(FieldType.INT32, result[0].getField("t").getType());
		} finally {
			server.shutdownNow();
		}
	}

	@Test
	public void failureIsReportedToTheCallback() {
		boolean[] error = new boolean[1];
		// error[0] is read right after the call, so with these arguments the failure is expected
		// to reach the callback before readAndScanDocuments returns.
		new SchemaScannerMongoDB().readAndScanDocuments(new Connection(new ConnectionInfo("none", "127.0.0.1", 1), null), "db", "c", 3, false,
				(doc, errorOccurred) -> error[0] = errorOccurred && doc == null);
		assertTrue(error[0]);
	}
}
