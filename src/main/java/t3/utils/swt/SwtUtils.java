package t3.utils.swt;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Scaling of logical (96 DPI) pixel values to the display's DPI, and widget checks.
 */
public final class SwtUtils {
	private static final float BASE_DPI = 96f;
	private static Point dpi;

	private SwtUtils() {
	}

	private static Point dpi() {
		// Read once and cached for every later call.
		if (dpi == null) {
			// getCurrent is null off the UI thread; the default display is used then.
			Display display = Display.getCurrent();
			dpi = (display != null ? display : Display.getDefault()).getDPI();
		}
		return dpi;
	}

	/**
	 * E.g. 10 at 120 DPI: 10 * 120 / 96 = 12.5, rounded to 13; at 96 DPI values stay unchanged.
	 */
	private static int scale(int value, int dpiValue) {
		// 0, SWT.DEFAULT and other negative values are no sizes and stay as they are.
		return value > 0 ? Math.round(value * dpiValue / BASE_DPI) : value;
	}

	public static int logical2PhysicalX(int x) {
		return scale(x, dpi().x);
	}

	public static int logical2PhysicalY(int y) {
		return scale(y, dpi().y);
	}

	public static boolean isNullOrDisposed(Widget widget) {
		return widget == null || widget.isDisposed();
	}
}
