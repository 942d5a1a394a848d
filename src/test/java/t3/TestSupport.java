package t3;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.datacomp.data.CollectionConfigData;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.datacomp.data.MatchField;
import t3.datacomp.data.MatchField.MatchType;
import t3.datacomp.data.MatchFields;
import t3.datacomp.ui.CompareSyncController;
import t3.datacomp.ui.ComparisonSet;
import t3.datacomp.ui.ComparisonTab;
import t3.datacomp.ui.ResultsTab;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionPool;
import t3.utils.docsview.DocsView;
import t3.utils.document.Field;
import t3.utils.swt.DTabFolder.DTabItem;

/**
 * Shared test plumbing: an in-process MongoDB stand-in on 127.0.0.1, a way to let the SWT event loop
 * run until something has happened, and the screens' widgets, dialogs and tabs as the tests reach them.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts an in-memory MongoDB stand-in on a free port of 127.0.0.1. */
	public static MongoServer startServer() {
		MongoServer server = new MongoServer(new MemoryBackend());
		// Port 0 lets the operating system choose a free port; port() reads which one was bound.
		server.bind("127.0.0.1", 0);
		return server;
	}

	public static int port(MongoServer server) {
		// The cast holds because startServer binds to a host and port.
		return ((InetSocketAddress) server.getLocalAddress()).getPort();
	}

	public static MongoClient client(MongoServer server) {
		return new MongoClient("127.0.0.1", port(server));
	}

	/** Inserts the documents, given as JSON, into t.collection. */
	public static void insert(MongoClient client, String collection, String... jsons) {
		// The database is always t, as in resultsTab and the comparator tests.
		for (String json : jsons)
			client.getDB("t").getCollection(collection).insert(BasicDBObject.parse(json));
	}

	/** The document of t.collection with this _id, or null. */
	public static DBObject document(MongoClient client, String collection, Object id) {
		return client.getDB("t").getCollection(collection).findOne(new BasicDBObject("_id", id));
	}

	public static MatchFields matchFields(MatchType type, String... names) {
		MatchFields result = new MatchFields();
		for (String name : names)
			result.add(new MatchField(name, type));
		return result;
	}

	/** Runs the display's event loop until the condition holds or the time is up; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + timeoutMillis;
		// The condition is checked before each event, so one that already holds returns at once.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// readAndDispatch is false when no event waits; sleeping then keeps the loop from
			// spinning.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops waiting early, still reporting the
					// condition.
					Thread.currentThread().interrupt();
					return condition.getAsBoolean();
				}
			}
		}
		// Checked once more, so a condition that came true at the deadline still counts.
		return condition.getAsBoolean();
	}

	/** waitFor with 20 s. */
	public static boolean waitFor(BooleanSupplier condition) {
		return waitFor(condition, 20000);
	}

	/** A shell of this size that its one child fills, not yet open. */
	public static Shell shell(int width, int height) {
		// Must run on the display's thread, like every SWT call in these helpers.
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(width, height);
		return shell;
	}

	/** A controller that hands out this manager and pool and ignores the rest. */
	public static CompareSyncController controller(ConnectionManager manager, ConnectionPool pool) {
		return new CompareSyncController() {
			public ConnectionManager getConnectionManager() { return manager; }
			public ConnectionPool getConnectionPool() { return pool; }
			public void createResultsTabs(ComparisonSet comparisonSet) { }
			public void enableToolbarItems() { }
		};
	}

	/** A ResultsTab on the shell that compares t.src with t.trg of the server, laid out. */
	public static ResultsTab resultsTab(Shell shell, MongoServer server, boolean isMatchOnId, MatchFields matchFields, CompareMode compareMode, MatchFields ignoredFields) {
		ConnectionInfo info = new ConnectionInfo("local", "127.0.0.1", port(server));
		// One connection serves both sides, since src and trg are collections of the same server.
		Connection connection = new Connection(info, client(server));
		ComparisonConfigData config = new ComparisonConfigData(new CollectionConfigData(info, "t", "src", "{}"),
				new CollectionConfigData(info, "t", "trg", "{}"), isMatchOnId, matchFields, compareMode, null, ignoredFields);
		ConnectionPool pool = new ConnectionPool();
		pool.registerForeignOwnedConnection(connection);
		// No connection manager is given; the tab gets its connections through the pool.
		ResultsTab tab = new ResultsTab(shell, config, "cmp", connection, connection, controller(null, pool));
		// Lays out all descendants so widgets have sizes before a test reads or clicks them.
		shell.layout(true, true);
		return tab;
	}

	/** What ComparisonTab.openComparisonConfig does once its file dialog gave the file: a tab for the loaded set in place of tab. */
	public static ComparisonTab replaceTab(ComparisonTab tab, ComparisonSet loaded) throws Exception {
		// Reached by reflection; setAccessible lets the call through even when the constructor is
		// not public.
		Constructor<ComparisonTab> constructor = ComparisonTab.class.getDeclaredConstructor(Composite.class, DTabItem.class, ComparisonSet.class, CompareSyncController.class);
		constructor.setAccessible(true);
		// The new tab reuses the old tab's item and controller.
		DTabItem containerTab = field(tab, "containerTab");
		ComparisonTab newTab = constructor.newInstance(tab.getParent(), containerTab, loaded, field(tab, "controller"));
		// Disposing the old control leaves the DTabItem in place; only the item's own disposal
		// takes its control along.
		tab.dispose();
		containerTab.setControl(newTab);
		return newTab;
	}

	/** The value of the object's (private) field. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object object, String name) throws Exception {
		// getDeclaredField searches only the object's own class, so a field declared in a
		// superclass is not found.
		java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}

	/** The controls of this type below parent, depth first. */
	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> result = new ArrayList<>();
		// A match is listed before the matches inside it.
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				result.add(type.cast(child));
			if (child instanceof Composite)
				result.addAll(find((Composite)child, type));
		}
		return result;
	}

	/** The texts of the labels below parent. */
	public static List<String> labels(Composite parent) {
		return find(parent, Label.class).stream().map(Label::getText).collect(Collectors.toList());
	}

	public static List<Button> buttons(Composite parent, String text) {
		// Text must match exactly, mnemonic ampersands included.
		return find(parent, Button.class).stream().filter(b -> b.getText().equals(text)).collect(Collectors.toList());
	}

	public static Button button(Composite parent, String text) {
		// Throws IndexOutOfBoundsException when no button has this text.
		return buttons(parent, text).get(0);
	}

	/** Selects the button with this text as a click does. */
	public static void press(Composite parent, String text) {
		// The Selection event goes straight to the listeners; the button's own state, such as a
		// check mark, is not toggled.
		button(parent, text).notifyListeners(SWT.Selection, new Event());
	}

	/** The table below parent whose first column has this title. */
	public static Table table(Composite parent, String firstColumn) {
		// Tables without columns are skipped; get() throws NoSuchElementException when none
		// matches.
		return find(parent, Table.class).stream().filter(t -> t.getColumnCount() > 0 && t.getColumn(0).getText().equals(firstColumn)).findFirst().get();
	}

	public static void key(Control control, int keyCode, int stateMask) {
		Event event = new Event();
		event.keyCode = keyCode;
		event.stateMask = stateMask;
		// Only KeyDown is sent; KeyUp and traverse listeners see nothing.
		control.notifyListeners(SWT.KeyDown, event);
	}

	/** Runs action on the UI thread once a shell with this title is open (e.g. a modal dialog). */
	public static void whenShellOpens(String title, Consumer<Shell> action) {
		Display display = Display.getDefault();
		// Scheduled on the UI thread, so it runs inside a modal dialog's own event loop. It polls
		// every 50 ms until the shell shows and never gives up.
		display.timerExec(50, () -> {
			for (Shell open : display.getShells())
				if (open.isVisible() && title.equals(open.getText())) {
					action.accept(open);
					return;
				}
			whenShellOpens(title, action);
		});
	}

	/** Fills the connection dialog in with this name and 127.0.0.1:port. */
	public static Consumer<Shell> fillIn(String name, int port) {
		return dialog -> {
			// Relies on the dialog's text fields coming in the order name, host, port.
			List<Text> texts = find(dialog, Text.class);
			texts.get(0).setText(name);
			texts.get(1).setText("127.0.0.1");
			texts.get(2).setText(String.valueOf(port));
		};
	}

	/** Presses the button, which opens the connection dialog; fills that in and presses Connect. */
	public static void connectWith(Button button, Consumer<Shell> fill) {
		// Scheduled before the click, because a modal dialog blocks until it closes.
		whenShellOpens("Connect to Server", fill.andThen(dialog -> {
			// fill may already have closed the dialog; Connect is then not pressed.
			if (!dialog.isDisposed())
				press(dialog, "Connect");
		}));
		button.notifyListeners(SWT.Selection, new Event());
	}

	public static Tree tree(DocsView view) {
		return view.getDocsTreeView().getTree();
	}

	/** The item of document number doc, or of the field below it at this path of keys. */
	public static TreeItem item(DocsView view, int doc, String... path) {
		// JFace creates items only for expanded nodes, so everything is expanded before the path
		// is walked.
		view.getDocsTreeView().getTreeViewer().expandAll();
		// doc indexes the top-level items.
		TreeItem result = tree(view).getItem(doc);
		for (String key : path)
			result = Arrays.stream(result.getItems()).filter(child -> ((Field)child.getData()).getName().equals(key)).findFirst()
					.orElseThrow(() -> new AssertionError("no key " + key));
		return result;
	}

	/** Selects the items as a click does. */
	public static void select(DocsView view, TreeItem... items) {
		tree(view).setSelection(items);
		Event event = new Event();
		// Listeners read event.item, so the first item is passed as the clicked one.
		event.item = items[0];
		tree(view).notifyListeners(SWT.Selection, event);
	}

	public static String clipboardText() {
		// The clipboard holds a native resource and is disposed after reading; the text is null
		// when the clipboard holds none.
		Clipboard clipboard = new Clipboard(Display.getDefault());
		String text = (String)clipboard.getContents(TextTransfer.getInstance());
		clipboard.dispose();
		return text;
	}
}
