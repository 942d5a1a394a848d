package t3.utils.docsview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * Shows the documents of a DocsContainer as a tree (key, value and type columns), or the objects
 * of one level of it as a table once the user steps into a container (Enter) and the handler
 * allows it. User actions go to the ActionHandler.
 */
public class DocsView extends Composite {

	/**
	 * What the views ask of their owner: the actions behind their keys, and the events of the tree.
	 */
	public interface ActionHandler {
		void selectionChanged();

		/** True if the view may switch to its table view. */
		boolean activateTableView();

		void expandDocument(Document document, TreeViewer source);

		void expandObject(ObjectField objectField, TreeViewer source);

		void expandArray(ArrayField arrayField, TreeViewer source);

		void collapseDocument(Document document, TreeViewer source);

		void collapseObject(ObjectField objectField, TreeViewer source);

		void collapseArray(ArrayField arrayField, TreeViewer source);

		/** Stores a value typed into the tree's value column. */
		void updateFieldValue(Field field, FieldType newType, Object newValue);

		void refresh();

		void refreshDocument();

		void deleteDocument();

		void editValue();

		void renameKey();

		void addKey();

		void addElementInTableView();

		/** Adds a value in the table view's selected empty cell. */
		void addNewValue();

		void addTableColumn();

		void removeField();

		void copySelectionToClipboard(CopyFormat copyFormat);
	}

	/**
	 * Which commands apply to the selection. Everything is off until determined.
	 */
	public static class MenuItemStates {
		public boolean mnCollectionRefresh;
		public boolean mnCollectionRefreshDoc;
		public boolean mnCollectionAddDoc;
		public boolean mnCollectionEditJSON;
		public boolean mnCollectionDeleteDoc;
		public boolean mnCollectionAddKey;
		public boolean mnCollectionAddColumn;
		public boolean mnCollectionAddElement;
		public boolean mnCollectionRemoveField;
		public boolean mnCollectionRemoveElement;
		public boolean mnCollectionRenameKey;
		public boolean mnCollectionEditValue;
		public boolean mnCollectionAddNewValue;
		public boolean mnCollectionStepInto;
		public boolean mnCollectionStepIntoIndividually;
		public boolean mnCollectionStepOut;
		public boolean mnCollectionCopyValue;
		public boolean mnCollectionFind;

		public boolean mnSyncDocumentToTarget;
		public boolean mnSyncDocumentFromTarget;
		public boolean mnSyncDocumentToSource;
		public boolean mnSyncDocumentFromSource;
		public boolean mnSyncFieldToTarget;
		public boolean mnSyncFieldFromTarget;
		public boolean mnSyncFieldToSource;
		public boolean mnSyncFieldFromSource;
		public boolean mnSyncAdditionalElementsToTarget;
		public boolean mnSyncAdditionalElementsFromTarget;
		public boolean mnSyncAdditionalElementsToSource;
		public boolean mnSyncAdditionalElementsFromSource;
		public boolean mnSyncSelectedToTarget;
		public boolean mnSyncSelectedToSource;
	}

	protected final ActionHandler controller;
	protected final DBValueConverter valueConverter;
	protected final CellEditorProvider cellEditorProvider;
	protected final DocsTableViewComparator colComparator;
	protected DocsTreeView treeView;
	protected DocsTableView tableView;
	/**
	 * Until showDocuments runs, an empty container stands in, so getDocsContainer never returns
	 * null.
	 */
	protected DocsContainer docsContainer = new DocsContainer("empty");
	private final StackLayout stackLayout = new StackLayout();

	/**
	 * @param colComparator order of the table view's columns; null keeps the order of the keys
	 */
	public DocsView(Composite parent, ActionHandler controller, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider, DocsTableViewComparator colComparator) {
		super(parent, SWT.NONE);
		this.controller = controller;
		this.valueConverter = valueConverter;
		this.cellEditorProvider = cellEditorProvider;
		this.colComparator = colComparator;
		// The stack layout shows only its top control, the tree or the table.
		setLayout(stackLayout);
	}

	/**
	 * Creates the tree (through createTreeView) and the table view; the tree is shown.
	 */
	public void init(boolean allowMultiSelection) {
		// Both views are null until init runs, and init must come before any other method.
		// createTreeView is called here rather than in the constructor, so an overriding subclass
		// has its own fields set by then.
		treeView = createTreeView(this, allowMultiSelection);
		treeView.getTreeViewer().addSelectionChangedListener(e -> controller.selectionChanged());
		treeView.getTree().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter works only without modifiers. The step-into state requires a single,
				// non-padding ContainerField, which makes the cast safe.
				if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && e.stateMask == 0 && treeView.determineMenuItemStates().mnCollectionStepInto)
					stepInto((ContainerField)getSelectedField());
			}
		});
		tableView = new DocsTableView(this, valueConverter, colComparator);
		tableView.getTable().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				processTableKeys(e);
			}
		});
		showView(treeView.getTree());
	}

	protected DocsTreeView createTreeView(Composite viewOwner, boolean allowMultiSelection) {
		return new DocsTreeView(viewOwner, controller, valueConverter, cellEditorProvider, allowMultiSelection);
	}

	public DocsTreeView getDocsTreeView() {
		return treeView;
	}

	public DocsTableView getDocsTableView() {
		return tableView;
	}

	public boolean isTableViewActive() {
		// The table view is active only while its table is the top control.
		return stackLayout.topControl == tableView.getTable();
	}

	public DocsContainer getDocsContainer() {
		return docsContainer;
	}

	/**
	 * Shows the container's documents in the tree, which becomes the shown view.
	 */
	public void showDocuments(DocsContainer docsContainer) {
		this.docsContainer = docsContainer;
		// New input always brings the tree back to the front, even while the table is shown.
		treeView.getTreeViewer().setInput(docsContainer);
		showView(treeView.getTree());
	}

	private void showView(Control control) {
		stackLayout.topControl = control;
		// Laying out again is what makes the stack show the new top control.
		layout(true);
	}

	/**
	 * Shows the container in the table view (an array's elements as rows, an object as one row),
	 * if the handler allows it.
	 */
	private void stepInto(ContainerField container) {
		// The handler may refuse, in which case the tree stays as it is.
		if (!controller.activateTableView())
			return;
		List<Field> levels = new ArrayList<>();
		// Levels run from the highest container below the document down to this container; the
		// document is left out. For doc → a → b the levels are [a, b].
		for (Field level = container; level != null && !(level instanceof Document); level = level.getParent())
			levels.add(0, level);
		// An array shows its elements as rows, and an object becomes a single row.
		tableView.show(container instanceof ArrayField ? container.getFields() : Arrays.asList(container), levels);
		showView(tableView.getTable());
		// Focus moves to the table so that its keys (Backspace, Esc, Ctrl+E, Ctrl+K) reach
		// processTableKeys.
		tableView.getTable().setFocus();
	}

	private void processTableKeys(KeyEvent e) {
		MenuItemStates states = determineMenuItemStates();
		int mods = e.stateMask & SWT.MODIFIER_MASK;
		// Stepping out only shows the tree again; its selection and expansion are left as they
		// were.
		if ((e.keyCode == SWT.BS || e.keyCode == SWT.ESC) && mods == 0 && states.mnCollectionStepOut) {
			showView(treeView.getTree());
			treeView.getTree().setFocus();
		} else if (Character.toLowerCase(e.keyCode) == 'e' && mods == SWT.MOD1) {
			if (states.mnCollectionEditValue)
				controller.editValue();
			else if (states.mnCollectionAddNewValue)
				controller.addNewValue();
		} else if (Character.toLowerCase(e.keyCode) == 'k' && mods == SWT.MOD1 && states.mnCollectionAddColumn)
			controller.addTableColumn();
		else
			return;
		e.doit = false;
	}

	/**
	 * The commands that apply to the selection of the shown view.
	 */
	public MenuItemStates determineMenuItemStates() {
		if (!isTableViewActive())
			return treeView.determineMenuItemStates();
		MenuItemStates states = new MenuItemStates();
		states.mnCollectionRefresh = true;
		states.mnCollectionStepOut = true;
		states.mnCollectionAddColumn = true;
		Field field = tableView.getSelectedField();
		states.mnCollectionEditValue = field != null;
		states.mnCollectionCopyValue = field != null;
		// Adding a value needs a selected row, a selected column and an empty cell.
		states.mnCollectionAddNewValue = field == null && tableView.getSelectedObject() != null && !tableView.getSelectedColumnName().isEmpty();
		return states;
	}

	/** The selected field (the first of several); in the table view the field of the selected cell. */
	public Field getSelectedField() {
		if (isTableViewActive())
			return tableView.getSelectedField();
		List<Field> fields = treeView.getSelectedFields();
		return fields.isEmpty() ? null : fields.get(0);
	}

	public List<Field> getSelectedFields() {
		if (isTableViewActive()) {
			Field field = tableView.getSelectedField();
			// A new mutable list is returned in both cases, as the tree's own list is.
			return field == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(field));
		}
		return treeView.getSelectedFields();
	}

	/** The selected row's object in the table view; the selected field in the tree. */
	public Field getSelectedObject() {
		return isTableViewActive() ? tableView.getSelectedObject() : getSelectedField();
	}

	/** The document of the selection; null without selection. */
	public Document getSelectedDocument() {
		Field field = getSelectedObject();
		return field == null ? null : field.getDocRoot();
	}

	/**
	 * Shows the field's current name, value and type (and children) after a write.
	 */
	public void updateField(Field field) {
		// The flag also updates the labels of the field and its children.
		treeView.getTreeViewer().refresh(field, true);
		if (isTableViewActive())
			tableView.getTable().redraw();
	}

	/**
	 * Shows a change the database has taken: the container's new or removed children, or a
	 * renamed field among its siblings. A container that got a child is expanded.
	 */
	public void fieldChanged(Field field, DocsViewControllerCallback.FieldChangeType changeType) {
		TreeViewer viewer = treeView.getTreeViewer();
		boolean isRename = changeType == DocsViewControllerCallback.FieldChangeType.FIELD_RENAMED;
		// A rename refreshes the parent so that the field's position among its siblings is
		// updated. A field without a parent is refreshed itself.
		viewer.refresh(isRename && field.getParent() != null ? field.getParent() : field, true);
		if (changeType == DocsViewControllerCallback.FieldChangeType.FIELD_ADDED)
			viewer.setExpandedState(field, true);
	}

	/**
	 * Puts the document read again in the place of doc, keeping it expanded and selected as it was.
	 */
	public void refreshDocument(Document doc, Document refreshedDoc) {
		// A document that is no longer in the container is ignored.
		int index = docsContainer.getDocumentIndex(doc);
		if (index < 0)
			return;
		TreeViewer viewer = treeView.getTreeViewer();
		// The state is read before replacing, because after the refresh the old document is no
		// longer in the tree.
		boolean isExpanded = viewer.getExpandedState(doc);
		docsContainer.replaceDocument(index, refreshedDoc);
		// A full refresh is needed because the replacement is a different object from the one the
		// tree knew.
		viewer.refresh();
		viewer.setExpandedState(refreshedDoc, isExpanded);
		viewer.setSelection(new StructuredSelection(refreshedDoc), true);
	}

	/**
	 * Shows the container again after documents were added or removed; focus, if given, is
	 * selected.
	 */
	public void docsContainerChanged(Document focus) {
		TreeViewer viewer = treeView.getTreeViewer();
		viewer.refresh();
		if (focus != null)
			viewer.setSelection(new StructuredSelection(focus), true);
	}
}
