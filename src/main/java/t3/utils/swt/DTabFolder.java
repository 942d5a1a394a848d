package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Tab folder whose items close with a close button; a closed item disposes its control.
 */
public class DTabFolder extends CTabFolder {

	public DTabFolder(Composite parent) {
		// SWT.CLOSE gives every item a close button, and closing an item disposes it.
		super(parent, SWT.BORDER | SWT.CLOSE);
	}

	/**
	 * Item of a DTabFolder. Whenever the item goes (close button or dispose), its control is
	 * disposed too, so the control's own dispose listeners release what it holds.
	 */
	public static class DTabItem extends CTabItem {

		public DTabItem(DTabFolder parent, int style) {
			super(parent, style);
			// Runs however the item goes, so its control never outlives it.
			addDisposeListener(e -> {
				Control control = getControl();
				// The control may be unset or already disposed; both are skipped.
				if (!SwtUtils.isNullOrDisposed(control)) {
					control.dispose();
				}
			});
		}

		@Override
		protected void checkSubclass() {
			// CTabItem is subclassed on purpose; SWT refuses subclasses otherwise.
		}
	}
}
