/*
 * Renders a DocsContainer as a three-column tree and sends what the user does to
 * DocsView.ActionHandler. The content provider walks from the container's documents down through
 * each ContainerField's fields. Each key press first computes the MenuItemStates of the current
 * selection and then runs the matching command, so a shortcut works only when the popup menu would
 * allow it. In-place editing is confined to the value column and opens only through F2; editors
 * are cached per FieldType and disposed with the tree. Expand and collapse events go to the
 * handler after the tree has finished its own work.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;

import t3.utils.DBValueConverter;
import t3.utils.OperatingSystem;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.swt.SwtUtils;

/**
 * The documents of a DocsContainer as a tree with key, value and type columns, a popup menu that
 * its listeners fill, and key shortcuts for the commands of the selection. F2 edits a value in
 * place; expanding and collapsing are reported to the ActionHandler.
 */
public class DocsTreeView {
	/** Sorts keys by name; documents keep the container's order and array elements their index. */
	private static final ViewerComparator KEY_COMPARATOR = new ViewerComparator() {
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			// A result of 0 leaves documents, array elements and non-fields out of name ordering;
			// whether the pair is a document or an array element is decided from e1 alone.
			if (!(e1 instanceof Field) || !(e2 instanceof Field) || e1 instanceof Document || ((Field)e1).isArrayElement())
				return 0;
			// The comparison is case-sensitive, so "Zeta" sorts before "alpha": uppercase letters
			// have lower code points.
			return ((Field)e1).getName().compareTo(((Field)e2).getName());
		}
	};

	protected final DocsView.ActionHandler controller;
	protected final DBValueConverter valueConverter;
	protected final CellEditorProvider cellEditorProvider;
	protected final TreeViewer treeViewer;
	protected final TreeViewerColumn keyColumn;
	protected final TreeViewerColumn valueColumn;
	protected final TreeViewerColumn typeColumn;
	protected final Menu popupMenu;
	private final KeyListener processKeyShortcutsListener;
	/**
	 * Holds one editor per field type, created on first use, shared by every cell of that type and
	 * disposed together with the tree.
	 */
	private final Map<FieldType, CellEditor> cellEditors = new EnumMap<>(FieldType.class);
	/**
	 * On by default; read only by the Alt+arrow branch of processKeyShortcuts.
	 */
	private boolean attemptAltExpandCollapseOnWindows = true;

	public DocsTreeView(Composite viewOwner, DocsView.ActionHandler controller, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider, boolean allowMultiSelection) {
		this.controller = controller;
		this.valueConverter = valueConverter;
		this.cellEditorProvider = cellEditorProvider;
		// Only with allowMultiSelection can getSelectedFields return more than one field, which
		// then limits the commands to refresh and copy.
		treeViewer = new TreeViewer(viewOwner, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | (allowMultiSelection ? SWT.MULTI : SWT.SINGLE));
		Tree tree = treeViewer.getTree();
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		// Hash lookup speeds the element-to-item searches that refresh(field), getExpandedState
		// and setExpandedState do on large trees.
		treeViewer.setUseHashlookup(true);
		treeViewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				// Any input other than a DocsContainer, null included, shows an empty tree.
				return input instanceof DocsContainer ? ((DocsContainer)input).getDocuments().toArray() : new Object[0];
			}

			@Override
			public Object[] getChildren(Object parent) {
				return parent instanceof ContainerField ? ((ContainerField)parent).getFields().toArray() : new Object[0];
			}

			@Override
			public Object getParent(Object element) {
				return element instanceof Field ? ((Field)element).getParent() : null;
			}

			@Override
			public boolean hasChildren(Object element) {
				// An empty object or array gets no expand arrow, although getChildren would still
				// answer it.
				return element instanceof ContainerField && ((ContainerField)element).getNumChildren() > 0;
			}
		});
		// The default key provider gets no converter or separators, so this column shows just the
		// name and its type icon.
		keyColumn = createColumn("Key", 200, createKeyLabelProvider(valueConverter, true));
		valueColumn = createColumn("Value", 250, createValueLabelProvider(valueConverter));
		typeColumn = createColumn("Type", 100, createTypeLabelProvider(valueConverter));
		// Editing is attached to the value column alone, index 1, the same index the F2 shortcut
		// passes to editElement.
		valueColumn.setEditingSupport(new ValueEditingSupport());
		// Cells are edited only when F2 asks for it, not on clicks.
		TreeViewerEditor.create(treeViewer, new ColumnViewerEditorActivationStrategy(treeViewer) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				return event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
			}
		}, ColumnViewerEditor.DEFAULT);
		popupMenu = new Menu(tree);
		tree.setMenu(popupMenu);
		processKeyShortcutsListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// States are computed again on each key, so a shortcut follows the selection at
				// the moment it is pressed.
				processKeyShortcuts(e, determineMenuItemStates());
			}
		};
		tree.addKeyListener(processKeyShortcutsListener);
		treeViewer.addTreeListener(new ITreeViewerListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				reportExpansion(event.getElement(), true);
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				reportExpansion(event.getElement(), false);
			}
		});
		// The editors are created with the tree as their parent, so they are disposed when the
		// tree goes rather than left to the garbage collector.
		tree.addDisposeListener(e -> cellEditors.values().forEach(CellEditor::dispose));
	}

	private TreeViewerColumn createColumn(String text, int width, CellLabelProvider labelProvider) {
		TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.LEFT);
		column.getColumn().setText(text);
		column.getColumn().setWidth(SwtUtils.logical2PhysicalX(width));
		column.setLabelProvider(labelProvider);
		return column;
	}

	protected TypeIconTreeLabelProvider createKeyLabelProvider(DBValueConverter toStringConverter, boolean showTypeIcons) {
		// With the four trailing nulls the separator falls back to ": " and neither a value nor a
		// type is appended.
		return new DocsTreeViewKeyLabelProvider(showTypeIcons, treeViewer.getTree().getDisplay(), null, null, null, null);
	}

	protected ColumnLabelProvider createValueLabelProvider(DBValueConverter toStringConverter) {
		return new DocsTreeViewValueLabelProvider(treeViewer.getTree().getDisplay(), toStringConverter);
	}

	protected ColumnLabelProvider createTypeLabelProvider(DBValueConverter toStringConverter) {
		return new DocsTreeViewTypeLabelProvider(treeViewer.getTree().getDisplay(), toStringConverter);
	}

	/**
	 * Tells the handler once the tree has finished expanding or collapsing, so that what it does
	 * to this tree in reply is not undone by the expansion still under way.
	 */
	private void reportExpansion(Object element, boolean expanded) {
		// asyncExec runs the call after the current event has been handled; by then the tree may
		// already be gone, which is why it is checked first.
		treeViewer.getTree().getDisplay().asyncExec(() -> {
			if (treeViewer.getTree().isDisposed())
				return;
			// Elements of any kind other than these three are not reported.
			if (element instanceof Document) {
				if (expanded)
					controller.expandDocument((Document)element, treeViewer);
				else
					controller.collapseDocument((Document)element, treeViewer);
			} else if (element instanceof ObjectField) {
				if (expanded)
					controller.expandObject((ObjectField)element, treeViewer);
				else
					controller.collapseObject((ObjectField)element, treeViewer);
			} else if (element instanceof ArrayField) {
				if (expanded)
					controller.expandArray((ArrayField)element, treeViewer);
				else
					controller.collapseArray((ArrayField)element, treeViewer);
			}
		});
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	public Tree getTree() {
		return treeViewer.getTree();
	}

	public TreeViewerColumn getKeyColumn() {
		return keyColumn;
	}

	public TreeViewerColumn getValueColumn() {
		return valueColumn;
	}

	public TreeViewerColumn getTypeColumn() {
		return typeColumn;
	}

	public Menu getPopupMenu() {
		return popupMenu;
	}

	/** The listener fills the popup menu when it shows. */
	public void registerPopupMenuListener(MenuListener listener) {
		popupMenu.addMenuListener(listener);
	}

	/** The tree's own key listener, which runs processKeyShortcuts with this view's states. */
	public KeyListener getProcessKeyShortcutsListener() {
		return processKeyShortcutsListener;
	}

	/** With true, the keys of objects are shown sorted by name, so two trees line up by key. */
	public void setSortKeys(boolean sortKeys) {
		// A null comparator brings back the order the content provider gives.
		treeViewer.setComparator(sortKeys ? KEY_COMPARATOR : null);
	}

	/** Whether Alt+Right/Left expand/collapse the selection on Windows. */
	public void setAttemptAltExpandCollapseOnWindows(boolean attemptAltExpandCollapseOnWindows) {
		this.attemptAltExpandCollapseOnWindows = attemptAltExpandCollapseOnWindows;
	}

	public List<Field> getSelectedFields() {
		List<Field> result = new ArrayList<>();
		// Selected elements that are not fields are dropped, so the list can be shorter than the
		// selection.
		for (Object element : treeViewer.getStructuredSelection().toList())
			if (element instanceof Field)
				result.add((Field)element);
		return result;
	}

	/**
	 * The commands that apply to the tree's selection. Placeholders (padding) only allow a refresh.
	 */
	public DocsView.MenuItemStates determineMenuItemStates() {
		// Every flag starts false; only refresh is always on.
		DocsView.MenuItemStates states = new DocsView.MenuItemStates();
		states.mnCollectionRefresh = true;
		List<Field> fields = getSelectedFields();
		// Only the first selected field is checked: if it is padding, refresh is the sole command,
		// even if the fields after it are real.
		if (fields.isEmpty() || fields.get(0).isPadding())
			return states;
		states.mnCollectionCopyValue = true;
		// Every command beyond copy needs exactly one selected field.
		if (fields.size() > 1)
			return states;
		Field field = fields.get(0);
		states.mnCollectionRefreshDoc = true;
		states.mnCollectionDeleteDoc = field.getDocRoot() != null;
		states.mnCollectionAddKey = field instanceof ObjectField;
		states.mnCollectionAddElement = field instanceof ArrayField;
		states.mnCollectionStepInto = field instanceof ContainerField;
		// A whole document can't be removed as a field, renamed or edited as a value; array
		// elements are removed as elements and have no key to rename.
		if (!(field instanceof Document)) {
			states.mnCollectionRemoveElement = field.isArrayElement();
			states.mnCollectionRemoveField = !field.isArrayElement();
			states.mnCollectionRenameKey = !field.isArrayElement();
			states.mnCollectionEditValue = true;
		}
		return states;
	}

	/**
	 * Runs the command of a key (the accelerators the popup menu shows) if the states allow it.
	 */
	public void processKeyShortcuts(KeyEvent e, DocsView.MenuItemStates states) {
		// Masking drops mouse-button bits. For example, Ctrl+Shift+R on Windows gives MOD1|SHIFT,
		// which selects the document refresh rather than the full refresh.
		int mods = e.stateMask & SWT.MODIFIER_MASK;
		// Lowercasing lets 'R' match 'r'; codes that are not letters, such as DEL, F2 or the
		// arrows, pass through unchanged.
		int key = Character.toLowerCase(e.keyCode);
		// The first matching branch wins: Ctrl+E edits when editing is allowed and adds a new
		// value only otherwise.
		if (key == 'r' && mods == SWT.MOD1 && states.mnCollectionRefresh)
			controller.refresh();
		else if (key == 'r' && mods == (SWT.MOD1 | SWT.SHIFT) && states.mnCollectionRefreshDoc)
			controller.refreshDocument();
		else if (key == SWT.DEL && mods == SWT.SHIFT && states.mnCollectionDeleteDoc)
			controller.deleteDocument();
		else if (key == SWT.DEL && mods == 0 && (states.mnCollectionRemoveField || states.mnCollectionRemoveElement))
			controller.removeField();
		else if (key == 'k' && mods == SWT.MOD1 && (states.mnCollectionAddKey || states.mnCollectionAddElement))
			controller.addKey();
		else if (key == SWT.F2 && mods == SWT.SHIFT && states.mnCollectionRenameKey)
			controller.renameKey();
		else if (key == SWT.F2 && mods == 0 && states.mnCollectionEditValue)
			treeViewer.editElement(getSelectedFields().get(0), 1);
		else if (key == 'e' && mods == SWT.MOD1 && states.mnCollectionEditValue)
			controller.editValue();
		else if (key == 'e' && mods == SWT.MOD1 && states.mnCollectionAddNewValue)
			controller.addNewValue();
		else if (key == 'c' && mods == SWT.MOD1 && states.mnCollectionCopyValue)
			controller.copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT);
		else if (key == 'c' && mods == (SWT.SHIFT | SWT.ALT) && states.mnCollectionCopyValue)
			controller.copySelectionToClipboard(CopyFormat.VALUE);
		else if (key == 'c' && mods == (SWT.MOD1 | SWT.ALT) && states.mnCollectionCopyValue)
			controller.copySelectionToClipboard(CopyFormat.FIELD);
		else if ((key == SWT.ARROW_RIGHT || key == SWT.ARROW_LEFT) && mods == SWT.ALT && attemptAltExpandCollapseOnWindows && OperatingSystem.isWindows()) {
			// setExpandedState does not raise the tree listener's events, so the handler is told
			// here directly.
			for (Field field : getSelectedFields()) {
				// Only containers whose state differs are toggled; Alt+Right on an already
				// expanded array does nothing to it.
				if (field instanceof ContainerField && treeViewer.getExpandedState(field) != (key == SWT.ARROW_RIGHT)) {
					treeViewer.setExpandedState(field, key == SWT.ARROW_RIGHT);
					reportExpansion(field, key == SWT.ARROW_RIGHT);
				}
			}
		} else
			return;
		// Only a handled key is consumed; every other key returns earlier and keeps its normal
		// meaning.
		e.doit = false;
	}

	/**
	 * In-place editing of a plain value in its own type; the typed text goes through the cell
	 * editor provider to the handler.
	 */
	private class ValueEditingSupport extends EditingSupport {
		ValueEditingSupport() {
			super(treeViewer);
		}

		@Override
		protected boolean canEdit(Object element) {
			// Objects, arrays and padding can't be edited in place; only plain values can.
			return element instanceof Field && !(element instanceof ContainerField) && !((Field)element).isPadding();
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			// The key is the field's current type, so a string field and an int field get
			// different editors.
			return cellEditors.computeIfAbsent(((Field)element).getType(), type -> cellEditorProvider.createCellEditor(treeViewer.getTree(), type));
		}

		@Override
		protected Object getValue(Object element) {
			// This text is what the editor starts with and what setValue compares against.
			return valueConverter.convertValueToString(((Field)element).getValue());
		}

		@Override
		protected void setValue(Object element, Object text) {
			Field field = (Field)element;
			// Null or unchanged text writes nothing, so leaving the editor without a change never
			// reaches the handler.
			if (text == null || text.equals(getValue(element)))
				return;
			Object value;
			try {
				// Only an IllegalArgumentException is reported to the user; the field keeps its
				// old value and any other exception propagates.
				value = cellEditorProvider.textToValue((String)text, field.getType());
			} catch (IllegalArgumentException ex) {
				MessageDialog.openError(treeViewer.getTree().getShell(), "Invalid value", ex.getMessage());
				return;
			}
			// The value is stored under the field's existing type; in-place editing never changes
			// a type.
			controller.updateFieldValue(field, field.getType(), value);
		}
	}
}
