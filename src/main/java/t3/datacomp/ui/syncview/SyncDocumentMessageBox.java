/*
 * Confirmation box for copying one document, with a checkbox below the message that chooses
 * whether the destination keeps its original _id. The checkbox starts from the shared
 * DefaultSyncViewContainer default, and buttonPressed records it only for the OK_ID button.
 */
package t3.datacomp.ui.syncview;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.syncview.SyncLocation;

public class SyncDocumentMessageBox extends MessageDialog {
	private Button btnRetainDocId;
	/**
	 * Default captured at construction; a close through any other button keeps this value, which
	 * isRetainDocId then reports.
	 */
	private boolean isRetainDocId =
			DefaultSyncViewContainer.defaultRetainDocId;
	
	private final SyncLocation destination;

	public SyncDocumentMessageBox(Shell parentShell, String dialogTitle,
			Image dialogTitleImage, String dialogMessage,
			int dialogImageType, String[] dialogButtonLabels,
			int defaultIndex, SyncLocation destination) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, MessageDialog.NONE, dialogButtonLabels,
				defaultIndex);
		
		this.destination = destination;
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// MessageDialog closes through buttonPressed, never okPressed. The first button (OK_ID) is
		// the copy: read before the close disposes the widget; the choice also becomes the shared
		// default.
		if (buttonId == IDialogConstants.OK_ID) {
			isRetainDocId = btnRetainDocId.getSelection();
			DefaultSyncViewContainer.defaultRetainDocId = isRetainDocId;
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * MessageDialog calls this to place extra controls beneath the message text.
	 */
	@Override
	protected Control createCustomArea(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		container.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).create());
		
		btnRetainDocId = new Button(container, SWT.CHECK);
		// A destination of TARGET names the target _id, and any other value names the source _id.
		btnRetainDocId.setText("Retain original " + (destination == SyncLocation.TARGET ? "target" : "source") + " document _id");
		btnRetainDocId.setLayoutData(DpiGridDataFactory.fillDefaults().indent(0, 15).create());
		btnRetainDocId.setSelection(DefaultSyncViewContainer.defaultRetainDocId);

		return container;
	}
	
	public boolean isRetainDocId() {
		return isRetainDocId;
	}
	
}
