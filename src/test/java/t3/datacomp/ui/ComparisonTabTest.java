/*
 * UI tests of ComparisonTab, run inside a full CompareSyncConfigTab against two MongoServer
 * instances. The source server holds shop.orders, shop.users and shop.extra, while the target
 * holds only orders and users. Every test first connects both sides through the connect dialog,
 * then reaches the tab's private trees, table, comparisonSet and remove button by field name. Rows
 * are added by handing a selection to the target tree's drop adapter. The tests cover row colours,
 * removal, saving to and loading from a .3tdcc zip, restoring a row whose collection is gone,
 * refusing a file that is not a comparison file, and clear() stopping a restore in the background.
 */
package t3.datacomp.ui;

import static org.junit.Assert.*;
import static t3.TestSupport.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.bson.Document;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.collect.Lists;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import t3.TestSupport;
import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.datacomp.data.MatchField;
import t3.datacomp.data.MatchFields;
import t3.datacomp.ui.tablemodel.ComparisonRow;
import t3.utils.TreeScanner;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.ConnectionTreeContentProvider;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;

/**
 * Adding comparisons by dragging, removing them, saving and opening a comparison file, from the
 * program's start against two stand-in servers.
 */
public class ComparisonTabTest {
	private static MongoServer sourceServer;
	private static MongoServer targetServer;
	private static Path dir;
	private Shell shell;
	private ComparisonTab tab;

	@BeforeClass
	public static void startServers() throws Exception {
		// The connections file is pointed at a new temp directory before setUp creates any
		// ConnectionManager, so each run starts with no saved connections.
		dir = Files.createTempDirectory("comparisontab");
		System.setProperty("connections.file", dir.resolve("connections.xml").toString());
		sourceServer = TestSupport.startServer();
		targetServer = TestSupport.startServer();
		// extra exists only on the source, so a drop of the whole database pairs orders and users
		// and leaves extra out.
		fill(sourceServer, "orders", "users", "extra");
		fill(targetServer, "orders", "users");
	}

	/**
	 * Inserting one document into each named collection in shop is what makes the database and
	 * collections exist on the server.
	 */
	private static void fill(MongoServer server, String... collections) {
		try (MongoClient client = TestSupport.client(server)) {
			for (String c : collections)
				client.getDatabase("shop").getCollection(c).insertOne(new Document("_id", 1));
		}
	}

	@AfterClass
	public static void stopServers() {
		sourceServer.shutdownNow();
		targetServer.shutdownNow();
	}

	@Before
	public void setUp() throws Exception {
		shell = TestSupport.shell(1000, 700);
		new CompareSyncConfigTab(shell, new ConnectionManager());
		shell.open();
		// Connect button 0 belongs to the source side and button 1 to the target side.
		tab = find(shell, ComparisonTab.class).get(0);
		List<Button> connectButtons = buttons(tab, "Connect to server");
		connectWith(connectButtons.get(0), fillIn("", TestSupport.port(sourceServer)));
		connectWith(connectButtons.get(1), fillIn("", TestSupport.port(targetServer)));
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	/**
	 * Returns the first shell on the default display whose title equals the text, or null when
	 * none matches.
	 */
	private static Shell shellTitled(String title) {
		for (Shell s : Display.getDefault().getShells())
			if (title.equals(s.getText()))
				return s;
		return null;
	}

	/**
	 * Any side other than "source" yields the target connection.
	 */
	private Connection connection(String side) throws Exception {
		ComparisonSet set = field(tab, "comparisonSet");
		return side.equals("source") ? set.getSourceConnection() : set.getTargetConnection();
	}

	/** The tree item of a database or (with a name) a collection, loading the database's collections. */
	private TreeItem item(ComparisonTab tab, String side, String collection) throws Exception {
		// The field name is built from the side, giving sourceSelectionTreeViewer or
		// targetSelectionTreeViewer.
		TreeViewer viewer = field(tab, side + "SelectionTreeViewer");
		ComparisonSet set = field(tab, "comparisonSet");
		String id = (side.equals("source") ? set.getSourceConnection() : set.getTargetConnection()).getConnectionInfo().getId();
		// Tree items appear only after the tree has loaded them, so this waits up to 5 s for shop
		// under this connection's id.
		assertTrue(TestSupport.waitFor(() -> TreeScanner.findDatabaseTreeItem(viewer.getTree().getItems(), id, "shop") != null, 5000));
		if (collection == null)
			return TreeScanner.findDatabaseTreeItem(viewer.getTree().getItems(), id, "shop");
		// Expanding the database's element lets its collections load. The wait that follows allows
		// up to 5 s for the named one to appear.
		viewer.setExpandedState(TreeScanner.findDatabaseTreeItem(viewer.getTree().getItems(), id, "shop").getData(), true);
		assertTrue(TestSupport.waitFor(() -> TreeScanner.findCollectionTreeItem(viewer.getTree().getItems(), id, "shop", collection) != null, 5000));
		return TreeScanner.findCollectionTreeItem(viewer.getTree().getItems(), id, "shop", collection);
	}

	/** Drops the source item on the target item as the target tree's drop adapter does; false when refused. */
	private boolean drag(TreeItem source, TreeItem target) throws Exception {
		TreeViewer targetViewer = field(tab, "targetSelectionTreeViewer");
		// The tree's registered DropTarget is fetched, and its first drop listener is taken as the
		// ViewerDropAdapter.
		DropTarget dropTarget = (DropTarget) targetViewer.getTree().getData(DND.DROP_TARGET_KEY);
		ViewerDropAdapter adapter = (ViewerDropAdapter) dropTarget.getDropListeners()[0];
		StructuredSelection selection = new StructuredSelection(source.getData());
		// The adapter reads the dragged elements from LocalSelectionTransfer, so the selection has
		// to be placed there first.
		LocalSelectionTransfer.getTransfer().setSelection(selection);
		// performDrop runs only when validateDrop accepts. A refused drop therefore adds nothing
		// and returns false.
		return adapter.validateDrop(target.getData(), DND.DROP_MOVE, LocalSelectionTransfer.getTransfer().getSupportedTypes()[0])
				&& adapter.performDrop(selection);
	}

	@Test
	public void draggingAddsColouredRowsAndRefusesComparedCollections() throws Exception {
		ComparisonSet set = field(tab, "comparisonSet");
		// the source database is expanded, as dragStart does; the target database stays collapsed
		TreeItem sourceOrders = item(tab, "source", "orders");
		// Dropping the source database on the target database adds one row for each shared
		// collection, orders and users, which gives two rows.
		assertTrue(drag(item(tab, "source", null), item(tab, "target", null)));
		assertEquals(2, set.getComparisons().size());
		assertEquals("users", set.getComparisons().get(1).getTargetConfig().getCollectionName());
		ComparisonRow row = set.getComparisons().get(0);
		// The first row's colour is applied to both its source tree item and its table row, and
		// the second row gets a different colour.
		assertNotNull(row.getColour());
		assertEquals(row.getColour(), sourceOrders.getBackground());
		assertEquals(row.getColour(), ((TableViewer) field(tab, "comparisonTableViewer")).getTable().getItem(0).getBackground());
		assertNotEquals(row.getColour(), set.getComparisons().get(1).getColour());

		// Target orders already belongs to a row, and this drop is refused, so the count stays at
		// two.
		assertFalse(drag(item(tab, "source", "extra"), item(tab, "target", "orders")));
		assertEquals(2, set.getComparisons().size());
	}

	@Test
	public void removeTakesTheRowAway() throws Exception {
		ComparisonSet set = field(tab, "comparisonSet");
		TreeItem sourceOrders = item(tab, "source", "orders");
		drag(sourceOrders, item(tab, "target", "orders"));
		TableViewer table = field(tab, "comparisonTableViewer");
		// Remove acts on the table's selected row, so the row is selected before the button's
		// listeners run.
		table.setSelection(new StructuredSelection(set.getComparisons().get(0)));
		((Button) field(tab, "btnRemove")).notifyListeners(SWT.Selection, null);
		assertTrue(set.getComparisons().isEmpty());
		assertEquals(0, table.getTable().getItemCount());
		// Removing the row resets the source tree item to the list background colour.
		assertEquals(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND), sourceOrders.getBackground());
	}

	@Test
	public void savedFileOpensInANewTabWithEveryRow() throws Exception {
		ComparisonSet set = field(tab, "comparisonSet");
		drag(item(tab, "source", "orders"), item(tab, "target", "orders"));
		drag(item(tab, "source", "users"), item(tab, "target", "users"));
		ComparisonRow users = set.getComparisons().get(1);
		// The users row gets non-default settings, one of each kind, so the reload can check them
		// individually. The same MatchFields object serves as both the match fields and the
		// ignored fields.
		users.getSourceConfig().setFilterQuery("{\"_id\": 1}");
		users.setMatchOnId(false);
		MatchFields matchFields = new MatchFields();
		matchFields.add(new MatchField("code", MatchField.MatchType.N_A));
		users.setMatchFields(matchFields);
		users.setCompareMode(CompareMode.IGNORE_FIELDS);
		users.setIgnoredFields(matchFields);
		// A file that cannot be written gives an error, and the set stays unsaved.
		String[] error = new String[1];
		// The handler reads the error dialog's labels and closes it, which lets
		// saveComparisonConfig return.
		whenShellOpens("Unable to save comparison", dialog -> {
			error[0] = String.join("", labels(dialog));
			dialog.close();
		});
		// The parent directory "missing" does not exist, so writing fails, and the path appears in
		// the error text.
		set.setFile(dir.resolve("missing").resolve("set.3tdcc"));
		tab.saveComparisonConfig();
		assertTrue(error[0], error[0].contains("missing"));
		assertFalse(set.isSaved());

		Path file = dir.resolve("set.3tdcc");
		set.setFile(file);
		tab.saveComparisonConfig();
		assertTrue(set.isSaved());
		// A saved file is a zip holding an entry named 3t.datacompare.comparisonfile.
		try (ZipFile zip = new ZipFile(file.toFile())) {
			assertNotNull(zip.getEntry("3t.datacompare.comparisonfile"));
		}

		ComparisonSet loaded = tab.loadComparisonConfigFile(file);
		// Tree items are attached to the loaded rows in the background, so the test waits up to 10
		// s for both rows to have a source item and a target item.
		replaceTab(tab, loaded);
		assertTrue(TestSupport.waitFor(() -> loaded.getComparisons().size() == 2
				&& loaded.getComparisons().stream().allMatch(r -> r.getSourceTreeItem() != null && r.getTargetTreeItem() != null), 10000));
		ComparisonRow restored = loaded.getComparisons().get(1);
		assertEquals("users", restored.getSourceTreeItem().getText());
		assertEquals("{\"_id\": 1}", restored.getSourceConfig().getFilterQuery());
		assertEquals("code", restored.getMatchFieldsToString());
		assertEquals("All fields except: code", restored.getComparisonFieldsToString());
		// The restored colour reaches the target tree item as well.
		assertEquals(restored.getColour(), restored.getTargetTreeItem().getBackground());
	}

	/** A restored row whose collection is gone keeps its config without tree items; the rows after it and new drops still work. */
	@Test
	public void restoreKeepsARowWhoseCollectionIsGone() throws Exception {
		// gone is created on both servers only for this test. The source copy is dropped in the
		// body and the target copy in finally, so later tests see the original collections.
		fill(sourceServer, "gone");
		fill(targetServer, "gone");
		try (MongoClient source = TestSupport.client(sourceServer)) {
			ComparisonSet set = field(tab, "comparisonSet");
			drag(item(tab, "source", "gone"), item(tab, "target", "gone"));
			drag(item(tab, "source", "users"), item(tab, "target", "users"));
			// The set is copied through toMap and fromMap, and gone is dropped on the source
			// before the copy is restored.
			ComparisonSet loaded = ComparisonSet.fromMap(set.toMap());
			source.getDatabase("shop").getCollection("gone").drop();
			tab = replaceTab(tab, loaded);
			assertTrue(TestSupport.waitFor(() -> loaded.getComparisons().size() == 2
					&& loaded.getComparisons().get(1).getSourceTreeItem() != null, 10000));
			// The row for the dropped collection keeps its config but gets no source tree item,
			// while the row after it still gets one.
			assertNull(loaded.getComparisons().get(0).getSourceTreeItem());

			// shop.orders is not yet a source of any row, so a drop of the database is allowed and
			// adds a third row.
			assertFalse(loaded.getAllCollectionsAreAlreadyComparisonSources((DatabaseNode) item(tab, "source", null).getData()));
			assertTrue(drag(item(tab, "source", null), item(tab, "target", null)));
			assertEquals(3, loaded.getComparisons().size());
		} finally {
			try (MongoClient target = TestSupport.client(targetServer)) {
				target.getDatabase("shop").getCollection("gone").drop();
			}
		}
	}

	@Test
	public void aFileThatIsNoComparisonFileIsRefused() throws Exception {
		Path file = dir.resolve("notes.3tdcc");
		// Plain text, not a zip.
		Files.write(file, "just some notes".getBytes());
		String[] message = new String[1];
		// The closer is queued on the UI thread, so it runs while the load shows its error dialog.
		// It joins the labels' texts and then closes the dialog.
		Display.getDefault().asyncExec(() -> {
			Shell error = shellTitled("Loading Comparison File");
			for (Label label : find(error, Label.class))
				message[0] = message[0] == null ? label.getText() : message[0] + label.getText();
			error.close();
		});
		assertNull(tab.loadComparisonConfigFile(file));
		assertTrue(message[0], message[0].contains("Unrecognized file format"));
	}

	/** clear() stops a restore under way, so its completion never fills the table afterwards. */
	@Test
	public void clearStopsARestoreUnderWay() throws Exception {
		ComparisonSet set = field(tab, "comparisonSet");
		drag(item(tab, "source", "orders"), item(tab, "target", "orders"));
		ComparisonSet loaded = ComparisonSet.fromMap(set.toMap());
		loaded.setSourceConnection(connection("source"));
		loaded.setTargetConnection(connection("target"));
		// This table is not part of the tab, so only restoreComparisons could set its input.
		TableViewer table = new TableViewer(shell);
		loaded.restoreComparisons(viewer(loaded.getSourceConnection()), viewer(loaded.getTargetConnection()), table, shell);
		loaded.clear();
		// The condition never holds, so this pumps events for 1.5 s, giving a restore that clear()
		// failed to stop time to fill the table.
		TestSupport.waitFor(() -> false, 1500);
		assertNull(table.getInput());
	}

	/**
	 * Builds a standalone tree for one connection that auto-expands two levels, so the connection
	 * node and its databases get loaded.
	 */
	private TreeViewer viewer(Connection connection) {
		TreeViewer viewer = new TreeViewer(shell);
		viewer.setContentProvider(new ConnectionTreeContentProvider(viewer, shell.getDisplay()));
		viewer.setAutoExpandLevel(2);
		viewer.setInput(Lists.newArrayList(new ConnectionNode(connection, false)));
		return viewer;
	}
}
