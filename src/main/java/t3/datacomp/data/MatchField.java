package t3.datacomp.data;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

/**
 * A field name used for matching, comparing or ignoring, with how its name is matched against a
 * document's field paths.
 */
public class MatchField {

	/**
	 * ABSOLUTE_PATH matches the whole dotted path, ANY_OCCURRENCE the name at any depth; N_A is
	 * used where no choice applies (the match fields), and is matched like ABSOLUTE_PATH.
	 */
	public enum MatchType {
		/**
		 * N_A behaves like ABSOLUTE_PATH because matches treats only ANY_OCCURRENCE specially.
		 */
		ABSOLUTE_PATH("Absolute path"), ANY_OCCURRENCE("Any occurrence"), N_A("N/A");

		private final String label;

		MatchType(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}

		/**
		 * The inverse of toString; the constant's name is accepted too.
		 */
		public static MatchType fromString(String text) {
			for (MatchType type : values()) {
				// Accepting either the label or the constant name lets both spellings be read
				// back.
				if (type.label.equals(text) || type.name().equals(text)) {
					return type;
				}
			}
			throw new IllegalArgumentException("Unknown match type: " + text);
		}
	}

	/**
	 * These public fields are read and written directly by the comparators and by XStream.
	 */
	public String fieldName;
	public MatchType matchType;

	public MatchField(String fieldName, MatchType matchType) {
		this.fieldName = fieldName;
		this.matchType = matchType;
	}

	public MatchField(MatchField other) {
		this(other.fieldName, other.matchType);
	}

	/**
	 * True when the dotted path names this field: the whole path, or for ANY_OCCURRENCE any path
	 * that ends with the name.
	 */
	boolean matches(String path) {
		if (path == null || fieldName == null) {
			return false;
		}
		// The "." prefix requires a whole name part. For example, "id" matches "customer.id" but
		// not "customerid".
		return path.equals(fieldName) || (matchType == MatchType.ANY_OCCURRENCE && path.endsWith("." + fieldName));
	}

	/**
	 * Writes a match field as one element, its name the text and its match type an attribute.
	 */
	public static void registerConverters(XStream xStream) {
		// "fieldName" becomes the element text; every other field, here matchType, becomes an
		// attribute.
		xStream.registerConverter(new ToAttributedValueConverter(MatchField.class, xStream.getMapper(),
				xStream.getReflectionProvider(), xStream.getConverterLookup(), "fieldName"));
	}

	/**
	 * Names the element "matchField" instead of the Java class name, for writing and reading alike.
	 * It only aliases: the file stays plain, readable XML.
	 */
	public static void activateSerializationObfuscation(XStream xStream) {
		xStream.alias("matchField", MatchField.class);
	}
}
