package t3.utils.docsview;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import t3.utils.DBValueConverter;
import t3.utils.StringHelpers;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.Field;

/**
 * The value column: a plain value as the converter writes it (on one line), an object or array as
 * the count of its children in grey, e.g. "{ 3 fields }" or "[ 2 elements ]".
 */
public class DocsTreeViewValueLabelProvider extends ColumnLabelProvider {
	protected final Display display;
	protected final DBValueConverter toStringConverter;

	public DocsTreeViewValueLabelProvider(Display display, DBValueConverter toStringConverter) {
		this.display = display;
		this.toStringConverter = toStringConverter;
	}

	@Override
	public String getText(Object element) {
		if (!(element instanceof Field))
			return super.getText(element);
		if (element instanceof ContainerField) {
			// Padding only lines the trees up; it is no child in the database.
			long count = ((ContainerField)element).getFields().stream().filter(f -> !f.isPadding()).count();
			// Padding is left out of the count: an array with two elements and one padding entry
			// shows the count 2.
			return element instanceof ArrayField ? "[ " + count + StringHelpers.pluralise(" element", count) + " ]" : "{ " + count + StringHelpers.pluralise(" field", count) + " }";
		}
		// Line breaks are collapsed so the cell stays on one line: "a\r\nb" becomes "a b".
		return toStringConverter.convertValueToString(((Field)element).getValue()).replaceAll("[\\r\\n]+", " ");
	}

	@Override
	public Color getForeground(Object element) {
		// Container summaries are grey so they stand apart from real values.
		return element instanceof ContainerField ? display.getSystemColor(SWT.COLOR_DARK_GRAY) : super.getForeground(element);
	}
}
