/*
 * JUnit tests that drive the comparison tool's screens on a fresh 1000×700 test shell: the tab
 * folder of comparisons, the configuration dialog, the sync-all dialog, the multiple-match dialog
 * and the match-field picker. Each dialog is opened with blocking turned off, so the test thread
 * keeps running and acts on the widgets by firing their listeners directly. Screens that read data
 * get an in-memory MongoServer and a client on it, and the server is shut down in a finally block
 * even when an assertion fails. The helpers are shared: mouse fakes clicks, assertSizedToContent
 * checks a shell's size and coll builds a collection setting.
 */
package t3.datacomp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static t3.TestSupport.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import t3.TestSupport;
import t3.datacomp.data.CollectionConfigData;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.datacomp.data.MatchField.MatchType;
import t3.datacomp.data.MultiMatchSet;
import t3.datacomp.ui.config.ComparisonConfigDialog;
import t3.datacomp.ui.syncview.MultiMatchDiffDialog;
import t3.datacomp.ui.syncview.SyncAllDialog;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.swt.DTabFolder;
import t3.utils.swt.DTabFolder.DTabItem;
import t3.utils.syncview.SyncLocation;

/**
 * The screens that rest on the UI toolkit helpers open, size themselves, take input and close as a
 * user sees them.
 */
public class UiToolkitScreensTest {
	/**
	 * Parent of every screen under test; setUp creates a new one for each test and tearDown
	 * disposes it.
	 */
	private Shell shell;

	@Before
	public void setUp() {
		shell = TestSupport.shell(1000, 700);
	}

	@After
	public void tearDown() {
		// Disposing the parent also disposes any child shells, including those of dialogs a test
		// left open.
		shell.dispose();
	}

	/**
	 * Fires one mouse event of the given type at x,y, in the control's own coordinates, with
	 * button 1. The listeners run at once through notifyListeners, not through the OS queue.
	 */
	static void mouse(Control control, int type, int x, int y) {
		Event e = new Event();
		e.button = 1;
		e.x = x;
		e.y = y;
		control.notifyListeners(type, e);
	}

	/** The shell wraps its content and stays on the monitor. */
	static void assertSizedToContent(Shell dialog) {
		// Passing true as the third argument makes computeSize lay the content out afresh. Each
		// dimension must equal the preferred size clipped to the monitor: a preferred 600×1200 on
		// a 1920×1040 client area expects a 600×1040 shell.
		Point preferred = dialog.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		Rectangle area = dialog.getMonitor().getClientArea();
		Point size = dialog.getSize();
		assertEquals(Math.min(preferred.x, area.width), size.x);
		assertEquals(Math.min(preferred.y, area.height), size.y);
	}

	static CollectionConfigData coll(String name) {
		// The connection name "local", the database and the collection are what the dialog shows,
		// as "shop.orders (local)" in the config dialog test.
		return new CollectionConfigData(new ConnectionInfo("local", "127.0.0.1", 27017), "shop", name, "{}");
	}

	@Test
	public void startOpensAComparisonTabNewComparisonAnotherAndTabsCloseWithTheirButton() {
		// The constructor builds the folder and one comparison tab, which the assertion below
		// checks.
		new CompareSyncConfigTab(shell, new ConnectionManager());
		shell.open();
		DTabFolder folder = find(shell, DTabFolder.class).get(0);
		assertEquals(1, folder.getItemCount());
		// get() throws if no tool item has that text, which fails the test.
		ToolItem newComparison = Arrays.stream(find(shell, ToolBar.class).get(0).getItems())
				.filter(ti -> ti.getText().equals("New comparison")).findFirst().get();
		newComparison.notifyListeners(SWT.Selection, new Event());
		assertEquals(2, folder.getItemCount());
		DTabItem item = (DTabItem) folder.getItem(1);
		Control tab = item.getControl();
		assertTrue(tab instanceof ComparisonTab);
		assertTrue(folder.getItem(0).getControl() instanceof ComparisonTab);
		// The condition never holds, so waitFor runs the whole 200 ms while the UI keeps running.
		// This lets the new tab's header take its bounds before they are read.
		TestSupport.waitFor(() -> false, 200);
		// The close button sits at the right end of the selected tab's header.
		Rectangle r = item.getBounds();
		// Walks left from the header's right edge one pixel at a time, clicking at mid-height
		// until the item is gone. This way the test does not depend on the button's exact width.
		// With r.x=100 and r.width=80 the first click lands at x=179.
		for (int x = r.x + r.width - 1; x > r.x && !item.isDisposed(); x--) {
			mouse(folder, SWT.MouseDown, x, r.y + r.height / 2);
			mouse(folder, SWT.MouseUp, x, r.y + r.height / 2);
		}
		// If no click hit the close button, the loop stops at r.x+1 and this fails.
		assertTrue(item.isDisposed());
		assertTrue(tab.isDisposed());
		assertEquals(1, folder.getItemCount());
	}

	@Test
	public void configureDialogOpensFilledAndSizedToItsContent() {
		ComparisonConfigDialog dlg = new ComparisonConfigDialog(shell,
				new ComparisonConfigData(coll("orders"), coll("orders2"), true, null, CompareMode.ALL_FIELDS, null, null));
		dlg.setBlockOnOpen(false);
		dlg.open();
		assertEquals("Comparison Configuration", dlg.getShell().getText());
		assertTrue(labels(dlg.getShell()).containsAll(Arrays.asList("shop.orders (local)", "shop.orders2 (local)")));
		assertSizedToContent(dlg.getShell());
		dlg.close();
	}

	@Test
	public void syncAllDialogCountsItsDocumentsAndGivesTheChoiceBack() {
		// The three counts show up in the option texts: 1 differing, 3 with no target match. The
		// zero count gives no Remove option, as checked below.
		SyncAllDialog dlg = new SyncAllDialog(shell, SyncLocation.SOURCE, 1, 3, 0);
		dlg.setBlockOnOpen(false);
		dlg.open();
		Shell dialog = dlg.getShell();
		assertSizedToContent(dialog);
		// Looked up only to check that the option is there with this text.
		button(dialog, "Copy 1 differing document");
		// Only the selection state changes and no event is fired, so the dialog must read the
		// checkbox when Synchronize is pressed; isSyncSourceOnly() being false proves it does.
		button(dialog, "Copy 3 documents with no target match").setSelection(false);
		assertTrue(find(dialog, Button.class).stream().noneMatch(b -> b.getText().startsWith("Remove")));
		press(dialog, "&Synchronize");
		assertEquals(Window.OK, dlg.getReturnCode());
		assertTrue(dlg.isSyncDiffering());
		assertFalse(dlg.isSyncSourceOnly());
		assertFalse(dlg.isRemoveTargetOnly());
	}

	@Test
	public void multiMatchDialogShowsTheSetAndOpensTheLegend() {
		MongoServer server = TestSupport.startServer();
		try (MongoClient client = TestSupport.client(server)) {
			DB db = client.getDB("shop");
			// Two source documents and one target document share k=7, which makes up the set given
			// below: sources 1 and 2, target 3.
			db.getCollection("src").insert(new BasicDBObject("_id", 1).append("k", 7), new BasicDBObject("_id", 2).append("k", 7));
			db.getCollection("trg").insert(new BasicDBObject("_id", 3).append("k", 7));
			Connection connection = new Connection(new ConnectionInfo("local", "127.0.0.1", TestSupport.port(server)), client);
			MultiMatchDiffDialog dlg = new MultiMatchDiffDialog(shell);
			dlg.setSourceConnection(connection);
			dlg.setTargetConnection(connection);
			dlg.setConfigData(new ComparisonConfigData(coll("src"), coll("trg"), false, matchFields(MatchType.ABSOLUTE_PATH, "k"), CompareMode.ALL_FIELDS, null, null));
			dlg.setMultiMatchSet(new MultiMatchSet(Collections.singletonMap("k", 7), Arrays.asList(1, 2), Arrays.asList(3)));
			dlg.setBlockOnOpen(false);
			dlg.open();
			assertEquals("Multiple Match - Differences", dlg.getShell().getText());
			// updateLayout, run by the base once the controls exist, shows the match keys and values.
			assertTrue(labels(dlg.getShell()).containsAll(Arrays.asList("k", "7")));

			// The legend is modal: it is read and closed from inside its own event loop.
			List<String> legend = new ArrayList<>();
			// Scheduled before the link is fired because the legend's modal loop keeps
			// notifyListeners from returning. After 300 ms the timer runs inside that loop, reads
			// each child shell's labels and closes it, and only then does the call below return.
			Display.getDefault().timerExec(300, () -> {
				for (Shell s : dlg.getShell().getShells()) {
					legend.addAll(labels(s));
					s.close();
				}
			});
			find(dlg.getShell(), Link.class).get(0).notifyListeners(SWT.Selection, new Event());
			assertTrue(legend.contains("Differing document/field pair"));
			dlg.close();
		} finally {
			server.shutdownNow();
		}
	}

	@Test
	public void matchFieldsDialogOffersTheScannedFieldsAndGivesTheChosenBack() {
		MongoServer server = TestSupport.startServer();
		try (MongoClient client = TestSupport.client(server)) {
			// The nested document gives four field paths once scanned: _id, address, address.city
			// and name, listed in that sorted order.
			client.getDB("shop").getCollection("orders").insert(new BasicDBObject("_id", 1).append("name", "a")
					.append("address", new BasicDBObject("city", "X")));
			Connection connection = new Connection(new ConnectionInfo("local", "127.0.0.1", TestSupport.port(server)), client);
			MatchFieldsSelectionDialog dlg = new MatchFieldsSelectionDialog(shell, connection, "shop", "orders");
			dlg.setBlockOnOpen(false);
			dlg.open();
			org.eclipse.swt.widgets.List available = find(dlg.getShell(), org.eclipse.swt.widgets.List.class).get(0);
			// The scan runs in the background, so the list fills later; waitFor gives it up to 5
			// s.
			assertTrue(TestSupport.waitFor(() -> available.getItemCount() == 4, 5000));
			assertEquals(Arrays.asList("_id", "address", "address.city", "name"), Arrays.asList(available.getItems()));
			// The two chosen names move to the selected side, leaving _id and address on offer.
			available.setSelection(new String[] { "name", "address.city" });
			press(dlg.getShell(), "&Add >");
			assertEquals(Arrays.asList("_id", "address"), Arrays.asList(available.getItems()));
			press(dlg.getShell(), "OK");
			assertEquals(Window.OK, dlg.getReturnCode());
			// The result comes back sorted, address.city before name, although the selection array
			// listed name first.
			assertEquals(Arrays.asList("address.city", "name"), dlg.getSelectedFields());

			// A scan that ends before its dialog opens, here one without a parent shell, is kept for it.
			MatchFieldsSelectionDialog early = new MatchFieldsSelectionDialog(null, connection, "shop", "orders");
			// A plain 1 s pause, since the condition never holds.
			TestSupport.waitFor(() -> false, 1000);
			early.setBlockOnOpen(false);
			early.open();
			org.eclipse.swt.widgets.List offered = find(early.getShell(), org.eclipse.swt.widgets.List.class).get(0);
			assertTrue(TestSupport.waitFor(() -> offered.getItemCount() == 4, 5000));
			early.close();
		} finally {
			server.shutdownNow();
		}
	}
}
