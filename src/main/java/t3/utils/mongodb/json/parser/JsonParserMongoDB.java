package t3.utils.mongodb.json.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.codecs.DecoderContext;
import org.bson.json.JsonReader;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import t3.utils.json.JsonParseException;

/**
 * Parses the shell-style JSON typed into filters ({"a": {"$gt": 1}}, ObjectId("..."), ISODate("..."),
 * /regex/, NumberLong(...)) with the driver's JsonReader; errors carry their row, column and offset.
 */
public class JsonParserMongoDB {
	/**
	 * Driver error messages name the offending token as found '...'.
	 */
	private static final Pattern FOUND_TOKEN = Pattern.compile("found '(.+)'");

	/**
	 * The document the text holds; blank text gives an empty document (no filter).
	 */
	public BasicDBObject parse(String json) throws JsonParseException {
		String text = json == null ? "" : json;
		// Whitespace-only text also means no filter.
		if (text.trim().isEmpty())
			return new BasicDBObject();
		CountingReader in = new CountingReader(text);
		BasicDBObject result;
		try {
			result = MongoClient.getDefaultCodecRegistry().get(BasicDBObject.class).decode(new JsonReader(in), DecoderContext.builder().build());
		} catch (RuntimeException e) {
			// The reader has consumed the text up to the failing token (or its end).
			int pos = in.atEnd ? in.count : in.count - 1;
			// Falls back to the class name so the pattern below never gets a null message.
			String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
			Matcher found = FOUND_TOKEN.matcher(message);
			if (found.find()) {
				// The token is searched backwards from pos and taken only if it ends at or just
				// before pos, so a match further back is not used.
				int tokenStart = text.lastIndexOf(found.group(1), pos);
				if (tokenStart >= 0 && tokenStart + found.group(1).length() >= pos - 1)
					pos = tokenStart;
			}
			throw JsonParseException.at(message, text, pos, e);
		}
		// Anything but whitespace after where the reader stopped is rejected; for example, "{a:1}
		// {b:2}" fails at the second brace.
		int rest = in.count;
		while (rest < text.length() && Character.isWhitespace(text.charAt(rest)))
			rest++;
		if (rest < text.length())
			throw JsonParseException.at("Unexpected text after the end of the document", text, rest, null);
		return result;
	}

	/**
	 * Counts the characters the JSON reader has taken, which is where it stands in the text.
	 */
	private static class CountingReader extends StringReader {
		/**
		 * Characters handed out so far; the final end-of-input read is not counted.
		 */
		int count;
		boolean atEnd;

		CountingReader(String s) {
			super(s);
		}

		@Override
		public int read() throws IOException {
			int c = super.read();
			if (c < 0)
				atEnd = true;
			else
				count++;
			return c;
		}

		@Override
		public int read(char[] buf, int off, int len) throws IOException {
			int n = super.read(buf, off, len);
			if (n < 0)
				atEnd = true;
			else
				count += n;
			return n;
		}
	}
}
