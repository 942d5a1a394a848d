/*
 * Holds one line of diff-view text: its text in a mutable StringBuilder, a line number, a DiffType
 * and a list of Style spans that tag parts of the line with a value type. The one-argument
 * constructor makes an empty UNCHANGED line meant to be filled through getStringBuilder, while the
 * full constructor copies in the given text and styles.
 */
package t3.datacomp.ui;

import java.util.ArrayList;
import java.util.List;

public class Line {
	public enum DiffType {UNCHANGED, INSERTED, CHANGED, DELETED}
	public static class Style {
		public enum Type {
			KEY, NULL, ARRAY, OBJECT, BINARY_DATA, OBJECT_ID, STRING, SYMBOL, DATE, BOOLEAN, DOUBLE, INTEGER, LONG, UUID, REG_EXP,
			CODE_WITH_SCOPE, DB_REF, MAX_KEY, MIN_KEY, TIMESTAMP, CODE
		}

		private final Type type;
		/**
		 * Read together with length, this marks a span of the line; nothing here checks that the
		 * span lies inside the text.
		 */
		private final int startIdx;
		private final int length;

		public Style (final Type type, final int startIdx, final int length) {
			this.type = type;
			this.startIdx = startIdx;
			this.length = length;
		}

		public Type getType() {
			return type;
		}

		public int getStartIdx() {
			return startIdx;
		}

		public int getLength() {
			return length;
		}
	}

	/**
	 * The text stays mutable, so the result of getText, equals and hashCode changes as callers
	 * append.
	 */
	private final StringBuilder stringBuilder = new StringBuilder();
	private final int lineNumber;
	private final DiffType diffType;
	private final List<Style> styles = new ArrayList<>();

	public Line (final int lineNumber) {
		this.lineNumber = lineNumber;
		this.diffType = DiffType.UNCHANGED;
	}

	public Line (final int lineNumber, final String text, final DiffType diffType, final List<Style> styles) {

		this.lineNumber = lineNumber;
		stringBuilder.append(text);
		this.diffType = diffType;
		// The styles are copied into this line's own list; a null list throws
		// NullPointerException, while null text is appended as "null".
		this.styles.addAll(styles);
	}

	public StringBuilder getStringBuilder() {
		return stringBuilder;
	}

	public String getText() {
		return stringBuilder.toString();
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public DiffType getDiffType() {
		return diffType;
	}

	public List<Style> getStyles() {
		// Returns the live list, so callers can add styles after construction.
		return styles;
	}

	@Override
	public boolean equals(final Object o) {

		if (this == o)
			return true;

		if ((o == null) || (getClass() != o.getClass()))
			return false;

		final Line that = (Line) o;

		// Only the text is compared, so lines with different numbers, diff types or styles are
		// still equal.
		if ( ! getText().equals(that.getText())) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {

		return getText().hashCode();
	}

	@Override
	public String toString() {

		return getText();
	}
}
