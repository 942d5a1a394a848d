package t3.utils.gui.dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.gui.Components;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

/**
 * Field chooser: the field paths of a schema document in the left column, the chosen ones in the
 * right column, moved across with Add and Remove. After OK, getSelectedFields gives the chosen paths.
 */
public class FieldChooserTwoColsDialog extends SmartSizeDialogBase {
	private Document schemaDoc;
	/**
	 * Always the same list instance. It is refilled on each OK, empty until the first OK, and left
	 * unchanged by Cancel.
	 */
	private final List<String> selectedFields = new ArrayList<>();
	private org.eclipse.swt.widgets.List listAvailable;
	private org.eclipse.swt.widgets.List listSelected;

	/**
	 * @param schemaDoc the schema whose fields are offered; may be null and set later by setSchemaDoc
	 */
	public FieldChooserTwoColsDialog(Shell parentShell, Document schemaDoc) {
		super(parentShell);
		this.schemaDoc = schemaDoc;
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setShellText("Choose Fields");
	}

	/**
	 * Offers the fields of this schema document, except those already chosen.
	 */
	public void setSchemaDoc(Document schemaDoc) {
		this.schemaDoc = schemaDoc;
		// Before the dialog area exists there are no lists; the new schema is then used when
		// createDialogArea fills them.
		if (!SwtUtils.isNullOrDisposed(listAvailable)) {
			fillAvailable();
		}
	}

	/**
	 * The chosen field paths, in their order in the right column; filled when OK is pressed.
	 */
	public List<String> getSelectedFields() {
		return selectedFields;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).create());
		new Label(container, SWT.NONE).setText("Available fields:");
		// An empty cell over the button column keeps the two headings above their lists.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE).setText("Chosen fields:");

		listAvailable = createList(container);
		Composite buttons = new Composite(container, SWT.NONE);
		buttons.setLayout(Components.zeroMarginGridLayout(1));
		buttons.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).create());
		listSelected = createList(container);

		Button btnAdd = new Button(buttons, SWT.PUSH);
		btnAdd.setText("&Add >");
		btnAdd.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		// Add does not refill the left list, which stays sorted. Chosen paths are appended in the
		// order of the left list's selection.
		btnAdd.addListener(SWT.Selection, e -> move(listAvailable, listSelected));
		Button btnRemove = new Button(buttons, SWT.PUSH);
		btnRemove.setText("< &Remove");
		btnRemove.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		btnRemove.addListener(SWT.Selection, e -> {
			move(listSelected, listAvailable);
			// Refilling puts removed paths back in sorted position and drops those the current
			// schema no longer has.
			fillAvailable();
		});

		fillAvailable();
		return container;
	}

	private static org.eclipse.swt.widgets.List createList(Composite parent) {
		org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		list.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).hint(220, 260).create());
		return list;
	}

	private static void move(org.eclipse.swt.widgets.List from, org.eclipse.swt.widgets.List to) {
		// getSelection returns its own array, so removing items inside the loop does not disturb
		// it.
		for (String path : from.getSelection()) {
			from.remove(path);
			to.add(path);
		}
	}

	/**
	 * The schema's field paths, sorted, without the chosen ones.
	 */
	private void fillAvailable() {
		// A TreeSet sorts the paths and removes duplicates.
		TreeSet<String> paths = new TreeSet<>();
		if (schemaDoc != null) {
			for (Field field : schemaDoc.getEmbeddedFields(false)) {
				paths.add(field.getPathName());
			}
		}
		// A path appears in only one column at a time.
		paths.removeAll(Arrays.asList(listSelected.getItems()));
		listAvailable.setItems(paths.toArray(new String[0]));
	}

	@Override
	protected void okPressed() {
		// Clearing first makes a second OK replace the result rather than add to it.
		selectedFields.clear();
		selectedFields.addAll(Arrays.asList(listSelected.getItems()));
		super.okPressed();
	}
}
