package t3.utils.docsview;

import java.util.Collections;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;
import t3.utils.connman.Connection;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.updatedialogs.EditValueDialog;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;

/**
 * The editing flows of the docs views: each asks the user (and confirms) on the UI thread, then
 * hands the write to the DocsViewController. The methods return whether a write was started.
 */
public final class DocsViewContainer {

	private DocsViewContainer() {
	}

	/**
	 * Asks for the field's new value and type and stores them.
	 *
	 * @param initialValue the value the dialog starts with; null for the field's current value
	 */
	public static boolean editValue(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, Field field, Object initialValue, Shell shell, DocsViewController controller, DBValueConverter converter, CellEditorProvider cellEditorProvider) {
		// A Document is a whole document, not a field with a value of its own, so there is nothing
		// to edit and no write is started.
		if (field instanceof Document)
			return false;
		EditValueDialog dlg = new EditValueDialog(shell, converter, cellEditorProvider);
		// A non-null initialValue replaces the current value as the dialog's starting value; the
		// field's current type is offered either way.
		if (dlg.open(field.getParent(), field.getPathName(), initialValue != null ? initialValue : field.getValue(), field.getType(), false, false) != Window.OK)
			return false;
		return controller.updateFieldValue(connection, dbName, collName, callback, field, dlg.getFieldType(), dlg.getValue());
	}

	/**
	 * Asks for the field's new name and renames it.
	 *
	 * @param initialName the name the dialog starts with; null for the current name
	 */
	public static boolean renameField(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, Field field, String initialName, Shell shell, DocsViewController controller, DBValueConverter converter, CellEditorProvider cellEditorProvider) {
		// A Document has no key, and an array element's name is its index, so neither can be
		// renamed.
		if (field instanceof Document || field.isArrayElement())
			return false;
		InputDialog dlg = new InputDialog(shell, "Rename Key", "New name of '" + field.getPathName() + "':", initialName != null ? initialName : field.getName(), name -> {
			// A padding sibling only lines up a key of the other side; it is no key of this document.
			Field sibling = field.getParent() instanceof ObjectField ? ((ObjectField)field.getParent()).getField(name) : null;
			// A null result lets the dialog accept the name. Keeping the current name passes here,
			// because the sibling found is the field itself; it is then dropped below without a
			// write.
			return sibling != null && sibling != field && !sibling.isPadding() ? "A key '" + name + "' exists already." : EditValueDialog.checkKey(name);
		});
		// An unchanged name starts no write, so the result is false.
		if (dlg.open() != Window.OK || dlg.getValue().equals(field.getName()))
			return false;
		return controller.updateFieldName(connection, dbName, collName, callback, field, dlg.getValue());
	}

	/**
	 * Asks for a key, its value and type, and adds them to the object.
	 *
	 * @param initialKey the key the dialog starts with; null for "new_key"
	 * @return the new field's path, or null if nothing was started
	 */
	public static String addKey(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, ObjectField objectField, String initialKey, Shell shell, DocsViewController controller, DBValueConverter converter, CellEditorProvider cellEditorProvider) {
		// Keys directly under a document take no "." prefix, because its path name is empty:
		// "address" gives "address.new_key", the document root just "new_key".
		String prefix = objectField.getPathName().isEmpty() ? "" : objectField.getPathName() + ".";
		EditValueDialog dlg = new EditValueDialog(shell, converter, cellEditorProvider);
		if (dlg.open(objectField, prefix + (initialKey != null ? initialKey : "new_key"), null, null, true, false) != Window.OK)
			return null;
		Field field = new Field(dlg.getKey(), dlg.getFieldType(), dlg.getValue());
		// With an empty fieldPath and offset 0 the key goes straight under objectField. If the key
		// exists already, the user is asked before it is overwritten.
		boolean started = controller.addNewValue(connection, dbName, collName, callback, objectField, Collections.emptyList(), 0, field, MultiWriteOption.CURRENT_DOCUMENT, null, createOverwriteConfirmCallback(shell));
		// The path is built from the key as entered, e.g. "address.city", and not read back from
		// the database.
		return started ? prefix + dlg.getKey() : null;
	}

	/**
	 * Asks for a value and its type and appends it to the array.
	 */
	public static boolean addElement(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, ArrayField array, Shell shell, DocsViewController controller, DBValueConverter converter, CellEditorProvider cellEditorProvider) {
		// Padding elements only line up the other side, so only real elements count: three real
		// and two padding elements give index 3.
		int index = 0;
		for (Field element : array.getFields())
			if (!element.isPadding())
				index++;
		EditValueDialog dlg = new EditValueDialog(shell, converter, cellEditorProvider);
		if (dlg.open(array, array.getPathName() + "." + index, null, null, false, false) != Window.OK)
			return false;
		Field element = new Field(String.valueOf(index), dlg.getFieldType(), dlg.getValue());
		// With an empty fieldPath the controller appends the value to the array. The index in the
		// name only labels the new element.
		return controller.addNewValue(connection, dbName, collName, callback, array, Collections.emptyList(), 0, element, MultiWriteOption.CURRENT_DOCUMENT, null, createOverwriteConfirmCallback(shell));
	}

	public static boolean removeField(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, Field field, Shell shell, DocsViewController controller) {
		if (!MessageDialog.openConfirm(shell, "Remove Field", "Remove field '" + field.getPathName() + "'?"))
			return false;
		return controller.removeField(connection, dbName, collName, callback, field);
	}

	/**
	 * Confirms and deletes the document; onDone gets null or the error message (on any thread).
	 */
	public static boolean deleteDocument(Connection connection, String dbName, String collName, DocsViewControllerCallback callback, Document document, DocsViewController controller, DBValueConverter converter, Shell shell, Consumer<String> onDone) {
		Object id = document.getIdValue();
		// A document without an _id value is named by its display name instead.
		if (!MessageDialog.openConfirm(shell, "Delete Document", "Delete document with _id '" + (id == null ? document.getName() : converter.convertValueToString(id)) + "'?"))
			return false;
		return controller.deleteDocument(connection, dbName, collName, callback, document, onDone);
	}

	/** Asks whether the element with this name (index) is to be removed. */
	public static boolean confirmRemoveElement(Shell shell, String elementName) {
		return MessageDialog.openConfirm(shell, "Remove Element", "Remove element " + elementName + " from the array?");
	}

	/** Asks whether the array's last (isLast) or first element is to be removed. */
	public static boolean confirmRemoveElement(Shell shell, boolean isLast) {
		return MessageDialog.openConfirm(shell, "Remove Element", "Remove the " + (isLast ? "last" : "first") + " element of the array?");
	}

	/**
	 * Asks, on the shell's UI thread, whether the field at a path that exists already is to be
	 * overwritten; the controller calls it from its worker thread.
	 */
	public static Predicate<String> createOverwriteConfirmCallback(Shell shell) {
		// The controller calls this on its worker thread, which waits in syncExec until the user
		// answers.
		return pathName -> {
			// A one-element array, because the UI-thread lambda cannot assign a local variable.
			boolean[] isConfirmed = new boolean[1];
			// A disposed shell gives false, so the existing field is kept. It is checked again
			// inside, because the shell may go before the runnable runs.
			if (!shell.isDisposed())
				shell.getDisplay().syncExec(() -> isConfirmed[0] = !shell.isDisposed() && MessageDialog.openQuestion(shell, "Overwrite Field", "Field '" + pathName + "' exists already. Overwrite it?"));
			return isConfirmed[0];
		};
	}
}
