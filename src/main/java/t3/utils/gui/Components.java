/*
 * Builds small SWT pieces: a grid layout without margins, and an information icon with a hover
 * popup. The icon's MouseEnter listener creates a popup shell, and its MouseExit and Dispose
 * listeners close it. The three listeners share that shell through a one-element array.
 */
package t3.utils.gui;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.SwtUtils;

/**
 * Small widget building blocks shared by the screens.
 */
public final class Components {

	private Components() {
	}

	/**
	 * A grid layout without margins, with the default spacing.
	 */
	public static GridLayout zeroMarginGridLayout(int numColumns) {
		return GridLayoutFactory.fillDefaults().numColumns(numColumns).create();
	}

	/**
	 * An information icon; while the mouse is over it, a popup of at most width x height (96 DPI
	 * pixels) shows the wrapped text.
	 */
	public static Label createInfoIcon(Composite parent, String text, int width, int height) {
		Label icon = new Label(parent, SWT.NONE);
		icon.setImage(ImageSource.getImage("/org/eclipse/jface/dialogs/images/message_info.png"));
		icon.setLayoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).create());
		// A one-element array lets the lambdas replace the popup, because captured locals must be
		// effectively final.
		Shell[] popup = new Shell[1];
		icon.addListener(SWT.MouseEnter, e -> {
			// If a popup is still open, it is kept instead of opening a second one.
			if (!SwtUtils.isNullOrDisposed(popup[0])) {
				return;
			}
			popup[0] = new Shell(icon.getShell(), SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
			FillLayout layout = new FillLayout();
			layout.marginWidth = layout.marginHeight = SwtUtils.logical2PhysicalX(5);
			popup[0].setLayout(layout);
			popup[0].setBackground(icon.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
			Label label = new Label(popup[0], SWT.WRAP);
			label.setForeground(icon.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
			label.setBackground(popup[0].getBackground());
			label.setText(text);
			// The width is fixed at the requested width so the WRAP label breaks its lines. The
			// height is what the wrapped text needs.
			Point size = popup[0].computeSize(SwtUtils.logical2PhysicalX(width), SWT.DEFAULT);
			// The height is capped at the requested height. For example, text that needs 200
			// pixels, with a height of 120, gets 120 after DPI scaling.
			popup[0].setSize(size.x, Math.min(size.y, SwtUtils.logical2PhysicalY(height)));
			Rectangle bounds = icon.getBounds();
			// Icon bounds are in parent coordinates, so they are converted through the parent to
			// put the popup at the icon's bottom-right corner.
			popup[0].setLocation(icon.getParent().toDisplay(bounds.x + bounds.width, bounds.y + bounds.height));
			popup[0].setVisible(true);
		});
		icon.addListener(SWT.MouseExit, e -> closePopup(popup[0]));
		// The popup belongs to the icon's shell, not to the icon, so disposing the icon has to
		// close it explicitly.
		icon.addListener(SWT.Dispose, e -> closePopup(popup[0]));
		return icon;
	}

	private static void closePopup(Shell popup) {
		if (!SwtUtils.isNullOrDisposed(popup)) {
			popup.dispose();
		}
	}
}
