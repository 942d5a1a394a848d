/*
 * Wraps a JFace GridLayoutFactory so that spacing and margins are given at 96 DPI and scaled to
 * the display's DPI through SwtUtils, while the column count and equal width pass through as they
 * are. Each setter changes the one wrapped factory and returns this, so a layout is described as
 * one chain ending with create.
 */
package t3.utils.swt;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.layout.GridLayout;

/**
 * JFace GridLayoutFactory taking pixel values at 96 DPI and scaling them to the display's DPI.
 */
public final class DpiGridLayoutFactory {
	private final GridLayoutFactory factory;

	private DpiGridLayoutFactory(GridLayoutFactory factory) {
		this.factory = factory;
	}

	public static DpiGridLayoutFactory fillDefaults() {
		return new DpiGridLayoutFactory(GridLayoutFactory.fillDefaults());
	}

	public static DpiGridLayoutFactory swtDefaults() {
		return new DpiGridLayoutFactory(GridLayoutFactory.swtDefaults());
	}

	/**
	 * A count of columns, not a pixel size, so it is not scaled.
	 */
	public DpiGridLayoutFactory numColumns(int numColumns) {
		factory.numColumns(numColumns);
		return this;
	}

	public DpiGridLayoutFactory equalWidth(boolean equal) {
		factory.equalWidth(equal);
		return this;
	}

	/**
	 * Zero spacing stays zero after scaling, since SwtUtils.scale leaves values of 0 and below
	 * alone.
	 */
	public DpiGridLayoutFactory spacing(int hSpacing, int vSpacing) {
		factory.spacing(SwtUtils.logical2PhysicalX(hSpacing), SwtUtils.logical2PhysicalY(vSpacing));
		return this;
	}

	public DpiGridLayoutFactory margins(int width, int height) {
		factory.margins(SwtUtils.logical2PhysicalX(width), SwtUtils.logical2PhysicalY(height));
		return this;
	}

	/**
	 * Left and right are widths and use the horizontal DPI; top and bottom use the vertical DPI,
	 * which can differ from it.
	 */
	public DpiGridLayoutFactory extendedMargins(int left, int right, int top, int bottom) {
		factory.extendedMargins(SwtUtils.logical2PhysicalX(left), SwtUtils.logical2PhysicalX(right),
				SwtUtils.logical2PhysicalY(top), SwtUtils.logical2PhysicalY(bottom));
		return this;
	}

	public GridLayout create() {
		return factory.create();
	}
}
