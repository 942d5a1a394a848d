/*
 * Shows a legend dialog that explains the colours and text styles used when comparing documents.
 * Each row is a label coloured like one kind of difference. Three rows take their background from
 * the shared static colours in SyncType, and two take a system foreground colour. The base class
 * builds the shell, then createDialogArea fills a one-column grid and sets the shell title.
 * createButtonsForButtonBar adds a single Close button.
 */
package t3.datacomp.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.document.SyncType;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class DiffLegendDialog extends SmartSizeDialogBase {

	/**
	 * Create the dialog.
	 *
	 * @param parentShell
	 */
	public DiffLegendDialog(final Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Create contents of the button bar.
	 *
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(final Composite parent) {

		// The only button carries OK_ID, so closing goes through the standard OK path, and being
		// the default button it also answers Enter.
		createButton(parent, IDialogConstants.OK_ID, "Close", true);
	}

	/**
	 * Create contents of the dialog area.
	 *
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(final Composite parent) {

		final Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).create());
		// A width hint of 400 keeps the longest label text from being squeezed, while SWT.DEFAULT
		// lets the height follow the six rows.
		container.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).hint(400, SWT.DEFAULT).create());

		final Label lblDiffDocs = new Label(container, SWT.NULL);
		lblDiffDocs.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		lblDiffDocs.setText("Differing document/field pair");
		// The three difference kinds are shown by background colour, taken from the same SyncType
		// fields as the comparison view.
		lblDiffDocs.setBackground(SyncType.differingColour);

		final Label lblNoTargetMatch = new Label(container, SWT.NULL);
		lblNoTargetMatch.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		lblNoTargetMatch.setText("Document/field with no target match");
		lblNoTargetMatch.setBackground(SyncType.sourceOnlyColour);

		final Label lblNoSourceMatch = new Label(container, SWT.NULL);
		lblNoSourceMatch.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		lblNoSourceMatch.setText("Document/field with no source match");
		lblNoSourceMatch.setBackground(SyncType.targetOnlyColour);

		final Label lblMatchField = new Label(container, SWT.NULL);
		lblMatchField.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		lblMatchField.setText("Match fields");
		// Match and excluded fields are shown by text colour instead. Display.getCurrent() is
		// non-null here because dialog areas are built on the UI thread.
		lblMatchField.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));

		final Label lblExcludedField = new Label(container, SWT.NULL);
		lblExcludedField.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		lblExcludedField.setText("Fields excluded from the analysis");
		lblExcludedField.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));

		final Label lblSameField = new Label(container, SWT.NULL);
		lblSameField.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		// No colour is set, so unchanged entries are shown with the default label colours.
		lblSameField.setText("No difference between source and target");

		container.getShell().setText("Synchronize Documents");
		// Packing sizes the container from its children and the width hint before the base class
		// sizes the shell.
		container.pack();

		return container;
	}

	@Override
	protected void finalize() throws Throwable {

		super.finalize();
	}
}
