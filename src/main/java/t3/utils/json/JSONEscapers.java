package t3.utils.json;

import com.google.common.escape.Escaper;
import com.google.common.escape.Escapers;

/**
 * Escapers for showing strings (field names, ids) in one line of a table or tree.
 */
public final class JSONEscapers {

	/**
	 * JSON string escaping without the surrounding quotes: quote, backslash and control characters
	 * become \", \\, \n, \t, ... or a unicode escape.
	 */
	public static final Escaper STRING_ESCAPER_DISPLAY;

	static {
		Escapers.Builder builder = Escapers.builder()
				.addEscape('"', "\\\"").addEscape('\\', "\\\\")
				.addEscape('\n', "\\n").addEscape('\r', "\\r").addEscape('\t', "\\t")
				.addEscape('\b', "\\b").addEscape('\f', "\\f");
		for (char c = 0; c < 0x20; c++)
			if ("\n\r\t\b\f".indexOf(c) < 0)
				builder.addEscape(c, String.format("\\u%04x", (int)c));
		STRING_ESCAPER_DISPLAY = builder.build();
	}

	private JSONEscapers() {
	}
}
