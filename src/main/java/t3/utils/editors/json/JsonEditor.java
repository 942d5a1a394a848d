package t3.utils.editors.json;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A plain-text editor for JSON (filter queries) in a monospaced font.
 */
public class JsonEditor extends Composite {
	private final StyledText text;
	private final int visibleLines;
	/**
	 * Reads and writes go straight to the StyledText, so the widget must exist and not be
	 * disposed.
	 */
	private final EditorDocument document = new EditorDocument();

	/**
	 * @param visibleLines how many lines of text the editor asks room for
	 */
	public JsonEditor(Composite parent, int style, int visibleLines) {
		super(parent, style);
		this.visibleLines = visibleLines;
		setLayout(new FillLayout());
		text = new StyledText(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		text.setFont(JFaceResources.getTextFont());
	}

	/** The editor's text. */
	public EditorDocument getDocument() {
		return document;
	}

	/** Selects the characters from start to end (offsets from 0); start == end places the cursor. */
	public void setSelection(int start, int end) {
		text.setSelection(start, end);
	}

	@Override
	public boolean setFocus() {
		return text.setFocus();
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point size = super.computeSize(wHint, hHint, changed);
		// Only when the height is free does the editor claim at least visibleLines rows plus
		// border and scrollbar trim. For example, 5 lines of 15 px need 75 px plus trim.
		if (hHint == SWT.DEFAULT)
			size.y = Math.max(size.y, text.computeTrim(0, 0, 0, visibleLines * text.getLineHeight()).height);
		return size;
	}

	/**
	 * The text of the editor, read and replaced as a whole.
	 */
	public class EditorDocument {
		public String get() {
			return text.getText();
		}

		public void set(String content) {
			// SWT's setText rejects null, so null clears the editor instead.
			text.setText(content == null ? "" : content);
		}
	}
}
