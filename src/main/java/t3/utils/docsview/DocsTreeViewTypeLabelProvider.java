package t3.utils.docsview;

import org.eclipse.swt.widgets.Display;

import t3.utils.DBValueConverter;
import t3.utils.document.Document;
import t3.utils.document.Field;

/**
 * The type column: the type's name ("Document" for a document), coloured like the value column.
 */
public class DocsTreeViewTypeLabelProvider extends DocsTreeViewValueLabelProvider {

	public DocsTreeViewTypeLabelProvider(Display display, DBValueConverter toStringConverter) {
		super(display, toStringConverter);
	}

	@Override
	public String getText(Object element) {
		// This is tested before the Field case, so a document shows "Document" rather than its
		// type's display name.
		if (element instanceof Document)
			return "Document";
		return element instanceof Field ? ((Field)element).getType().getDisplayName() : super.getText(element);
	}
}
