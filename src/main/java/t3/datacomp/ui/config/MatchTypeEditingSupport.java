/*
 * Edits a MatchField's match type with a read-only drop-down of two entries, converting between
 * the MatchType enum and the combo's selection index.
 */
package t3.datacomp.ui.config;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;

import t3.datacomp.data.MatchField;
import t3.datacomp.data.MatchField.MatchType;

public class MatchTypeEditingSupport extends EditingSupport 
{
	/**
	 * The array order defines the indexes: 0 is ABSOLUTE_PATH and 1 is ANY_OCCURRENCE, and both
	 * getValue and setValue rely on it.
	 */
	private static final String[] MATCH_TYPES = new String[]	{MatchType.ABSOLUTE_PATH.toString(), MatchType.ANY_OCCURRENCE.toString()};
	
	private final TableViewer viewer;

	public MatchTypeEditingSupport(TableViewer viewer) 
	{
	    super(viewer);
	    this.viewer = viewer;
	}

	@Override
	protected CellEditor getCellEditor(Object element) 
	{
		return new ComboBoxCellEditor(viewer.getTable(), MATCH_TYPES, SWT.DROP_DOWN | SWT.READ_ONLY);		
	}

	@Override
	protected boolean canEdit(Object element) 
	{
		return true;
	}

	@Override
	protected Object getValue(Object element) 
	{
		if (element instanceof MatchField == false)
			return 0;
		
		MatchField.MatchType type = ((MatchField)element).matchType;
		// Non-MatchField elements and unknown or null types all show as index 0.
		if (type == MatchType.ABSOLUTE_PATH)
			return 0;
		if (type == MatchType.ANY_OCCURRENCE)
			return 1;
		return 0;
		
	}

	@Override
	protected void setValue(Object element, Object value) 
	{
		if (element instanceof MatchField == false)
			return;
		
		// The index comes from the combo and is turned back into a MatchType through its display
		// string.
		Integer selIndex = ((Integer)value);		
		((MatchField)element).matchType = MatchType.fromString(MATCH_TYPES[selIndex.intValue()]);
		viewer.update(element, null);		
	}

}
