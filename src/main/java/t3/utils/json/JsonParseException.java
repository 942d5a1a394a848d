package t3.utils.json;

/**
 * Bad JSON input, with where the error is: row and column (both from 1) and the character offset
 * (from 0) into the text.
 */
public class JsonParseException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int errRow;
	private final int errCol;
	private final int errPos;

	public JsonParseException(String message, int errRow, int errCol, int errPos, Throwable cause) {
		super(message, cause);
		this.errRow = errRow;
		this.errCol = errCol;
		this.errPos = errPos;
	}

	/**
	 * The exception for an error at offset pos of text, its row and column counted from the line breaks.
	 */
	public static JsonParseException at(String message, String text, int pos, Throwable cause) {
		// Offsets outside the text are moved to its start or end.
		pos = Math.max(0, Math.min(pos, text.length()));
		// Searching from pos - 1 keeps a line break at pos on the current line; pos 0 gives
		// lineStart 0. For example, "a\nbc" at pos 3 gives lineStart 2, row 2, column 2.
		int lineStart = text.lastIndexOf('\n', pos - 1) + 1;
		int row = 1;
		for (int i = 0; i < lineStart; i++)
			if (text.charAt(i) == '\n')
				row++;
		return new JsonParseException(message, row, pos - lineStart + 1, pos, cause);
	}

	public int getErrRow() {
		return errRow;
	}

	public int getErrCol() {
		return errCol;
	}

	public int getErrPos() {
		return errPos;
	}
}
