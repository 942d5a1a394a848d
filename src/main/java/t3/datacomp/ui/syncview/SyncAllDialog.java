/*
 * Asks which groups of documents a bulk synchronisation should handle, given counts of differing
 * documents, documents with no match to copy, and documents with no match to remove. A checkbox
 * appears only for a non-zero count and starts checked. The retain-_id option appears only when
 * some copy option does, and it starts from the shared DefaultSyncViewContainer default. okPressed
 * copies the boxes into plain fields before the dialog closes, so the getters are read after
 * open() returns; after Cancel the three flags stay false.
 */
package t3.datacomp.ui.syncview;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.StringHelpers;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.syncview.SyncLocation;

public class SyncAllDialog extends SmartSizeDialogBase {
	/**
	 * Side the copy runs from: SOURCE labels the run as source to target, and any other value as
	 * target to source.
	 */
	private final SyncLocation syncSource;
	private final int nDiffering;
	private final int nSourceOnly;
	private final int nTargetOnly;
	
	private boolean isSyncDiffering = false;
	private boolean isSyncSourceOnly = false;
	private boolean isRemoveTargetOnly = false;
	
	private Button chkDiffering = null;
	private Button chkSourceOnly = null;
	private Button chkTargetOnly = null;
	private Button chkRetainDocId = null;
	
	/**
	 * Captured at construction, so this is what isRetainDocId reports when the box is not shown or
	 * the dialog is cancelled.
	 */
	private boolean isRetainDocId =
			DefaultSyncViewContainer.defaultRetainDocId;
	

	public SyncAllDialog(Shell parentShell, SyncLocation syncSource, int nDiffering, int nSourceOnly, int nTargetOnly) {
		super(parentShell);
		
		this.syncSource = syncSource;
		this.nDiffering = nDiffering;
		this.nSourceOnly = nSourceOnly;
		this.nTargetOnly = nTargetOnly;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The ampersand makes S the keyboard mnemonic of the default OK button.
		createButton(parent, IDialogConstants.OK_ID, "&Synchronize", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite)super.createDialogArea(parent);
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).spacing(5, 10).create());
		// Width hint 450 keeps the dialog wide enough for the option texts; SWT.DEFAULT leaves height free.
		container.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).hint(450, SWT.DEFAULT).create());
		
		Label lblHeader = new Label(container, SWT.NONE);
		lblHeader.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).create());
		lblHeader.setText("Synchronize from " + (syncSource == SyncLocation.SOURCE ? "source to target:" : "target to source:"));
		
		boolean hasCopy = false;
		
		if (nDiffering > 0) {
			chkDiffering = new Button(container, SWT.CHECK);
			chkDiffering.setSelection(true);
			chkDiffering.setText("Copy " + nDiffering + StringHelpers.pluralise(" differing document", nDiffering));
			hasCopy = true;
		}
		
		if (nSourceOnly > 0) {
			chkSourceOnly = new Button(container, SWT.CHECK);
			chkSourceOnly.setSelection(true);
			chkSourceOnly.setText("Copy " + nSourceOnly + StringHelpers.pluralise(" document", nSourceOnly)
					+ (syncSource == SyncLocation.SOURCE ? " with no target match" : " with no source match"));
			hasCopy = true;
		}
		
		// Removals are not copies, so they leave hasCopy false; a target-only count on its own
		// never brings up the retain-_id option.
		if (nTargetOnly > 0) {
			chkTargetOnly = new Button(container, SWT.CHECK);
			chkTargetOnly.setSelection(true);
			chkTargetOnly.setText("Remove " + nTargetOnly + StringHelpers.pluralise(" document", nTargetOnly)
					+ (syncSource == SyncLocation.SOURCE ? " with no source match" : " with no target match"));
		}
		
		if (hasCopy) {
			chkRetainDocId = new Button(container, SWT.CHECK);
			chkRetainDocId.setText("Retain original " + (syncSource == SyncLocation.SOURCE ? "target" : "source") + " document _id");
			chkRetainDocId.setLayoutData(DpiGridDataFactory.fillDefaults().indent(0, 15).create());
			chkRetainDocId.setSelection(DefaultSyncViewContainer.defaultRetainDocId);
		}

		container.getShell().setText("Synchronize Documents");
		container.pack();

		return container;
	}

	@Override
	protected void okPressed() {
		if (chkDiffering != null)
			isSyncDiffering = chkDiffering.getSelection();
		
		if (chkSourceOnly != null)
			isSyncSourceOnly = chkSourceOnly.getSelection();
		
		if (chkTargetOnly != null)
			isRemoveTargetOnly = chkTargetOnly.getSelection();
		
		// Only a retain box that was shown updates the result and the shared default, so later
		// dialogs start from the last choice made here.
		if (chkRetainDocId != null) {
			isRetainDocId = chkRetainDocId.getSelection();
			DefaultSyncViewContainer.defaultRetainDocId = isRetainDocId;
		}

		super.okPressed();
	}
	
	
	public boolean isSyncDiffering() {
		return isSyncDiffering;
	}

	public boolean isSyncSourceOnly() {
		return isSyncSourceOnly;
	}

	public boolean isRemoveTargetOnly() {
		return isRemoveTargetOnly;
	}
	
	public boolean isRetainDocId() {
		return isRetainDocId;
	}

}
