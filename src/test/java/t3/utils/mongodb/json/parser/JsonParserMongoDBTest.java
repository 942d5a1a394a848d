package t3.utils.mongodb.json.parser;

import static org.junit.Assert.*;

import java.util.Date;

import org.bson.types.ObjectId;
import org.junit.Test;

import com.mongodb.BasicDBObject;

import t3.utils.json.JsonParseException;

public class JsonParserMongoDBTest {
	private final JsonParserMongoDB parser = new JsonParserMongoDB();

	private JsonParseException error(String json) {
		try {
			parser.parse(json);
		} catch (JsonParseException e) {
			return e;
		}
		throw new AssertionError("accepted: " + json);
	}

	@Test
	public void shellSyntaxAndBlankText() throws Exception {
		BasicDBObject q = parser.parse("{_id: ObjectId(\"5f1d7a2b9c1e4a3b2c1d0e0f\"), d: {$gt: ISODate(\"2020-01-02T03:04:05Z\")}, r: /ab/i}");
		assertEquals(new ObjectId("5f1d7a2b9c1e4a3b2c1d0e0f"), q.get("_id"));
		assertTrue(((BasicDBObject)q.get("d")).get("$gt") instanceof Date);
		assertTrue(parser.parse("  \n").isEmpty());
		// null is treated like blank text: an empty document.
		assertTrue(parser.parse(null).isEmpty());
	}

	/** Row and column count from 1, the position from 0, pointing at the offending token. */
	@Test
	public void errorsCarryRowColumnAndPosition() {
		// The offending token is 2 on the third line. That line starts at position 12, so 2 at
		// position 18 is column 18 - 12 + 1 = 7.
		JsonParseException e = error("{\n  \"a\": 1,\n  \"b\" 2\n}");
		assertEquals(3, e.getErrRow());
		assertEquals(7, e.getErrCol());
		assertEquals(18, e.getErrPos());
		assertTrue(e.getMessage(), e.getMessage().contains("':'"));

		e = error("{a: foo}");
		// foo is refused where it starts, at position 4.
		assertEquals(4, e.getErrPos());

		// text ending early points past its end
		assertEquals(7, error("{\"a\": 1").getErrPos());
		// trailing text after the document is refused where it starts
		e = error("{} xyz");
		assertEquals(3, e.getErrPos());
		assertEquals(4, e.getErrCol());
		// not a document, bad ObjectId: driver errors other than syntax are reported too
		assertEquals(0, error("[1, 2]").getErrPos());
		assertEquals(1, error("{_id: ObjectId(\"zz\")}").getErrRow());
	}
}
