package t3.datacomp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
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
import t3.datacomp.data.CollectionConfigData;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.datacomp.data.MatchField;
import t3.datacomp.data.MatchFields;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionPool;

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
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(1000, 700);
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

	private void insert(String collection, String... jsons) {
		for (String json : jsons)
			client.getDB("t").getCollection(collection).insert(BasicDBObject.parse(json));
	}

	private ResultsTab open(boolean isMatchOnId, MatchFields matchFields) {
		ConnectionInfo info = new ConnectionInfo("local", "127.0.0.1", TestSupport.port(server));
		Connection connection = new Connection(info, TestSupport.client(server));
		ComparisonConfigData config = new ComparisonConfigData(new CollectionConfigData(info, "t", "src", "{}"),
				new CollectionConfigData(info, "t", "trg", "{}"), isMatchOnId, matchFields,
				isMatchOnId ? CompareMode.ALL_FIELDS : CompareMode.IGNORE_FIELDS, null, isMatchOnId ? null : fields("_id"));
		ConnectionPool pool = new ConnectionPool();
		pool.registerForeignOwnedConnection(connection);
		ResultsTab tab = new ResultsTab(shell, config, "my comparison", connection, connection, new CompareSyncController() {
			public ConnectionManager getConnectionManager() { return null; }
			public ConnectionPool getConnectionPool() { return pool; }
			public void createResultsTabs(ComparisonSet comparisonSet) { }
			public void enableToolbarItems() { }
		});
		shell.layout(true, true);
		return tab;
	}

	private static MatchFields fields(String name) {
		MatchFields result = new MatchFields();
		result.add(new MatchField(name, MatchField.MatchType.ABSOLUTE_PATH));
		return result;
	}

	private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				result.add(type.cast(child));
			if (child instanceof Composite)
				result.addAll(find((Composite)child, type));
		}
		return result;
	}

	private static Table table(ResultsTab tab, String firstColumn) {
		return find(tab, Table.class).stream().filter(t -> t.getColumnCount() > 0 && t.getColumn(0).getText().equals(firstColumn)).findFirst().get();
	}

	/** The Overview's rows once the comparison is done. */
	private static Map<String, String> overview(ResultsTab tab) {
		Table table = table(tab, "Property");
		assertTrue("no overview", TestSupport.waitFor(() -> table.getItemCount() > 0, 30000));
		Map<String, String> rows = new HashMap<>();
		for (TableItem item : table.getItems())
			rows.put(item.getText(0), item.getText(1));
		return rows;
	}

	@Test
	public void runShowsProgressThenTheOverviewCounts() {
		insert("src", "{_id: 1, v: 1}", "{_id: 2, v: 1}", "{_id: 3, v: 1}");
		insert("trg", "{_id: 1, v: 1}", "{_id: 2, v: 2}", "{_id: 4, v: 1}");
		ResultsTab tab = open(true, null);
		Map<String, String> rows = overview(tab);

		ProgressBar bar = find(tab, ProgressBar.class).get(0);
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
		for (int i = 0; i < 20000; i++)
			docs.add(new BasicDBObject("_id", i).append("v", i).append("text", "some text to compare " + i));
		client.getDB("t").getCollection("src").insert(docs);
		client.getDB("t").getCollection("trg").insert(docs);
		ResultsTab tab = open(true, null);
		ProgressBar bar = find(tab, ProgressBar.class).get(0);
		assertTrue(TestSupport.waitFor(() -> bar.getSelection() > 0, 30000));
		Button cancel = find(tab, Button.class).stream().filter(b -> b.getText().equals("Cancel")).findFirst().get();
		cancel.notifyListeners(SWT.Selection, null);
		Map<String, String> rows = overview(tab);

		assertTrue(rows.containsKey("Comparison cancelled at"));
		assertTrue(Integer.parseInt(rows.get("# Identical documents")) < 20000);
	}

	@Test
	public void multipleMatchesPageListsTheSets() {
		insert("src", "{_id: 1, name: 'a'}", "{_id: 2, name: 'm'}", "{_id: 3, name: 'm'}");
		insert("trg", "{_id: 11, name: 'a'}", "{_id: 12, name: 'm'}");
		ResultsTab tab = open(false, fields("name"));
		Map<String, String> rows = overview(tab);
		assertEquals("1", rows.get("# Identical documents"));
		assertEquals("1", rows.get("# Target documents with multiple source matches"));

		Table sets = table(tab, "# Source Documents");
		assertEquals(1, sets.getItemCount());
		assertEquals("2", sets.getItem(0).getText(0));
		assertEquals("1", sets.getItem(0).getText(1));
		assertEquals("m", sets.getItem(0).getText(2));
	}
}
