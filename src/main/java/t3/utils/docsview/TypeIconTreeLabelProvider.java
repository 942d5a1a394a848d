package t3.utils.docsview;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import t3.utils.document.Document;
import t3.utils.document.Field;

/**
 * Label provider that puts a small badge of the field's type before the text: D for a document,
 * {} an object, [] an array, S a string, # a number, B a boolean, T a date or timestamp, id an
 * ObjectId, N null and ? anything else.
 */
public class TypeIconTreeLabelProvider extends ColumnLabelProvider {
	/**
	 * The ground colour that becomes transparent. A badge or text colour equal to it would vanish
	 * too.
	 */
	private static final RGB TRANSPARENT = new RGB(255, 0, 255);
	/** The badges, made once for the display and disposed with it. */
	private static final Map<String, Image> ICONS = new HashMap<>();
	/**
	 * Shared by all instances and made with the first badge, on the display of the provider that
	 * draws it.
	 */
	private static Font iconFont;

	protected final boolean showTypeIcons;
	protected final Display display;

	public TypeIconTreeLabelProvider(boolean showTypeIcons, Display display) {
		this.showTypeIcons = showTypeIcons;
		this.display = display;
	}

	@Override
	public Image getImage(Object element) {
		// Elements that are not Fields, and every element when icons are off, get no image.
		return showTypeIcons && element instanceof Field ? getTypeIcon((Field)element) : null;
	}

	protected Image getTypeIcon(Field field) {
		// A Document is checked first, so it gets D whatever its type.
		if (field instanceof Document)
			return getIcon("D", new RGB(90, 90, 90));
		switch (field.getType()) {
		case OBJECT: return getIcon("{}", new RGB(40, 110, 180));
		case ARRAY: return getIcon("[]", new RGB(120, 70, 170));
		case STRING: return getIcon("S", new RGB(30, 140, 60));
		case DOUBLE: case INT32: case INT64: case DECIMAL128: return getIcon("#", new RGB(200, 110, 0));
		case BOOLEAN: return getIcon("B", new RGB(0, 140, 140));
		case DATE: case TIMESTAMP: return getIcon("T", new RGB(170, 60, 60));
		case OBJECT_ID: return getIcon("id", new RGB(110, 110, 40));
		case NULL: return getIcon("N", new RGB(150, 150, 150));
		default: return getIcon("?", new RGB(100, 100, 100));
		}
	}

	private Image getIcon(String text, RGB rgb) {
		// Badges are cached by their text alone. "#" therefore serves all four number types with
		// one image, and each text must keep a single colour.
		Image icon = ICONS.get(text);
		if (icon != null)
			return icon;
		if (iconFont == null) {
			FontData fontData = display.getSystemFont().getFontData()[0];
			iconFont = new Font(display, fontData.getName(), 7, SWT.BOLD);
			// The cache and font are static but made on this display, so they are disposed with
			// it. Resetting the font to null lets a later display build them again.
			display.disposeExec(() -> {
				ICONS.values().forEach(Image::dispose);
				ICONS.clear();
				iconFont.dispose();
				iconFont = null;
			});
		}
		// Drawn on a magenta ground that then becomes the transparent colour.
		Image canvas = new Image(display, 16, 16);
		GC gc = new GC(canvas);
		Color ground = new Color(display, TRANSPARENT);
		Color badge = new Color(display, rgb);
		gc.setBackground(ground);
		gc.fillRectangle(0, 0, 16, 16);
		gc.setBackground(badge);
		gc.fillRoundRectangle(1, 2, 14, 12, 4, 4);
		gc.setFont(iconFont);
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		Point extent = gc.textExtent(text);
		// Centred: text 10 px wide on the 16 px canvas starts at x = 3.
		gc.drawText(text, (16 - extent.x) / 2, (16 - extent.y) / 2, true);
		gc.dispose();
		ImageData data = canvas.getImageData();
		// Marks the ground's pixel value as transparent in the data; the image made from the data
		// keeps it.
		data.transparentPixel = data.palette.getPixel(TRANSPARENT);
		// The canvas was only needed for its pixel data.
		canvas.dispose();
		icon = new Image(display, data);
		ICONS.put(text, icon);
		return icon;
	}
}
