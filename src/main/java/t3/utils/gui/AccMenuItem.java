package t3.utils.gui;

import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Menu item that shows its accelerator's key text after its label. The key itself is bound only
 * when the item is made with bindAccelerator true; otherwise the accelerator is shown only and the
 * caller handles the key.
 */
public class AccMenuItem extends MenuItem {
	private final boolean bindAccelerator;
	/**
	 * Starts empty so that a setAccelerator before setText shows just the key text and never
	 * "null".
	 */
	private String text = "";
	private int accelerator;

	public AccMenuItem(Menu parent, int style) {
		// By default the accelerator is only displayed and the key is not bound.
		this(parent, style, false);
	}

	public AccMenuItem(Menu parent, int style, boolean bindAccelerator) {
		super(parent, style);
		this.bindAccelerator = bindAccelerator;
	}

	@Override
	public void setText(String text) {
		this.text = text;
		showText();
	}

	@Override
	public void setAccelerator(int accelerator) {
		this.accelerator = accelerator;
		if (bindAccelerator) {
			super.setAccelerator(accelerator);
		}
		showText();
	}

	/**
	 * An accelerator of 0 means none, so the label is shown alone.
	 */
	private void showText() {
		// SWT shows the part after the tab as the item's accelerator text.
		super.setText(accelerator == 0 ? text : text + '\t' + LegacyActionTools.convertAccelerator(accelerator));
	}

	@Override
	protected void checkSubclass() {
		// MenuItem is subclassed on purpose; SWT refuses subclasses otherwise.
	}
}
