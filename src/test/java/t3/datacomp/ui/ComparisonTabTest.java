package t3.datacomp.ui;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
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
import t3.utils.connman.Connection;
import t3.utils.swt.DTabFolder.DTabItem;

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
		dir = Files.createTempDirectory("comparisontab");
		System.setProperty("connections.file", dir.resolve("connections.xml").toString());
		sourceServer = TestSupport.startServer();
		targetServer = TestSupport.startServer();
		fill(sourceServer, "orders", "users", "extra");
		fill(targetServer, "orders", "users");
	}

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
		shell = new Shell(Display.getDefault());
		shell.setLayout(new org.eclipse.swt.layout.FillLayout());
		new CompareSyncConfigTab(shell, new t3.utils.connman.ConnectionManager());
		shell.setSize(1000, 700);
		shell.open();
		tab = find(shell, ComparisonTab.class).get(0);
		List<Button> connectButtons = new ArrayList<>();
		for (Button b : find(tab, Button.class))
			if (b.getText().equals("Connect to server"))
				connectButtons.add(b);
		connect(connectButtons.get(0), sourceServer);
		connect(connectButtons.get(1), targetServer);
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	static <T> List<T> find(Composite root, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Control c : root.getChildren()) {
			if (type.isInstance(c))
				result.add(type.cast(c));
			if (c instanceof Composite)
				result.addAll(find((Composite) c, type));
		}
		return result;
	}

	private static Shell shellTitled(String title) {
		for (Shell s : Display.getDefault().getShells())
			if (title.equals(s.getText()))
				return s;
		return null;
	}

	/** Clicks Connect to server and fills the connection dialog with the server's address. */
	private static void connect(Button connectButton, MongoServer server) {
		Display.getDefault().timerExec(50, () -> fillConnectDialog(server));
		connectButton.notifyListeners(SWT.Selection, null);
	}

	private static void fillConnectDialog(MongoServer server) {
		Shell dialog = shellTitled("Connect to Server");
		if (dialog == null) {
			Display.getDefault().timerExec(50, () -> fillConnectDialog(server));
			return;
		}
		List<Text> texts = find(dialog, Text.class);
		texts.get(0).setText("");
		texts.get(1).setText("127.0.0.1");
		texts.get(2).setText("" + TestSupport.port(server));
		for (Button b : find(dialog, Button.class))
			if (b.getText().equals("Connect"))
				b.notifyListeners(SWT.Selection, null);
	}

	private Connection connection(String side) throws Exception {
		ComparisonSet set = get(tab, "comparisonSet");
		return side.equals("source") ? set.getSourceConnection() : set.getTargetConnection();
	}

	/** The tree item of a database or (with a name) a collection, loading the database's collections. */
	private TreeItem item(ComparisonTab tab, String side, String collection) throws Exception {
		TreeViewer viewer = get(tab, side + "SelectionTreeViewer");
		ComparisonSet set = get(tab, "comparisonSet");
		String id = (side.equals("source") ? set.getSourceConnection() : set.getTargetConnection()).getConnectionInfo().getId();
		assertTrue(TestSupport.waitFor(() -> TreeScanner.findDatabaseTreeItem(viewer.getTree().getItems(), id, "shop") != null, 5000));
		if (collection == null)
			return TreeScanner.findDatabaseTreeItem(viewer.getTree().getItems(), id, "shop");
		viewer.setExpandedState(TreeScanner.findDatabaseTreeItem(viewer.getTree().getItems(), id, "shop").getData(), true);
		assertTrue(TestSupport.waitFor(() -> TreeScanner.findCollectionTreeItem(viewer.getTree().getItems(), id, "shop", collection) != null, 5000));
		return TreeScanner.findCollectionTreeItem(viewer.getTree().getItems(), id, "shop", collection);
	}

	/** Drops the source item on the target item as the target tree's drop adapter does; false when refused. */
	private boolean drag(TreeItem source, TreeItem target) throws Exception {
		TreeViewer targetViewer = get(tab, "targetSelectionTreeViewer");
		DropTarget dropTarget = (DropTarget) targetViewer.getTree().getData(DND.DROP_TARGET_KEY);
		ViewerDropAdapter adapter = (ViewerDropAdapter) dropTarget.getDropListeners()[0];
		StructuredSelection selection = new StructuredSelection(source.getData());
		LocalSelectionTransfer.getTransfer().setSelection(selection);
		return adapter.validateDrop(target.getData(), DND.DROP_MOVE, LocalSelectionTransfer.getTransfer().getSupportedTypes()[0])
				&& adapter.performDrop(selection);
	}

	@Test
	public void draggingAddsColouredRowsAndRefusesComparedCollections() throws Exception {
		ComparisonSet set = get(tab, "comparisonSet");
		TreeItem sourceOrders = item(tab, "source", "orders");
		assertTrue(drag(sourceOrders, item(tab, "target", "orders")));
		assertEquals(1, set.getComparisons().size());
		ComparisonRow row = set.getComparisons().get(0);
		assertNotNull(row.getColour());
		assertEquals(row.getColour(), sourceOrders.getBackground());
		assertEquals(row.getColour(), ((TableViewer) get(tab, "comparisonTableViewer")).getTable().getItem(0).getBackground());

		assertTrue(drag(item(tab, "source", null), item(tab, "target", null)));
		assertEquals(2, set.getComparisons().size());
		assertEquals("users", set.getComparisons().get(1).getTargetConfig().getCollectionName());
		assertNotEquals(row.getColour(), set.getComparisons().get(1).getColour());

		assertFalse(drag(item(tab, "source", "extra"), item(tab, "target", "orders")));
		assertEquals(2, set.getComparisons().size());
	}

	@Test
	public void removeTakesTheRowAway() throws Exception {
		ComparisonSet set = get(tab, "comparisonSet");
		TreeItem sourceOrders = item(tab, "source", "orders");
		drag(sourceOrders, item(tab, "target", "orders"));
		TableViewer table = get(tab, "comparisonTableViewer");
		table.setSelection(new StructuredSelection(set.getComparisons().get(0)));
		((Button) get(tab, "btnRemove")).notifyListeners(SWT.Selection, null);
		assertTrue(set.getComparisons().isEmpty());
		assertEquals(0, table.getTable().getItemCount());
		assertEquals(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND), sourceOrders.getBackground());
	}

	@Test
	public void savedFileOpensInANewTabWithEveryRow() throws Exception {
		ComparisonSet set = get(tab, "comparisonSet");
		drag(item(tab, "source", "orders"), item(tab, "target", "orders"));
		drag(item(tab, "source", "users"), item(tab, "target", "users"));
		ComparisonRow users = set.getComparisons().get(1);
		users.getSourceConfig().setFilterQuery("{\"_id\": 1}");
		users.setMatchOnId(false);
		MatchFields matchFields = new MatchFields();
		matchFields.add(new MatchField("code", MatchField.MatchType.N_A));
		users.setMatchFields(matchFields);
		users.setCompareMode(CompareMode.IGNORE_FIELDS);
		users.setIgnoredFields(matchFields);
		Path file = dir.resolve("set.3tdcc");
		set.setFile(file);
		tab.saveComparisonConfig();
		assertTrue(set.isSaved());
		try (ZipFile zip = new ZipFile(file.toFile())) {
			assertNotNull(zip.getEntry("3t.datacompare.comparisonfile"));
		}

		// what openComparisonConfig does once its file dialog gave the file
		ComparisonSet loaded = tab.loadComparisonConfigFile(file);
		DTabItem containerTab = get(tab, "containerTab");
		Constructor<ComparisonTab> constructor = ComparisonTab.class.getDeclaredConstructor(Composite.class, DTabItem.class,
				ComparisonSet.class, CompareSyncController.class);
		constructor.setAccessible(true);
		ComparisonTab newTab = constructor.newInstance(tab.getParent(), containerTab, loaded, get(tab, "controller"));
		tab.dispose();
		containerTab.setControl(newTab);
		assertTrue(TestSupport.waitFor(() -> loaded.getComparisons().size() == 2
				&& loaded.getComparisons().stream().allMatch(r -> r.getSourceTreeItem() != null && r.getTargetTreeItem() != null), 10000));
		ComparisonRow restored = loaded.getComparisons().get(1);
		assertEquals("users", restored.getSourceTreeItem().getText());
		assertEquals("{\"_id\": 1}", restored.getSourceConfig().getFilterQuery());
		assertEquals("code", restored.getMatchFieldsToString());
		assertEquals("All fields except: code", restored.getComparisonFieldsToString());
		assertEquals(restored.getColour(), restored.getTargetTreeItem().getBackground());
	}

	@Test
	public void aFileThatIsNoComparisonFileIsRefused() throws Exception {
		Path file = dir.resolve("notes.3tdcc");
		Files.write(file, "just some notes".getBytes());
		String[] message = new String[1];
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
		ComparisonSet set = get(tab, "comparisonSet");
		drag(item(tab, "source", "orders"), item(tab, "target", "orders"));
		ComparisonSet loaded = ComparisonSet.fromMap(set.toMap());
		loaded.setSourceConnection(connection("source"));
		loaded.setTargetConnection(connection("target"));
		TableViewer table = new TableViewer(shell);
		loaded.restoreComparisons(viewer(loaded.getSourceConnection()), viewer(loaded.getTargetConnection()), table, shell);
		loaded.clear();
		TestSupport.waitFor(() -> false, 1500);
		assertNull(table.getInput());
	}

	private TreeViewer viewer(Connection connection) {
		TreeViewer viewer = new TreeViewer(shell);
		viewer.setContentProvider(new ConnectionTreeContentProvider(viewer, shell.getDisplay()));
		viewer.setAutoExpandLevel(2);
		viewer.setInput(Lists.newArrayList(new ConnectionNode(connection, false)));
		return viewer;
	}
}
