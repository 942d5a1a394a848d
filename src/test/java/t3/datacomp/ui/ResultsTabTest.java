/*
 * UI tests of ResultsTab, each against a fresh MongoServer, client and shell. Documents are
 * inserted into collections src and trg before resultsTab builds the tab with the given match and
 * compare settings. Results are read from the Overview table, whose rows pair a Property with a
 * value: a small run is checked by its counts, a 20000-document run is cancelled partway through,
 * and a match on a non-unique field fills the multiple-matches table.
 */
package t3.datacomp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static t3.TestSupport.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import t3.TestSupport;
import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.datacomp.data.MatchField.MatchType;

/**
 * Jobs 7, 8 and 13 through ResultsTab: run a comparison, read its Overview, cancel a long one, and
 * the Multiple Matches page.
 */
public class ResultsTabTest {

	private MongoServer server;
	private MongoClient client;
	private Shell shell;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		client = TestSupport.client(server);
		shell = TestSupport.shell(1000, 700);
		shell.open();
	}

	@After
	public void tearDown() {
		// lets the view's deferred updates run before the widgets go
		TestSupport.waitFor(() -> false, 1000);
		shell.dispose();
		client.close();
		server.shutdownNow();
	}

	/** The Overview's rows once the comparison is done. */
	private static Map<String, String> overview(ResultsTab tab) {
		// Waits up to 30 s for the table headed "Property" to get rows, then maps each row's first
		// column to its second.
		Table table = table(tab, "Property");
		assertTrue("no overview", TestSupport.waitFor(() -> table.getItemCount() > 0, 30000));
		Map<String, String> rows = new HashMap<>();
		for (TableItem item : table.getItems())
			rows.put(item.getText(0), item.getText(1));
		return rows;
	}

	@Test
	public void runShowsProgressThenTheOverviewCounts() {
		// _id 1 is identical, 2 differs in v, 3 has no target and 4 has no source, so each count
		// is 1, and 3 source documents are analyzed.
		insert(client, "src", "{_id: 1, v: 1}", "{_id: 2, v: 1}", "{_id: 3, v: 1}");
		insert(client, "trg", "{_id: 1, v: 1}", "{_id: 2, v: 2}", "{_id: 4, v: 1}");
		ResultsTab tab = resultsTab(shell, server, true, null, CompareMode.ALL_FIELDS, null);
		Map<String, String> rows = overview(tab);

		ProgressBar bar = find(tab, ProgressBar.class).get(0);
		// A finished run leaves the bar at its maximum.
		assertEquals(bar.getMaximum(), bar.getSelection());
		assertTrue(rows.containsKey("Comparison finished"));
		assertEquals("3", rows.get("# Source documents analyzed"));
		assertEquals("1", rows.get("# Identical documents"));
		assertEquals("1", rows.get("# Differing documents"));
		assertEquals("1", rows.get("# Documents with no target match"));
		assertEquals("1", rows.get("# Documents with no source match"));
		assertEquals("_id", rows.get("Match fields"));
	}

	@Test
	public void cancelStopsALargeComparisonEarly() {
		List<DBObject> docs = new ArrayList<>();
		// With 20000 documents the run is still going when Cancel is pressed just after the first
		// progress.
		for (int i = 0; i < 20000; i++)
			docs.add(new BasicDBObject("_id", i).append("v", i).append("text", "some text to compare " + i));
		client.getDB("t").getCollection("src").insert(docs);
		client.getDB("t").getCollection("trg").insert(docs);
		ResultsTab tab = resultsTab(shell, server, true, null, CompareMode.ALL_FIELDS, null);
		ProgressBar bar = find(tab, ProgressBar.class).get(0);
		// Waiting for progress above zero makes the cancel land in the middle of the run.
		assertTrue(TestSupport.waitFor(() -> bar.getSelection() > 0, 30000));
		press(tab, "Cancel");
		Map<String, String> rows = overview(tab);

		assertTrue(rows.containsKey("Comparison cancelled at"));
		// Fewer than 20000 identical documents shows that the run stopped early.
		assertTrue(Integer.parseInt(rows.get("# Identical documents")) < 20000);
	}

	@Test
	public void multipleMatchesPageListsTheSets() {
		// Matching is on name, with _id ignored. Name 'a' pairs one to one and is identical, while
		// both 'm' sources match target 12, giving one target with multiple source matches.
		insert(client, "src", "{_id: 1, name: 'a'}", "{_id: 2, name: 'm'}", "{_id: 3, name: 'm'}");
		insert(client, "trg", "{_id: 11, name: 'a'}", "{_id: 12, name: 'm'}");
		ResultsTab tab = resultsTab(shell, server, false, matchFields(MatchType.ABSOLUTE_PATH, "name"), CompareMode.IGNORE_FIELDS, matchFields(MatchType.ABSOLUTE_PATH, "_id"));
		Map<String, String> rows = overview(tab);
		assertEquals("1", rows.get("# Identical documents"));
		assertEquals("1", rows.get("# Target documents with multiple source matches"));

		Table sets = table(tab, "# Source Documents");
		assertEquals(1, sets.getItemCount());
		// The row holds 2 source documents, 1 target document and the shared value m.
		assertEquals("2", sets.getItem(0).getText(0));
		assertEquals("1", sets.getItem(0).getText(1));
		assertEquals("m", sets.getItem(0).getText(2));
	}
}
