package t3.utils.gui;

import java.util.Collection;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;

/**
 * Colour helpers.
 */
public final class ColorSource {

	private ColorSource() {
	}

	/**
	 * The average of the given colours (null entries left out), used to tint a collapsed tree row
	 * with the colours of the rows hidden under it; null when no colour is left.
	 */
	public static Color blendColours(Device device, Collection<Color> colours) {
		int red = 0, green = 0, blue = 0, n = 0;
		for (Color colour : colours) {
			if (colour != null) {
				red += colour.getRed();
				green += colour.getGreen();
				blue += colour.getBlue();
				n++;
			}
		}
		// Integer division truncates. For example, reds 255 and 0 give 127. Every call makes a new
		// Color.
		return n == 0 ? null : new Color(device, red / n, green / n, blue / n);
	}
}
