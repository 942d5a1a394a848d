/*
 * Tests ComparisonConfigDialog on a new parent shell, with a config that compares db.c with
 * itself, has no match fields and uses ALL_FIELDS. openDialog opens it without blocking. pressOk
 * clicks OK and catches any modal message by polling with a timer. The config object is what the
 * dialog writes on an accepted OK, so the tests assert on it afterwards. The cases covered are:
 * field names from a schema scan, JSON filter errors, refused settings and then stored ones, and a
 * field name with an escaped quote.
 */
package t3.datacomp.ui.config;

import static org.junit.Assert.*;
import static t3.TestSupport.*;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import t3.TestSupport;
import t3.datacomp.data.CollectionConfigData;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.datacomp.data.MatchField.MatchType;
import t3.datacomp.data.MatchFields;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.mongodb.schemascanner.SchemaScannerMongoDB;

/**
 * Configuring a comparison: field names from the source scan, filter checks, OK storing the settings.
 */
public class ComparisonConfigDialogTest {
	private Shell parent;
	/**
	 * The dialog writes into this object only when OK is accepted.
	 */
	private ComparisonConfigData config;
	private ComparisonConfigDialog dialog;

	@Before
	public void setUp() {
		parent = new Shell(Display.getDefault());
		ConnectionInfo info = new ConnectionInfo("local", "127.0.0.1", 27017);
		config = new ComparisonConfigData(new CollectionConfigData(info, "db", "c", "{}"), new CollectionConfigData(info, "db", "c", "{}"),
				false, new MatchFields(), CompareMode.ALL_FIELDS, new MatchFields(), new MatchFields());
	}

	@After
	public void tearDown() {
		parent.dispose();
	}

	private void openDialog() {
		dialog = new ComparisonConfigDialog(parent, config);
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	private static void click(Button button) {
		// Sets the state first, because firing Selection alone does not tick the button; the
		// handler then sees it ticked, as after a real click.
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Presses OK; returns the title and text of the message it brings up (then closed), or null if the dialog closed. */
	private String pressOk() {
		Display display = parent.getDisplay();
		// A one-element array, so the anonymous timer task can hand its result back.
		String[] message = new String[1];
		Shell dialogShell = dialog.getShell();
		// An anonymous class rather than a lambda, because the task reschedules itself through
		// this. It is started before the click because the message box is modal and the click does
		// not return until it closes. JFace stores the Window as its shell's data, which is how
		// the message box is recognised.
		display.timerExec(20, new Runnable() {
			public void run() {
				for (Shell s : display.getShells())
					if (s.getData() instanceof MessageDialog) {
						// The result is the title, then each label's text after a "|", for example
						// "JSON Validation|...|message".
						message[0] = s.getText();
						for (Label l : find(s, Label.class))
							message[0] += "|" + l.getText();
						((MessageDialog)s.getData()).close();
						return;
					}
				// Polling stops once the dialog itself has closed, which means OK was accepted and
				// there was no message.
				if (!dialogShell.isDisposed())
					display.timerExec(20, this);
			}
		});
		click(button(dialogShell, IDialogConstants.OK_LABEL));
		// Fails if, within 5 s, neither a message was seen nor the dialog closed.
		assertTrue(TestSupport.waitFor(() -> message[0] != null || dialogShell.isDisposed(), 5000));
		return message[0];
	}

	@Test
	public void matchFieldEditorOffersTheFieldNamesOfTheScannedSource() {
		MongoServer server = TestSupport.startServer();
		try (MongoClient client = TestSupport.client(server)) {
			// The nested a.b and the array tags give the field names _id, a, a.b and tags, as the
			// combo must offer.
			client.getDB("db").getCollection("c").insert(new BasicDBObject("_id", 1).append("a", new BasicDBObject("b", 2)).append("tags", Arrays.asList("x")));
			Connection connection = new Connection(new ConnectionInfo("local", "127.0.0.1", TestSupport.port(server)), client);
			openDialog();
			// as ComparisonTab does it: scan in the background, hand the schema over on the UI thread
			Display display = parent.getDisplay();
			boolean[] scanned = new boolean[1];
			new SchemaScannerMongoDB().readAndScanDocuments(connection, "db", "c", 3, true,
					(schemaDocument, errorOccurred) -> display.asyncExec(() -> {
						dialog.setSchemaDoc(schemaDocument);
						scanned[0] = true;
					}));
			assertTrue(TestSupport.waitFor(() -> scanned[0], 5000));
			// Add makes a new match-field row whose name editor is a CCombo, so the test waits for
			// it to appear.
			click(button(dialog.getShell(), "&Add"));
			assertTrue(TestSupport.waitFor(() -> !find(dialog.getShell(), CCombo.class).isEmpty(), 5000));
			assertEquals(Arrays.asList("_id", "a", "a.b", "tags"), Arrays.asList(find(dialog.getShell(), CCombo.class).get(0).getItems()));
			dialog.close();
		} finally {
			server.shutdownNow();
		}
	}

	@Test
	public void badFilterIsRefusedWithLineColumnAndCursorOnTheError() {
		config.getSourceConfig().setFilterQuery("{\n  \"a\": }");
		config.getTargetConfig().setFilterQuery("{\n  \"a\": }");
		openDialog();
		String message = pressOk();
		assertTrue(message, message.startsWith("JSON Validation|") && message.contains("at line 2, col 8"));
		// Both filter editors hold the bad text; only the visible one is checked.
		StyledText editor = find(dialog.getShell(), StyledText.class).stream().filter(Control::isVisible).findFirst().get();
		assertEquals(9, editor.getCaretOffset());
		assertFalse(dialog.getShell().isDisposed());
		dialog.close();
	}

	@Test
	public void emptyMatchFieldsAreRefusedAndOkStoresTheSettings() {
		openDialog();
		// With no match fields and _id matching off, OK is refused with the Match Fields message.
		String message = pressOk();
		assertTrue(message, message.startsWith("Match Fields|"));

		click(button(dialog.getShell(), "&Match on '_id'"));
		// A refused OK writes nothing, so Cancel afterwards leaves the comparison as it was.
		click(button(dialog.getShell(), "C&ompare specified fields only"));
		message = pressOk();
		assertTrue(message, message.startsWith("Comparison Fields|"));
		assertFalse(config.isMatchOnId());
		click(button(dialog.getShell(), "&Compare all fields"));
		find(dialog.getShell(), StyledText.class).forEach(t -> t.setText("{\"n\": {\"$gt\": NumberLong(5)}}"));
		// A null result means the dialog closed, so this filter, written in shell syntax with
		// NumberLong, passed validation.
		assertNull(pressOk());
		assertTrue(config.isMatchOnId());
		assertEquals("{\"n\": {\"$gt\": NumberLong(5)}}", config.getSourceConfig().getFilterQuery());
		assertEquals("{\"n\": {\"$gt\": NumberLong(5)}}", config.getTargetConfig().getFilterQuery());
		assertEquals(CompareMode.ALL_FIELDS, config.getCompareMode());
	}

	/** A name that the table shows escaped (a"b shows as a\"b) is edited and stored as it is. */
	@Test
	public void editingAFieldNameKeepsItUnescaped() throws Exception {
		config.setMatchFields(matchFields(MatchType.N_A, "a\"b"));
		openDialog();
		// Reads the dialog's private viewer by reflection to start a cell edit directly.
		TableViewer viewer = field(dialog, "tvMatchFields");
		viewer.setSelection(new StructuredSelection(viewer.getElementAt(0)));
		viewer.editElement(viewer.getElementAt(0), 0);
		CCombo combo = find(dialog.getShell(), CCombo.class).get(0);
		assertEquals("a\"b", combo.getText());
		// DefaultSelection commits the combo's text as the edited value.
		combo.notifyListeners(SWT.DefaultSelection, new Event());
		assertNull(pressOk());
		assertEquals("a\"b", config.getRawMatchFields().get(0).fieldName);
	}
}
