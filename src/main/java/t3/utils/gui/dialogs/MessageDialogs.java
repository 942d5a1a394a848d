package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialogs with own button labels.
 */
public final class MessageDialogs {

	private MessageDialogs() {
	}

	/**
	 * Opens a modal message dialog of the given MessageDialog kind with two buttons.
	 *
	 * @param firstIsDefault true makes the first button the default one, false the second
	 * @return the index of the pressed button, -1 when the dialog was closed otherwise
	 */
	public static int openDialog(Shell shell, String title, String message, int kind, String button0, String button1,
			boolean firstIsDefault) {
		// The null image lets the kind choose the icon. The default button is the one Enter
		// presses.
		return new MessageDialog(shell, title, null, message, kind, firstIsDefault ? 0 : 1, button0, button1).open();
	}
}
