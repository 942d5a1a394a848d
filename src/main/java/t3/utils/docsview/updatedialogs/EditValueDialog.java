package t3.utils.docsview.updatedialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.swt.SwtUtils;

/**
 * Asks for a value and its type (and, when adding, the key) of a field. The value is typed as the
 * views show values; OK is refused with a message until the key and value are valid.
 */
public class EditValueDialog extends Dialog {
	private final DBValueConverter valueConverter;
	private final CellEditorProvider cellEditorProvider;
	private final List<FieldType> types = new ArrayList<>();

	private Field root;
	private String pathName;
	private String initialText;
	private boolean isKeyEditable;
	private boolean isMultiWriteOffered;

	private Text txtKey;
	private Combo comboType;
	private Text txtValue;
	private Button btnMultiWrite;
	private Label lblError;

	private String key;
	private FieldType fieldType;
	private Object value;
	private MultiWriteOption multiWriteOption = MultiWriteOption.CURRENT_DOCUMENT;

	public EditValueDialog(Shell parentShell, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider) {
		super(parentShell);
		this.valueConverter = valueConverter;
		this.cellEditorProvider = cellEditorProvider;
	}

	/**
	 * Opens the dialog and waits until it closes.
	 *
	 * @param root the document or object the field belongs to
	 * @param pathName the field's dotted path below root; its last part is the key
	 * @param value the current value; null for a new field
	 * @param type the current or proposed type; null gives String
	 * @param isKeyEditable whether the user gives the key (adding a field) or it stays
	 * @param isMultiWriteOffered whether the write may go to all documents that the view's query matches
	 * @return Window.OK or Window.CANCEL
	 */
	public int open(Field root, String pathName, Object value, FieldType type, boolean isKeyEditable, boolean isMultiWriteOffered) {
		this.root = root;
		this.pathName = pathName;
		this.isKeyEditable = isKeyEditable;
		this.isMultiWriteOffered = isMultiWriteOffered;
		fieldType = type == null ? FieldType.STRING : type;
		// A null value gives empty text; any other value is shown as the views show it, the
		// notation textToValue reads back.
		initialText = value == null ? "" : valueConverter.convertValueToString(value);
		types.clear();
		types.addAll(cellEditorProvider.getEditableTypes());
		// A type the provider cannot edit is still added, so the combo can show the current type
		// selected and indexOf does not give -1.
		if (!types.contains(fieldType))
			types.add(fieldType);
		return super.open();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(isKeyEditable ? "Add Key/Value" : "Edit Value / Type");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite)super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));

		// Without a root or a document above it, the document line is left out; a document without
		// an id shows its name.
		Document document = root == null ? null : root.getDocRoot();
		if (document != null) {
			new Label(area, SWT.NONE).setText("Document:");
			Object id = document.getIdValue();
			new Label(area, SWT.NONE).setText(id == null ? document.getName() : valueConverter.convertValueToString(id));
		}
		// Without a dot lastDot is -1, so the key below is the whole path and no "In:" line is
		// shown.
		int lastDot = pathName.lastIndexOf('.');
		if (lastDot > 0) {
			new Label(area, SWT.NONE).setText("In:");
			new Label(area, SWT.NONE).setText(pathName.substring(0, lastDot));
		}
		new Label(area, SWT.NONE).setText("Key:");
		// When only the value is edited, the key is shown read-only and okPressed does not check
		// it.
		txtKey = new Text(area, SWT.BORDER | (isKeyEditable ? SWT.NONE : SWT.READ_ONLY));
		txtKey.setText(pathName.substring(lastDot + 1));
		txtKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(area, SWT.NONE).setText("Type:");
		comboType = new Combo(area, SWT.READ_ONLY);
		for (FieldType type : types)
			comboType.add(type.getDisplayName());
		comboType.select(types.indexOf(fieldType));
		// NULL disables the value text; okPressed then ignores the text and stores null.
		comboType.addListener(SWT.Selection, e -> txtValue.setEnabled(selectedType() != FieldType.NULL));

		Label lblValue = new Label(area, SWT.NONE);
		lblValue.setText("Value:");
		lblValue.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		txtValue = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		txtValue.setText(initialText);
		txtValue.setEnabled(fieldType != FieldType.NULL);
		GridData valueData = new GridData(SWT.FILL, SWT.FILL, true, true);
		valueData.widthHint = SwtUtils.logical2PhysicalX(400);
		// The value box is five lines high and grows with the dialog.
		valueData.heightHint = 5 * txtValue.getLineHeight();
		txtValue.setLayoutData(valueData);

		if (isMultiWriteOffered) {
			btnMultiWrite = new Button(area, SWT.CHECK);
			btnMultiWrite.setText("Write to all documents that the query matches");
			btnMultiWrite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		}
		lblError = new Label(area, SWT.WRAP);
		lblError.setForeground(area.getDisplay().getSystemColor(SWT.COLOR_RED));
		lblError.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		(isKeyEditable ? txtKey : txtValue).setFocus();
		return area;
	}

	private FieldType selectedType() {
		// The combo items were added in the order of types, so the selection index is an index
		// into types.
		return types.get(comboType.getSelectionIndex());
	}

	/**
	 * Takes the input if the key is one MongoDB accepts in a path and the text is a value of the
	 * chosen type; otherwise says why and stays open.
	 */
	@Override
	protected void okPressed() {
		String newKey = txtKey.getText();
		String keyError = isKeyEditable ? checkKey(newKey) : null;
		if (keyError != null) {
			showError(keyError);
			return;
		}
		FieldType newType = selectedType();
		try {
			// When the text is refused, this assignment does not happen, and key, type and write
			// option below are set only after every check passed, so a refused OK changes none of
			// them.
			value = newType == FieldType.NULL ? null : cellEditorProvider.textToValue(txtValue.getText(), newType);
		} catch (IllegalArgumentException ex) {
			showError(ex.getMessage());
			return;
		}
		key = newKey;
		fieldType = newType;
		// Without the check box (multi-write not offered) the write always goes to the current
		// document only.
		multiWriteOption = btnMultiWrite != null && btnMultiWrite.getSelection() ? MultiWriteOption.ALL_MATCHING_DOCUMENTS : MultiWriteOption.CURRENT_DOCUMENT;
		super.okPressed();
	}

	/** Why MongoDB would not take key as a field name (in a path); null if it would. */
	public static String checkKey(String key) {
		// For example "", "a.b" and "$set" are refused; "a$" is accepted.
		return key.isEmpty() || key.contains(".") || key.startsWith("$") ? "A key must not be empty, contain '.' or start with '$'." : null;
	}

	private void showError(String message) {
		lblError.setText(message);
		// Relayout so the wrapping error label gets the room its new text needs.
		getShell().layout(true, true);
	}

	/** The key (the last part of the path); valid after OK. */
	public String getKey() {
		return key;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public Object getValue() {
		return value;
	}

	public MultiWriteOption getMultiWriteOption() {
		return multiWriteOption;
	}
}
