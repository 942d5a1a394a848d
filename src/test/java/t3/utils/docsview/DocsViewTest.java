/*
 * Drives a real DocsView in an open shell and checks its behaviour through the handler it reports
 * to. The handler is a dynamic proxy that records each call except selectionChanged as the method
 * name plus its arguments, with tree viewers dropped and fields shown by name. It answers
 * activateTableView from a flag each test can set. setUp shows a container of two documents, the
 * first with nested objects, an eleven-element array and a padding field, and expands the whole
 * tree. Tests then select items, send keys and compare the recorded calls.
 */
package t3.utils.docsview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static t3.TestSupport.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.BasicDBObject;

import t3.TestSupport;
import t3.utils.docsview.mongodb.editors.CellEditorProviderMongo;
import t3.utils.docsview.updatedialogs.EditValueDialog;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.mongodb.MongoConverter;

/**
 * The docs view's rules: key order, the commands a selection allows, the keys that run them, the
 * reports to the handler, the table view, and the value dialog's checks.
 */
public class DocsViewTest {
	/**
	 * Handler calls in arrival order; tests compare the whole list, so any unexpected extra call
	 * fails them.
	 */
	private final List<String> calls = new ArrayList<>();
	/**
	 * Answer given to activateTableView; false until a test allows the table.
	 */
	private boolean isTableAllowed;
	private Shell shell;
	private DocsView view;
	private Document doc;

	@Before
	public void setUp() {
		shell = TestSupport.shell(800, 600);
		DocsView.ActionHandler handler = (DocsView.ActionHandler)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DocsView.ActionHandler.class}, (proxy, method, args) -> {
			if (method.getName().equals("activateTableView"))
				return isTableAllowed;
			// activateTableView returns before this point and selectionChanged is skipped, so
			// neither appears in the recorded calls.
			if (!method.getName().equals("selectionChanged"))
				calls.add(method.getName() + (args == null ? "" : Arrays.stream(args).filter(a -> !(a instanceof TreeViewer)).map(a -> " " + (a instanceof Field ? ((Field)a).getName() : a)).collect(Collectors.joining())));
			return null;
		});
		view = new DocsView(shell, handler, new MongoConverter(), new CellEditorProviderMongo(), new DocsTableViewComparator());
		view.init(true);
		view.getDocsTreeView().setSortKeys(true);
		// Keys z, a and arr are out of order so the sorted display can be checked; the array has
		// eleven elements so index 10 shows that element labels are not sorted as text.
		doc = MongoConverter.convertToDocument(BasicDBObject.parse("{_id: 1, z: 1, a: {y: 1, x: 2}, arr: [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10]}"), "1");
		// A padding field is added so the tests see how placeholder rows are shown and which
		// commands they allow.
		Field padding = new Field(doc, "p", FieldType.INT32, 1);
		padding.setPadding(true);
		doc.addPadding(padding);
		DocsContainer container = new DocsContainer("c");
		container.addDocument(doc);
		// The document with id 0 is added after id 1, so the tree shows documents keep insertion
		// order rather than being sorted.
		container.addDocument(MongoConverter.convertToDocument(BasicDBObject.parse("{_id: 0}"), "0"));
		view.showDocuments(container);
		view.getDocsTreeView().getTreeViewer().expandAll();
		shell.open();
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	private Tree tree() {
		return view.getDocsTreeView().getTree();
	}

	/**
	 * Looks only among the first document's direct children, and fails with the key if none
	 * matches.
	 */
	private TreeItem item(String key) {
		for (TreeItem child : tree().getItem(0).getItems())
			if (((Field)child.getData()).getName().equals(key))
				return child;
		throw new AssertionError(key);
	}

	/**
	 * Selects the items on the tree, then asks the view which menu commands that selection
	 * enables.
	 */
	private DocsView.MenuItemStates states(TreeItem... items) {
		tree().setSelection(items);
		return view.determineMenuItemStates();
	}

	private static List<String> texts(TreeItem parent) {
		return Arrays.stream(parent.getItems()).map(i -> i.getText(0)).collect(Collectors.toList());
	}

	@Test
	public void keysAreSortedButDocumentsAndElementsKeepTheirOrder() {
		assertEquals("1", tree().getItem(0).getText(0));
		assertEquals("0", tree().getItem(1).getText(0));
		// Five rows are listed, padding p included, while the document's summary below reports 4
		// fields.
		assertEquals(Arrays.asList("_id", "a", "arr", "p", "z"), texts(tree().getItem(0)));
		assertEquals(Arrays.asList("x", "y"), texts(item("a")));
		// Index 10 is the eleventh item, so elements keep numeric order; sorted as text, 10 would
		// come right after 1.
		assertEquals("10", item("arr").getItem(10).getText(0));
		assertEquals("[ 11 elements ]", item("arr").getText(1));
		assertEquals("{ 4 fields }", tree().getItem(0).getText(1));
		assertEquals("Int32", item("z").getText(2));
	}

	@Test
	public void theSelectionDecidesTheCommands() {
		DocsView.MenuItemStates states = states(tree().getItem(0));
		// A document row allows adding a key, deleting, stepping into and copying, but not the
		// commands meant for single fields.
		assertTrue(states.mnCollectionAddKey && states.mnCollectionDeleteDoc && states.mnCollectionStepInto && states.mnCollectionCopyValue);
		assertFalse(states.mnCollectionEditValue || states.mnCollectionRemoveField || states.mnCollectionRenameKey);
		states = states(item("z"));
		assertTrue(states.mnCollectionEditValue && states.mnCollectionRemoveField && states.mnCollectionRenameKey);
		assertFalse(states.mnCollectionRemoveElement || states.mnCollectionAddKey);
		states = states(item("arr").getItem(3));
		assertTrue(states.mnCollectionRemoveElement);
		assertFalse(states.mnCollectionRemoveField || states.mnCollectionRenameKey);
		assertTrue(states(item("arr")).mnCollectionAddElement);
		// The padding row allows refresh but neither copy nor edit.
		states = states(item("p"));
		assertTrue(states.mnCollectionRefresh);
		assertFalse(states.mnCollectionCopyValue || states.mnCollectionRefreshDoc || states.mnCollectionEditValue);
		// With two fields selected, copy stays on, but single-field commands such as edit and
		// refresh document are off.
		states = states(item("z"), item("a"));
		assertTrue(states.mnCollectionCopyValue);
		assertFalse(states.mnCollectionEditValue || states.mnCollectionRefreshDoc);
	}

	@Test
	public void keysRunTheCommandsTheSelectionAllows() {
		// DEL on the padding row records nothing because the view runs only commands the selection
		// allows; the first recorded call comes from DEL on z.
		states(item("p"));
		key(tree(), SWT.DEL, 0);
		states(item("z"));
		key(tree(), SWT.DEL, 0);
		// The following keys each add one call in order: Shift+F2 rename, Mod1+E edit,
		// Mod1+Shift+R refresh document, Shift+DEL delete document, Mod1+Alt+C copy.
		key(tree(), SWT.F2, SWT.SHIFT);
		key(tree(), 'e', SWT.MOD1);
		key(tree(), 'r', SWT.MOD1 | SWT.SHIFT);
		key(tree(), SWT.DEL, SWT.SHIFT);
		key(tree(), 'c', SWT.MOD1 | SWT.ALT);
		// Plain F2 opens an inline Text editor as the tree's first child; committing 5 reports the
		// new value with z's type, INT32.
		key(tree(), SWT.F2, 0);
		Text editor = (Text)tree().getChildren()[0];
		editor.setText("5");
		editor.notifyListeners(SWT.DefaultSelection, new Event());
		assertEquals(Arrays.asList("removeField", "renameKey", "editValue", "refreshDocument", "deleteDocument", "copySelectionToClipboard FIELD", "updateFieldValue z INT32 5"), calls);

		calls.clear();
		// The expansion report may arrive later, so the test waits up to five seconds for
		// expandDocument with the second document's id, 0.
		Event expand = new Event();
		expand.item = tree().getItem(1);
		tree().notifyListeners(SWT.Expand, expand);
		assertTrue(TestSupport.waitFor(() -> calls.contains("expandDocument 0"), 5000));
	}

	@Test
	public void enterShowsAContainerInTheTableOnlyIfTheHandlerAllows() {
		// Enter on the document leaves the tree view in place while activateTableView answers
		// false.
		states(tree().getItem(0));
		key(tree(), SWT.CR, 0);
		assertFalse(view.isTableViewActive());
		isTableAllowed = true;
		key(tree(), SWT.CR, 0);
		assertTrue(view.isTableViewActive());
		// Columns are the document's keys in sorted order; the padding field p gets no column.
		assertEquals(Arrays.asList("_id", "a", "arr", "z"), Arrays.stream(view.getDocsTableView().getTable().getColumns()).map(TableColumn::getText).collect(Collectors.toList()));
		assertEquals(FieldType.ARRAY, view.getDocsTableView().getColumnType("arr"));
		// Mod1+K records addTableColumn, then Backspace leaves the table; that single call is all
		// that is recorded.
		key(view.getDocsTableView().getTable(), 'k', SWT.MOD1);
		key(view.getDocsTableView().getTable(), SWT.BS, 0);
		assertFalse(view.isTableViewActive());
		assertEquals(Arrays.asList("addTableColumn"), calls);
	}

	/**
	 * Narrows the controls to one type, keeping their order, so the dialog's widgets can be picked
	 * by position.
	 */
	private static <T> List<T> only(List<Control> controls, Class<T> type) {
		return controls.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	@Test
	public void valueDialogRefusesABadKeyOrValueUntilCorrected() {
		// open runs its own event loop and returns only when the dialog closes, so the timer
		// queued here runs inside it, fills the fields and presses OK; after each refused press,
		// the error text is read from the last label.
		EditValueDialog dialog = new EditValueDialog(shell, new MongoConverter(), new CellEditorProviderMongo());
		List<String> errors = new ArrayList<>();
		Display.getDefault().timerExec(100, () -> {
			List<Control> controls = find(dialog.getShell(), Control.class);
			List<Text> texts = only(controls, Text.class);
			List<Label> labels = only(controls, Label.class);
			Label error = labels.get(labels.size() - 1);
			Combo type = only(controls, Combo.class).get(0);
			Button ok = only(controls, Button.class).stream().filter(b -> b.getText().equals("OK")).findFirst().get();
			// A key containing a dot is refused, and the message quotes the dot.
			texts.get(0).setText("a.b");
			ok.notifyListeners(SWT.Selection, new Event());
			errors.add(error.getText());
			texts.get(0).setText("k");
			// abc is not an Int32, so the second press is refused with the type named.
			texts.get(1).setText("abc");
			type.select(type.indexOf("Int32"));
			ok.notifyListeners(SWT.Selection, new Event());
			errors.add(error.getText());
			texts.get(1).setText("9");
			// Ticking the dialog's first check box chooses writing to all matching documents, as
			// the last assertion expects.
			only(controls, Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0).findFirst().get().setSelection(true);
			// The input is now valid, so OK closes the dialog and open returns Window.OK.
			ok.notifyListeners(SWT.Selection, new Event());
		});
		assertEquals(Window.OK, dialog.open(doc, "a.k", null, null, true, true));
		assertTrue(errors.get(0), errors.get(0).contains("'.'"));
		assertTrue(errors.get(1), errors.get(1).contains("Int32"));
		assertEquals("k", dialog.getKey());
		assertEquals(FieldType.INT32, dialog.getFieldType());
		// The text 9 is converted to the chosen type, giving the Integer 9.
		assertEquals(9, dialog.getValue());
		assertEquals(MultiWriteOption.ALL_MATCHING_DOCUMENTS, dialog.getMultiWriteOption());
	}
}
