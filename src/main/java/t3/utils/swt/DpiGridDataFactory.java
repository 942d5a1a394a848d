/*
 * Wraps a JFace GridDataFactory so that pixel sizes are given at 96 DPI and scaled to the
 * display's DPI through SwtUtils, while alignment, grab and span are passed on unchanged because
 * they are not sizes. Each setter changes the one wrapped factory and returns this, so calls chain
 * and end with create.
 */
package t3.utils.swt;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.layout.GridData;

/**
 * JFace GridDataFactory taking pixel values at 96 DPI and scaling them to the display's DPI.
 */
public final class DpiGridDataFactory {
	/**
	 * The one builder every setter writes into.
	 */
	private final GridDataFactory factory;

	private DpiGridDataFactory(GridDataFactory factory) {
		this.factory = factory;
	}

	public static DpiGridDataFactory fillDefaults() {
		return new DpiGridDataFactory(GridDataFactory.fillDefaults());
	}

	public static DpiGridDataFactory swtDefaults() {
		return new DpiGridDataFactory(GridDataFactory.swtDefaults());
	}

	public DpiGridDataFactory align(int hAlign, int vAlign) {
		factory.align(hAlign, vAlign);
		return this;
	}

	public DpiGridDataFactory grab(boolean horizontal, boolean vertical) {
		factory.grab(horizontal, vertical);
		return this;
	}

	public DpiGridDataFactory span(int hSpan, int vSpan) {
		factory.span(hSpan, vSpan);
		return this;
	}

	/**
	 * At a 144 DPI display a hint of 200 x 100 becomes 300 x 150; SWT.DEFAULT (-1) and 0 stay as
	 * they are, because SwtUtils.scale only scales positive values, so an unset hint stays unset.
	 */
	public DpiGridDataFactory hint(int xHint, int yHint) {
		factory.hint(SwtUtils.logical2PhysicalX(xHint), SwtUtils.logical2PhysicalY(yHint));
		return this;
	}

	public DpiGridDataFactory indent(int hIndent, int vIndent) {
		factory.indent(SwtUtils.logical2PhysicalX(hIndent), SwtUtils.logical2PhysicalY(vIndent));
		return this;
	}

	public DpiGridDataFactory minSize(int minX, int minY) {
		factory.minSize(SwtUtils.logical2PhysicalX(minX), SwtUtils.logical2PhysicalY(minY));
		return this;
	}

	/**
	 * Builds the GridData from everything set so far.
	 */
	public GridData create() {
		return factory.create();
	}
}
