package t3.utils.docsview.editors;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.document.FieldType;

/**
 * The value editing of the docs views for one database: the types a value may be given, the
 * in-place editor of a value, and the value that typed text stands for. Editors work on the text
 * that the view's DBValueConverter shows for a value.
 */
public abstract class CellEditorProvider {

	/** The types offered for a value, in the order offered. */
	public abstract List<FieldType> getEditableTypes();

	/**
	 * The value that text stands for in the given type.
	 *
	 * @throws IllegalArgumentException with a message for the user when the text is no such value
	 */
	public abstract Object textToValue(String text, FieldType type);

	/**
	 * An editor of the text of a value of this type: a true/false choice for booleans, a line of
	 * text otherwise. Its value is a String.
	 */
	public CellEditor createCellEditor(Composite parent, FieldType type) {
		// A TextCellEditor's value is the typed String.
		if (type != FieldType.BOOLEAN)
			return new TextCellEditor(parent);
		ComboBoxViewerCellEditor editor = new ComboBoxViewerCellEditor(parent, SWT.READ_ONLY);
		editor.setContentProvider(ArrayContentProvider.getInstance());
		editor.setLabelProvider(new LabelProvider());
		// The choices are labelled by their own strings, so the editor's value is the text "true"
		// or "false" for textToValue to convert.
		editor.setInput(new String[] {"true", "false"});
		return editor;
	}
}
