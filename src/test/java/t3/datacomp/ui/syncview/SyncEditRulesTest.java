/*
 * Checks what the writes behind the Differences page do to the database. The tests call the
 * container's actions directly, after queuing an answer for each modal dialog they will open, in
 * the order the dialogs appear. The data lives in database t. differences builds the page through
 * ResultsTab and waits until it shows the expected number of rows and is idle. Each test then
 * waits for the database and the view to change. tearDown drains events, releases the shell,
 * client and server, and resets the static DefaultSyncViewContainer.defaultRetainDocId.
 */
package t3.datacomp.ui.syncview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static t3.TestSupport.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import t3.TestSupport;
import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.datacomp.data.MatchField.MatchType;
import t3.datacomp.data.MatchFields;
import t3.datacomp.ui.ResultsTab;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsView;
import t3.utils.document.Field;
import t3.utils.document.SyncType;
import t3.utils.syncview.SyncLocation;

/**
 * The rules of the writes behind the Differences page (DocsViewControllerMongo through
 * DefaultSyncViewContainer as ResultsTab builds it): sync all with and without keeping _id,
 * document and array-tail copies, rename/remove/delete, overwrite confirmation, failures, copy.
 */
public class SyncEditRulesTest {
	private MongoServer server;
	private MongoClient client;
	private Shell shell;
	private Display display;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		client = TestSupport.client(server);
		display = Display.getDefault();
		SyncType.initColours(display);
		shell = TestSupport.shell(1400, 800);
		shell.open();
	}

	@After
	public void tearDown() {
		// Lets the page loads still queued finish before their widgets go.
		TestSupport.waitFor(() -> !display.readAndDispatch(), 5000);
		shell.dispose();
		client.close();
		server.shutdownNow();
		// The field is static, so a value left by one test would carry into the next; this puts it
		// back to true.
		DefaultSyncViewContainer.defaultRetainDocId = true;
	}

	private String ids(String collection) {
		List<Object> ids = new ArrayList<>();
		// Gives the _id values in the order find returns them, for example "[1, 2]".
		client.getDB("t").getCollection(collection).find().forEach(doc -> ids.add(doc.get("_id")));
		return ids.toString();
	}

	/** The loaded Differences page of a comparison of t.src with t.trg (on _id without match fields). */
	private DefaultSyncViewContainer differences(MatchFields matchFields, int nDocs) {
		// With no match fields, the comparison matches on _id.
		ResultsTab tab = resultsTab(shell, server, matchFields == null, matchFields, CompareMode.ALL_FIELDS, null);
		DefaultSyncViewContainer container = find(tab, DefaultSyncViewContainer.class).get(0);
		assertTrue(waitFor(() -> tree(container.getSourceDocsView()).getItemCount() == nDocs && !container.isBusy()));
		return container;
	}

	private DefaultSyncViewContainer standardDifferences() {
		// The pair _id 1 differs in a and arr, and only the source has o. Source _id 2 and target
		// _id 3 are unmatched, which gives 3 rows.
		insert(client, "src", "{_id: 1, a: 1, b: 'x', arr: [1, 2, 3], o: {p: 1, q: 2}}", "{_id: 2, n: 's'}");
		insert(client, "trg", "{_id: 1, a: 2, b: 'x', arr: [1]}", "{_id: 3, n: 't'}");
		return differences(null, 3);
	}

	private static Field field(DocsView view, int doc, String... path) {
		return (Field)item(view, doc, path).getData();
	}

	/** Answers the dialog with this title: types the texts into its editable text fields, then presses button. */
	private void answer(String title, String button, String... texts) {
		whenShellOpens(title, dialog -> {
			List<Text> fields = find(dialog, Text.class);
			// Read-only fields are dropped, so the texts fill the editable fields in order:
			// answer("Rename Key", "OK", "r") types r into the first one.
			fields.removeIf(t -> (t.getStyle() & SWT.READ_ONLY) != 0);
			for (int i = 0; i < texts.length; i++)
				fields.get(i).setText(texts[i]);
			press(dialog, button);
		});
	}

	@Test
	public void syncAllWithoutKeepingIdCopiesUnderTheSourceIdAndRemovesTheUnmatched() {
		// Matching on name pairs source 1 with target 11 and leaves source 2 and target 13 without
		// partners, so 3 rows.
		insert(client, "src", "{_id: 1, name: 'a', v: 1}", "{_id: 2, name: 'b'}");
		insert(client, "trg", "{_id: 11, name: 'a', v: 2}", "{_id: 13, name: 'c'}");
		DefaultSyncViewContainer container = differences(matchFields(MatchType.ABSOLUTE_PATH, "name"), 3);

		whenShellOpens("Synchronize Documents", dialog -> {
			find(dialog, Button.class).stream().filter(b -> b.getText().startsWith("Retain")).findFirst().get().setSelection(false);
			press(dialog, "&Synchronize");
		});
		press(container, "Sync all \u27F6");
		// Without keeping the _id, the copies land as 1 and 2 and the unmatched 13 is removed,
		// leaving "[1, 2]" and 2 rows.
		assertTrue(waitFor(() -> ids("trg").equals("[1, 2]") && !container.isBusy() && tree(container.getSourceDocsView()).getItemCount() == 2));
		assertEquals(1, document(client, "trg", 1).get("v"));
		// The rows now point at the copies, so the page shows both pairs identical.
		DocsView source = container.getSourceDocsView();
		assertEquals(SyncType.IDENTICAL, field(source, 0).getSyncType());
		assertEquals(SyncType.IDENTICAL, field(source, 1).getSyncType());
	}

	@Test
	public void syncDocumentToSourceAndAdditionalElementsToTarget() {
		DefaultSyncViewContainer container = standardDifferences();
		DocsView source = container.getSourceDocsView();
		DocsView target = container.getTargetDocsView();

		// Row 2 is the target-only document _id 3, which is copied to the source.
		select(target, item(target, 2));
		answer("Copy Document", "Copy");
		container.syncDocumentTo(SyncLocation.SOURCE);
		assertTrue(waitFor(() -> document(client, "src", 3) != null && !container.isBusy()));
		assertEquals("t", document(client, "src", 3).get("n"));
		assertTrue(waitFor(() -> field(target, 2).getSyncType() == SyncType.IDENTICAL));

		// The selected element is index 2 of the source array [1, 2, 3], past the end of the
		// target's [1]. All the extra elements are copied, so the target gets [1, 2, 3], not just
		// the element at index 2.
		select(source, item(source, 0, "arr", "2"));
		answer("Copy Array Elements", "Copy &Elements");
		container.syncAdditionalElementsTo(SyncLocation.TARGET);
		assertTrue(waitFor(() -> document(client, "trg", 1).get("arr").toString().equals("[1, 2, 3]") && !container.isBusy()));
		assertEquals(SyncType.IDENTICAL, field(source, 0, "arr").getSyncType());
	}

	/** The single-document box takes the keep-_id choice made in it: unticked, the copy takes the source _id. */
	@Test
	public void copyDocumentWithoutKeepingIdCopiesUnderTheSourceId() {
		insert(client, "src", "{_id: 1, name: 'a', v: 1}");
		insert(client, "trg", "{_id: 11, name: 'a', v: 2}");
		// Only one pair exists, so the page has 1 row.
		DefaultSyncViewContainer container = differences(matchFields(MatchType.ABSOLUTE_PATH, "name"), 1);
		select(container.getSourceDocsView(), item(container.getSourceDocsView(), 0));
		whenShellOpens("Copy Document", dialog -> {
			find(dialog, Button.class).stream().filter(b -> b.getText().startsWith("Retain")).findFirst().get().setSelection(false);
			press(dialog, "Copy");
		});
		container.syncDocumentTo(SyncLocation.TARGET);
		assertTrue(waitFor(() -> ids("trg").equals("[1]") && !container.isBusy()));
		assertEquals(1, document(client, "trg", 1).get("v"));
	}

	@Test
	public void renameRemoveAndDeleteChangeTheDatabase() {
		DefaultSyncViewContainer container = standardDifferences();
		DocsView source = container.getSourceDocsView();

		select(source, item(source, 0, "o", "p"));
		answer("Rename Key", "OK", "r");
		container.renameKey();
		// The renamed key keeps its place.
		assertTrue(waitFor(() -> document(client, "src", 1).get("o").toString().equals("{\"r\": 1, \"q\": 2}") && !container.isBusy()));

		// The target's padding "o" (lining up the source's "o") is no key in the way of a rename.
		DocsView target = container.getTargetDocsView();
		select(target, item(target, 0, "b"));
		whenShellOpens("Rename Key", dialog -> {
			find(dialog, Text.class).get(0).setText("o");
			// If OK is disabled, Cancel is pressed instead, and the wait below then fails, because
			// o never gets "x".
			press(dialog, button(dialog, "OK").getEnabled() ? "OK" : "Cancel");
		});
		container.renameKey();
		assertTrue(waitFor(() -> "x".equals(document(client, "trg", 1).get("o")) && !container.isBusy()));

		select(source, item(source, 0, "b"));
		answer("Remove Field", "OK");
		container.removeField();
		assertTrue(waitFor(() -> !document(client, "src", 1).containsField("b") && !container.isBusy()));

		// An inner element goes by its index, the last one from the end.
		select(source, item(source, 0, "arr", "1"));
		answer("Remove Element", "OK");
		container.removeField();
		// [1, 2, 3] without index 1 gives [1, 3]; index 1 is then the last element, so removing it
		// again gives [1].
		assertTrue(waitFor(() -> document(client, "src", 1).get("arr").toString().equals("[1, 3]") && !container.isBusy()));
		select(source, item(source, 0, "arr", "1"));
		answer("Remove Element", "OK");
		container.removeField();
		assertTrue(waitFor(() -> document(client, "src", 1).get("arr").toString().equals("[1]") && !container.isBusy()));

		// Row 1 is the source-only document _id 2; deleting it leaves 2 rows.
		select(source, item(source, 1));
		answer("Delete Document", "OK");
		container.deleteDocument();
		assertTrue(waitFor(() -> document(client, "src", 2) == null && tree(source).getItemCount() == 2 && !container.isBusy()));
	}

	@Test
	public void addingAnExistingKeyOverwritesOnlyWhenConfirmed() {
		DefaultSyncViewContainer container = standardDifferences();
		DocsView target = container.getTargetDocsView();

		select(target, item(target, 0));
		// Two answers are queued: first the Add dialog, then the confirmation it raises because a
		// already exists with value 2.
		answer("Add Key/Value", "OK", "a", "new");
		answer("Overwrite Field", "&No");
		container.addKey();
		assertTrue(waitFor(() -> !container.isBusy()));
		assertEquals(2, document(client, "trg", 1).get("a"));

		select(target, item(target, 0));
		answer("Add Key/Value", "OK", "a", "new");
		answer("Overwrite Field", "&Yes");
		container.addKey();
		assertTrue(waitFor(() -> "new".equals(document(client, "trg", 1).get("a")) && !container.isBusy()));
	}

	@Test
	public void aFailedWriteIsReportedAndTheValueKept() {
		DefaultSyncViewContainer container = standardDifferences();
		DocsView source = container.getSourceDocsView();
		// The document is removed behind the page's back, so the edit's write fails.
		client.getDB("t").getCollection("src").remove(new BasicDBObject("_id", 1));

		select(source, item(source, 0, "a"));
		boolean[] isReported = new boolean[1];
		answer("Edit Value / Type", "OK", "5");
		whenShellOpens("Update error", dialog -> {
			isReported[0] = true;
			press(dialog, "OK");
		});
		container.editValue();
		assertTrue(waitFor(() -> isReported[0] && !container.isBusy()));
		// The view keeps the old value 1, and the document is not brought back by the update.
		assertEquals(1, field(source, 0, "a").getValue());
		assertNull(document(client, "src", 1));
	}

	@Test
	public void copyValueAsJsonAndSeveralFieldsOneALine() {
		DefaultSyncViewContainer container = standardDifferences();
		DocsView source = container.getSourceDocsView();
		select(source, item(source, 0, "b"));
		container.copySelectionToClipboard(CopyFormat.VALUE);
		// VALUE copies the value as JSON, so a string keeps its quotes.
		assertEquals("\"x\"", clipboardText());

		select(source, item(source, 0, "a"), item(source, 0, "b"));
		container.copySelectionToClipboard(CopyFormat.FIELD);
		// FIELD gives one JSON object for each selected field, joined by newlines.
		assertEquals("{\"a\": 1}\n{\"b\": \"x\"}", clipboardText());
	}
}
