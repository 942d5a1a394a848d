package t3.utils.docsview;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;

/**
 * Draws the focused cell of a column viewer highlighted, so keyboard cell editing shows where it is.
 */
public class T3FocusCellOwnerDrawHighlighter extends FocusCellOwnerDrawHighlighter {

	/**
	 * Uses the superclass's owner-draw highlighting for the given viewer unchanged.
	 */
	public T3FocusCellOwnerDrawHighlighter(ColumnViewer viewer) {
		super(viewer);
	}
}
