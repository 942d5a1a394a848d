/*
 * UI tests of connecting, browsing and disconnecting in ComparisonTab, against one MongoServer
 * holding shop.orders, shop.customers and hr.staff. Each test builds a fresh CompareSyncConfigTab
 * after deleting the saved-connections file. findTab records the tab's connect buttons and trees,
 * with index 0 for the source side and 1 for the target. Error dialogs are caught by a timer in
 * closeErrors that reschedules itself. Reopening a saved comparison replaces the tab, so findTab
 * runs again to point the lists at the new tab's widgets.
 */
package t3.datacomp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static t3.TestSupport.*;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import t3.TestSupport;
import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.utils.TreeScanner;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionPool;

/**
 * Connecting, browsing, disconnecting and reconnecting, from the program's start against the stand-in server.
 */
public class ConnectionJobsTest {

	private static MongoServer server;
	private static Path dir;
	private Shell shell;
	private ComparisonTab tab;
	private List<Button> connectButtons;
	private List<Tree> trees;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
		fill(server);
		dir = Files.createTempDirectory("conn-test");
		// Set before openWindow creates any ConnectionManager, so the connections file lives in
		// the temp directory.
		System.setProperty("connections.file", dir.resolve("connections.xml").toString());
	}

	@AfterClass
	public static void stopServer() {
		server.shutdownNow();
	}

	private static void fill(MongoServer server) {
		try (MongoClient client = TestSupport.client(server)) {
			client.getDatabase("shop").getCollection("orders").insertOne(new Document("_id", 1));
			client.getDatabase("shop").getCollection("customers").insertOne(new Document("_id", 1));
			client.getDatabase("hr").getCollection("staff").insertOne(new Document("_id", 1));
		}
	}

	@Before
	public void openWindow() throws Exception {
		// Deleting the file first lets aWrongPortGivesAnError check that nothing was written, and
		// lets connectBrowseAndDisconnect count exactly one saved entry.
		Files.deleteIfExists(dir.resolve("connections.xml"));
		shell = TestSupport.shell(1000, 700);
		new CompareSyncConfigTab(shell, new ConnectionManager());
		shell.open();
		findTab(find(shell, ComparisonTab.class).get(0));
	}

	/**
	 * Must be called again whenever tab is replaced, or the buttons and trees will still belong to
	 * the old tab.
	 */
	private void findTab(ComparisonTab comparisonTab) {
		tab = comparisonTab;
		connectButtons = buttons(tab, "Connect to server");
		trees = find(tab, Tree.class);
	}

	@After
	public void closeWindow() {
		shell.dispose();
	}

	@Test
	public void connectBrowseAndDisconnect() {
		int port = TestSupport.port(server);
		connectWith(connectButtons.get(0), fillIn("stand-in", port));
		assertTrue(trees.get(0).getVisible());
		TreeItem connectionItem = trees.get(0).getItem(0);
		// The connection item shows the entered name followed by host:port in parentheses.
		assertEquals("stand-in (127.0.0.1:" + port + ")", connectionItem.getText());
		assertTrue(texts(connectionItem.getItems()).containsAll(Arrays.asList("hr", "shop")));

		// expanding a database lists its collections once they are loaded in the background
		TreeItem shop = child(connectionItem, "shop");
		// The expand event is sent straight to the tree with the shop item set. The collections
		// are then expected in alphabetical order.
		Event expand = new Event();
		expand.item = shop;
		trees.get(0).notifyListeners(SWT.Expand, expand);
		assertTrue(TestSupport.waitFor(() -> texts(shop.getItems()).equals(Arrays.asList("customers", "orders")), 5000));

		// the target side picks the connection the source side saved
		connectWith(connectButtons.get(1), dialog -> {
			org.eclipse.swt.widgets.List saved = find(dialog, org.eclipse.swt.widgets.List.class).get(0);
			saved.setSelection(0);
			saved.notifyListeners(SWT.Selection, new Event());
		});
		assertEquals(connectionItem.getText(), trees.get(1).getItem(0).getText());
		// Both sides used the same saved entry, so the file holds one connection.
		assertEquals(1, new ConnectionManager().readConnectionInfos(shell).size());

		trees.get(0).setSelection(connectionItem);
		Menu menu = trees.get(0).getMenu();
		// Show is sent before the items are read, and then the Disconnect item's selection
		// listeners are run directly.
		menu.notifyListeners(SWT.Show, new Event());
		Arrays.stream(menu.getItems()).filter(mi -> mi.getText().equals("&Disconnect")).findFirst().get().notifyListeners(SWT.Selection, new Event());
		assertFalse(trees.get(0).getVisible());
		// After disconnecting, the tree is hidden and the panel holding the connect button shows
		// again.
		assertTrue(connectButtons.get(0).getParent().getVisible());
	}

	@Test
	public void aWrongPortGivesAnError() throws Exception {
		int deadPort;
		// Port 0 lets the system pick a free port. The socket closes when the try block ends,
		// leaving nothing listening on that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		List<String> errors = closeErrors();
		// Connect reports the failure and leaves the dialog open; Cancel then gives no connection
		whenShellOpens("Connect to Server", fillIn("nothing", deadPort).andThen(dialog -> press(dialog, "Connect")).andThen(dialog -> press(dialog, "Cancel")));
		connectButtons.get(0).notifyListeners(SWT.Selection, new Event());
		assertEquals(1, errors.size());
		assertTrue(errors.get(0), errors.get(0).contains("Could not connect to nothing (127.0.0.1:" + deadPort + ")"));
		assertFalse(trees.get(0).getVisible());
		// A failed connection is not saved, so no connections file is written.
		assertFalse(Files.exists(dir.resolve("connections.xml")));
	}

	@Test
	public void reopeningWhenTheServerIsGoneReportsItForEachSide() throws Exception {
		// A separate server is used so it can be shut down after saving without affecting the
		// shared one.
		MongoServer other = TestSupport.startServer();
		fill(other);
		Path file = saveComparison(other);
		other.shutdownNow();
		List<String> errors = closeErrors();
		ComparisonSet reopened = reopen(file);
		// Each side reports its own failure, so two errors are expected, and the test waits up to
		// 15 s for them.
		assertTrue(TestSupport.waitFor(() -> errors.size() == 2, 15000));
		assertNull(reopened.getSourceConnection());
		assertNull(reopened.getComparisons().get(0).getSourceTreeItem());
		assertFalse(trees.get(0).getVisible());
	}

	@Test
	public void aConnectionHandedToANewTabIsSelectedAndLeftOpen() {
		// The Connection is built outside the tab and passed to the constructor along with the
		// database and collection to select.
		Connection connection = new Connection(new ConnectionInfo("given", "127.0.0.1", TestSupport.port(server)), TestSupport.client(server));
		findTab(new ComparisonTab(shell, null, connection, "shop", "orders", controller(new ConnectionManager(), new ConnectionPool())));
		TreeItem[] selection = trees.get(0).getSelection();
		assertEquals(1, selection.length);
		assertEquals("shop/orders", path((CollectionNode) selection[0].getData()));
		// After the tab is disposed, the client still answers a query, so the handed-in connection
		// is left open. The test then closes it itself.
		tab.dispose();
		assertNotNull(connection.getClient().listDatabaseNames().first());
		connection.getClient().close();
	}

	/** Connects both sides to the server, adds shop.orders -> shop.customers and saves it. */
	private Path saveComparison(MongoServer server) throws Exception {
		int port = TestSupport.port(server);
		connectWith(connectButtons.get(0), fillIn("left", port));
		connectWith(connectButtons.get(1), fillIn("right", port));
		ComparisonSet set = field(tab, "comparisonSet");
		// On both sides shop is expanded and the test waits for two collection items whose data is
		// set, because set.add takes tree items.
		for (int side = 0; side < 2; side++) {
			Connection connection = side == 0 ? set.getSourceConnection() : set.getTargetConnection();
			TreeItem shop = TreeScanner.findDatabaseTreeItem(trees.get(side).getItems(), connection.getConnectionInfo().getId(), "shop");
			Event expand = new Event();
			expand.item = shop;
			trees.get(side).notifyListeners(SWT.Expand, expand);
			assertTrue(TestSupport.waitFor(() -> shop.getItemCount() == 2 && shop.getItem(0).getData() != null, 5000));
		}
		// This compares source orders against target customers, with empty filters, matchOnId true
		// and ALL_FIELDS.
		set.add(TreeScanner.findCollectionTreeItem(trees.get(0).getItems(), set.getSourceConnection().getConnectionInfo().getId(), "shop", "orders"), "{}",
				TreeScanner.findCollectionTreeItem(trees.get(1).getItems(), set.getTargetConnection().getConnectionInfo().getId(), "shop", "customers"), "{}",
				true, null, CompareMode.ALL_FIELDS, null, null);
		Path file = Files.createTempFile(dir, "comparison", ".3tdcc");
		set.setFile(file);
		// doSaveComparisonConfig is private and is called by reflection; it returns true when the
		// file was written.
		Method save = ComparisonTab.class.getDeclaredMethod("doSaveComparisonConfig");
		save.setAccessible(true);
		assertTrue((Boolean) save.invoke(tab));
		return file;
	}

	/** What ComparisonTab.openComparisonConfig does once its file dialog has given the file. */
	private ComparisonSet reopen(Path file) throws Exception {
		ComparisonSet loaded = tab.loadComparisonConfigFile(file);
		findTab(replaceTab(tab, loaded));
		return loaded;
	}

	private static String path(CollectionNode node) {
		return node.getDatabaseName() + "/" + node.getName();
	}

	/** Closes every "Connection Failed" message from now on, collecting their texts. */
	private List<String> closeErrors() {
		List<String> errors = new ArrayList<>();
		Display display = Display.getDefault();
		// The timer runs every 50 ms and stops once the shell is disposed. Each message is stored
		// as its label texts, and the dialog is then closed.
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				if (shell.isDisposed()) {
					return;
				}
				for (Shell s : display.getShells()) {
					if (s.getText().equals("Connection Failed") && s.isVisible()) {
						errors.add(labels(s).toString());
						s.close();
					}
				}
				display.timerExec(50, this);
			}
		});
		return errors;
	}

	private static TreeItem child(TreeItem parent, String text) {
		// get throws NoSuchElementException when no child has that text.
		return Arrays.stream(parent.getItems()).filter(i -> text.equals(i.getText())).findFirst().get();
	}

	private static List<String> texts(TreeItem[] items) {
		return Arrays.stream(items).map(TreeItem::getText).collect(Collectors.toList());
	}
}
