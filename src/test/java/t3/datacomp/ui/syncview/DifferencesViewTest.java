/*
 * Builds the Differences page of a finished comparison through ResultsTab and drives it the way a
 * user does. It checks the side-by-side trees, expanding, the key padding, the filter, popup-menu
 * sync, in-place editing, keyboard copying and the multiple-match dialog. Each test gets a new
 * in-memory server and client, the SyncType colours and an open 1400×800 shell. Modal dialogs are
 * answered by whenShellOpens handlers registered before the action that opens them. The tests then
 * wait for the database to change and for container.isBusy() to be false.
 */
package t3.datacomp.ui.syncview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static t3.TestSupport.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.bson.types.Binary;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import t3.TestSupport;
import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.datacomp.data.MatchField.MatchType;
import t3.datacomp.ui.ResultsTab;
import t3.utils.docsview.DocsView;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.SyncType;

/**
 * Jobs 9 to 13 through the Differences page that ResultsTab builds after a comparison: the views
 * side by side, sync from the popup menu, editing, copying and the multiple-match dialog.
 */
public class DifferencesViewTest {
	private MongoServer server;
	private MongoClient client;
	private Shell shell;
	private Display display;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		client = TestSupport.client(server);
		display = Display.getDefault();
		// Sets the colours before any page is built; the assertions compare against
		// SyncType.differingColour.
		SyncType.initColours(display);
		shell = TestSupport.shell(1400, 800);
		shell.open();
	}

	@After
	public void tearDown() {
		// Lets the work still queued for this shell run before it goes.
		while (display.readAndDispatch())
			;
		shell.dispose();
		client.close();
		server.shutdownNow();
	}

	private DefaultSyncViewContainer differences() {
		return differences("1");
	}

	/** The Differences page of a comparison of the two standard collections, the pair under this _id, loaded and shown. */
	private DefaultSyncViewContainer differences(String pairId) {
		// The pair under pairId differs in a and arr, and the target alone has c. Source _id 2 and
		// target _id 3 have no partner, so each tree gets 3 rows: the pair, the source-only
		// document and the target-only document.
		insert(client, "src", "{_id: " + pairId + ", a: 1, b: 'x', arr: [1, 2, 3]}", "{_id: 2, n: 's'}");
		insert(client, "trg", "{_id: " + pairId + ", a: 2, b: 'x', arr: [1, 2], c: true}", "{_id: 3, n: 't'}");
		ResultsTab tab = resultsTab(shell, server, true, null, CompareMode.ALL_FIELDS, null);
		DefaultSyncViewContainer container = find(tab, DefaultSyncViewContainer.class).get(0);
		// Waits until the source tree holds all 3 rows.
		assertTrue(waitFor(() -> tree(container.getSourceDocsView()).getItemCount() == 3));
		TabFolder folder = find(tab, TabFolder.class).get(0);
		// Page 1 of the folder is the Differences page.
		folder.setSelection(1);
		return container;
	}

	@Test
	public void differencesShowPartnersSideBySideInStep() {
		DefaultSyncViewContainer container = differences();
		DocsView source = container.getSourceDocsView();
		DocsView target = container.getTargetDocsView();
		for (int i = 0; i < 3; i++)
			assertSame(tree(target).getItem(i).getData(), ((Field)tree(source).getItem(i).getData()).getCorrespondingField());
		assertEquals("No source matched", tree(source).getItem(2).getText(0));
		assertEquals("No target matched", tree(target).getItem(1).getText(0));

		// Expanding a document as the user does expands its partner too.
		TreeItem sourceDoc = tree(source).getItem(0);
		Event expand = new Event();
		expand.item = sourceDoc;
		tree(source).notifyListeners(SWT.Expand, expand);
		// Firing Expand only runs the listeners, so the source item is also opened by hand; the
		// partner opens later, hence the wait.
		sourceDoc.setExpanded(true);
		assertTrue(waitFor(() -> tree(target).getItem(0).getExpanded()));

		// Keys are sorted and padded, so both sides list the same keys row by row.
		List<String> sourceKeys = names(tree(source).getItem(0));
		// The keys are the union of both sides in sorted order, so the source gets an empty
		// padding row for c at index 4. The "{ 4 fields }" text counts only the source's own
		// fields.
		assertEquals("[_id, a, arr, b, c]", sourceKeys.toString());
		assertEquals(sourceKeys, names(tree(target).getItem(0)));
		assertEquals("", tree(source).getItem(0).getItem(4).getText(0));
		// a is 1 in the source and 2 in the target.
		assertEquals(SyncType.differingColour, item(source, 0, "a").getBackground(0));
		assertEquals("{ 4 fields }", tree(source).getItem(0).getText(1));

		// Without differing documents only the one-sided pairs stay.
		Button differing = button(container, "Differing documents");
		// Unticking the filter drops the differing pair, so the source-only and target-only rows
		// stay.
		differing.setSelection(false);
		differing.notifyListeners(SWT.Selection, new Event());
		assertTrue(waitFor(() -> tree(source).getItemCount() == 2));
	}

	/** Label providers made before the comparison hands over its field sets get none: field rows still take their colours. */
	@Test
	public void labelProvidersWithoutIgnoredFieldsColourFieldRows() {
		Field field = new Field("a", FieldType.INT32, 1);
		field.setSyncType(SyncType.DIFFERING);
		// All field sets are null and the mode is IGNORE_FIELDS; the differing colour must still
		// come through.
		assertEquals(SyncType.differingColour, new SyncKeyLabelProvider(display, null, CompareMode.IGNORE_FIELDS, null, null).getBackground(field));
		assertEquals(SyncType.differingColour, new SyncTypeLabelProvider(display, null, null, CompareMode.IGNORE_FIELDS, null, null).getBackground(field));
		SyncValueLabelProvider value = new SyncValueLabelProvider(display, null, null, CompareMode.IGNORE_FIELDS, null, null);
		assertEquals(SyncType.differingColour, value.getBackground(field));
		assertNotEquals(display.getSystemColor(SWT.COLOR_DARK_GRAY), value.getForeground(field));
	}

	private static List<String> names(TreeItem parent) {
		List<String> result = new ArrayList<>();
		for (TreeItem child : parent.getItems())
			result.add(((Field)child.getData()).getName());
		return result;
	}

	/** With a binary _id, which the driver reads as byte[]; its rows sort last: the pair is found again after the sync. */
	@Test
	public void syncFieldFromThePopupMenu() {
		DefaultSyncViewContainer container = differences("BinData(0, 'AQID')");
		DocsView source = container.getSourceDocsView();
		select(source, item(source, 2, "a"));
		// Showing the menu first lets its items be built before they are searched.
		tree(source).getMenu().notifyListeners(SWT.Show, new Event());
		MenuItem copyField = null;
		for (MenuItem menuItem : tree(source).getMenu().getItems())
			if (menuItem.getText().startsWith("Copy Field &to Target"))
				copyField = menuItem;
		assertNotNull(copyField);

		whenShellOpens("Copy Field", dialog -> press(dialog, "Copy &Field"));
		copyField.notifyListeners(SWT.Selection, new Event());
		// The target document is fetched by the Binary _id built here; its a must now be the
		// source's 1.
		assertTrue(waitFor(() -> Integer.valueOf(1).equals(document(client, "trg", new Binary(new byte[] {1, 2, 3})).get("a"))));
		assertTrue(waitFor(() -> !container.isBusy()));
		// After the reload the pair's a reads as identical, so the pair with the binary _id was
		// matched again.
		assertEquals(SyncType.IDENTICAL, source.getDocsContainer().getDocument(2).getField("a").getSyncType());
	}

	@Test
	public void editValueInPlaceAndAddKeyThroughTheDialog() {
		DefaultSyncViewContainer container = differences();
		DocsView source = container.getSourceDocsView();
		select(source, item(source, 0, "b"));
		// F2 opens an in-place Text editor on the selected row, and DefaultSelection commits it.
		key(tree(source), SWT.F2, 0);
		Text editor = find(tree(source), Text.class).get(0);
		editor.setText("y");
		editor.notifyListeners(SWT.DefaultSelection, new Event());
		assertTrue(waitFor(() -> "y".equals(document(client, "src", 1).get("b")) && !container.isBusy()));

		DocsView target = container.getTargetDocsView();
		// A document row is selected, and MOD1+K opens Add Key/Value for it.
		select(target, item(target, 0));
		whenShellOpens("Add Key/Value", dialog -> {
			List<Text> texts = find(dialog, Text.class);
			texts.get(0).setText("added");
			Combo type = find(dialog, Combo.class).get(0);
			// The type is chosen before the value is typed, so "7" is stored as an Int32 and read
			// back as Integer 7.
			type.select(type.indexOf("Int32"));
			type.notifyListeners(SWT.Selection, new Event());
			texts.get(1).setText("7");
			press(dialog, "OK");
		});
		key(tree(target), 'k', SWT.MOD1);
		assertTrue(waitFor(() -> Integer.valueOf(7).equals(document(client, "trg", 1).get("added"))));
		assertTrue(waitFor(() -> !container.isBusy()));
	}

	@Test
	public void copyShortcutsPutTheSelectionOnTheClipboard() {
		DefaultSyncViewContainer container = differences();
		DocsView source = container.getSourceDocsView();
		select(source, item(source, 0, "b"));
		// MOD1+C copies the plain value; MOD1+Alt+C copies the whole field as JSON, and its
		// whitespace is stripped before the check.
		key(tree(source), 'c', SWT.MOD1);
		assertEquals("x", clipboardText());

		select(source, item(source, 0, "arr"));
		key(tree(source), 'c', SWT.MOD1 | SWT.ALT);
		String field = clipboardText().replaceAll("\\s", "");
		assertTrue(field, field.contains("\"arr\":[1,2,3]"));
	}

	@Test
	public void multipleMatchDoubleClickComparesTheChosenPair() {
		// Both source documents have name 'm' and so match the one target, which gives one
		// multiple-match set.
		insert(client, "src", "{_id: 1, name: 'm', v: 1}", "{_id: 2, name: 'm', v: 2}");
		insert(client, "trg", "{_id: 11, name: 'm', v: 1}");
		ResultsTab tab = resultsTab(shell, server, false, matchFields(MatchType.ABSOLUTE_PATH, "name"), CompareMode.ALL_FIELDS, null);
		Table sets = table(tab, "# Source Documents");
		assertTrue(waitFor(() -> sets.getItemCount() == 1));
		sets.setSelection(0);

		List<String> shown = new ArrayList<>();
		// Runs inside the dialog's modal loop. pollUntil lets this handler return at once while
		// the loop keeps going. It waits for document 1 to load, picks the second source id and
		// waits for document 2, then records the rows and closes the dialog.
		whenShellOpens("Multiple Match - Differences", dialog -> {
			MultiMatchDiffViewContainer view = find(dialog, MultiMatchDiffViewContainer.class).get(0);
			Combo sourceIds = find(dialog, Combo.class).get(0);
			pollUntil(() -> tree(view.getSourceDocsView()).getItemCount() == 1, () -> {
				shown.add(rowTexts(view));
				sourceIds.select(1);
				sourceIds.notifyListeners(SWT.Selection, new Event());
				pollUntil(() -> tree(view.getSourceDocsView()).getItemCount() == 1 && tree(view.getSourceDocsView()).getItem(0).getText(0).equals("2"), () -> {
					shown.add(rowTexts(view));
					dialog.close();
				});
			});
		});
		// The double-click opens the dialog modally, so this call returns only after the handler
		// has closed it and shown is complete.
		sets.notifyListeners(SWT.MouseDoubleClick, new Event());
		assertEquals("[1: _id name v | 11: _id name v, 2: _id name v | 11: _id name v]", shown.toString());
	}

	/** The document names and keys of both trees of the dialog. */
	private static String rowTexts(DefaultSyncViewContainer view) {
		// Gives, for example, "1: _id name v | 11: _id name v".
		return side(tree(view.getSourceDocsView())) + " | " + side(tree(view.getTargetDocsView()));
	}

	private static String side(Tree tree) {
		TreeItem doc = tree.getItem(0);
		return doc.getText(0) + ": " + names(doc).stream().collect(Collectors.joining(" "));
	}

	private void pollUntil(BooleanSupplier condition, Runnable then) {
		// Checks again every 50 ms through timers, so the UI thread never blocks. There is no
		// timeout: it keeps polling until the condition holds.
		display.timerExec(50, () -> {
			if (condition.getAsBoolean())
				then.run();
			else
				pollUntil(condition, then);
		});
	}
}
