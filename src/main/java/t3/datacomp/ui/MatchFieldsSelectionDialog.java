package t3.datacomp.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.gui.dialogs.FieldChooserTwoColsDialog;
import t3.utils.mongodb.schemascanner.SchemaScannerMongoDB;
import t3.utils.schemascanner.SchemaScanner;

public class MatchFieldsSelectionDialog extends FieldChooserTwoColsDialog implements SchemaScanner.Callback {

	/**
	 * Scans sample documents of the collection to build the field tree offered for choosing.
	 */
	private SchemaScanner schemaScanner = new SchemaScannerMongoDB();

	/**
	 * The display the dialog is made on: the scan may end before the dialog has a shell, or after it
	 * lost it.
	 */
	private final Display display = Display.getCurrent();

	public MatchFieldsSelectionDialog(final Shell parentShell, final Connection connection, final String database, final String collection) {

		super(parentShell, null);

		schemaScanner.readAndScanDocuments(
			connection,
			database,
			collection,
			3,
			this);
	}

	@Override
	public void schemaScanDone(final Document schemaDocument, final boolean errorOccurred) {

		// The scan callback may run off the UI thread, so the tree is updated on the display
		// thread; setSchemaDoc keeps the schema for a dialog not yet open.
		display.asyncExec(() -> {
			// On error the field list is left as it was.
			if ( ! errorOccurred) {
				setSchemaDoc(schemaDocument);
			}
		});
	}
}
