package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * JFace dialog base: once its controls exist it runs the updateLayout and updateContents hooks,
 * then sizes the shell to its content, within the monitor, centred on the parent.
 */
public abstract class SmartSizeDialogBase extends Dialog {
	private String shellText;

	protected SmartSizeDialogBase(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Sets the title of the shell that create/open makes.
	 */
	public void setShellText(String text) {
		shellText = text;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// Without setShellText the shell keeps the title JFace gives it.
		if (shellText != null) {
			shell.setText(shellText);
		}
	}

	@Override
	public void create() {
		// super.create builds the shell and controls, so the hooks below can use them.
		super.create();
		updateLayout();
		updateContents();
		// The hooks may have changed what the controls show, so the size is taken again.
		Point size = getInitialSize();
		Point location = getInitialLocation(size);
		// The bounds are kept on the monitor, moved or shrunk when needed.
		getShell().setBounds(getConstrainedShellBounds(new Rectangle(location.x, location.y, size.x, size.y)));
	}

	/**
	 * Hook run once the controls exist: lays them out.
	 */
	protected void updateLayout() {
		// This lays out all descendants, not only the direct children, and ignores cached sizes.
		getShell().layout(true, true);
	}

	/**
	 * Hook run after updateLayout: subclasses fill their controls with their data here.
	 */
	protected void updateContents() {
		// nothing to fill in the base dialog
	}
}
