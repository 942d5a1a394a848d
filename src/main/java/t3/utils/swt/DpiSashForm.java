package t3.utils.swt;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * SashForm whose sash width is scaled to the display's DPI.
 */
public class DpiSashForm extends SashForm {

	public DpiSashForm(Composite parent, int style) {
		super(parent, style);
		// Scales the sash width SashForm set for itself during construction.
		setSashWidth(SwtUtils.logical2PhysicalX(getSashWidth()));
	}
}
