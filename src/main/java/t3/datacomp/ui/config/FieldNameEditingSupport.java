/*
 * Edits a MatchField's field name in a table cell through an editable drop-down of the schema's
 * field paths, sorted alphabetically. setSchemaDocument fills the list and getCellEditor builds a
 * fresh combo from it. getValue maps the current name to a list index, appending the name when the
 * schema lacks it. setValue writes the combo's text back into the MatchField and refreshes its
 * row.
 */
package t3.datacomp.ui.config;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;

import t3.datacomp.data.MatchField;
import t3.utils.document.Document;
import t3.utils.document.Field;

public class FieldNameEditingSupport extends EditingSupport 
{
	private final TableViewer viewer;

	private ComboBoxCellEditor editor;
	
	/**
	 * Sorted path names of the schema's fields, plus at most one appended extra name at index
	 * numSchemaFields.
	 */
	private String[] schemaFields = new String[0];
	private int numSchemaFields = 0;


	public FieldNameEditingSupport(TableViewer viewer) 
	{
	    super(viewer);
	    this.viewer = viewer;
	}

	public void setSchemaDocument(Document schemaDoc)
	{
		// A null document leaves the previous list in place.
		if (schemaDoc == null)
			return;
		
		List<Field> allFields = schemaDoc.getEmbeddedFields(false);
		numSchemaFields = allFields.size();
		schemaFields = new String[numSchemaFields];
		
		for (int i = 0; i < numSchemaFields; ++i)
		{
			Field f = allFields.get(i);
			schemaFields[i] = f.getPathName();
		}	    
		Arrays.sort(schemaFields);
	}
	
	@Override
	protected CellEditor getCellEditor(Object element) 
	{
		// The combo is not read-only, so a user can type a name absent from the schema; getValue
		// and setValue work through the kept editor field.
		editor = new ComboBoxCellEditor(viewer.getTable(), schemaFields, SWT.DROP_DOWN);		
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) 
	{
		return element instanceof MatchField; 
	}

	@Override
	protected void setValue(Object element, Object value) 
	{
		if (element instanceof MatchField == false)
			return;
				
		try
		{
			// Reads the typed or selected text instead of value, since a typed name has no index
			// in the list.
			String input = ((CCombo)editor.getControl()).getText();
			((MatchField)element).fieldName = input;			
			viewer.update(element, null);					
		}		
		catch (Exception e)
		{}
	}

	@Override
	protected Object getValue(Object element) 
	{
		String field = "";
		if (element instanceof MatchField)
		{
			field = ((MatchField)element).fieldName;
			if (field == null)
				return -1;
			
			for (int i = 0; i < schemaFields.length; ++i)
			{
				if (schemaFields[i].equals(field))
					return i;
			}
			
			if (!Strings.isNullOrEmpty(field))
			{
				try
				{
					// Needs the editor from getCellEditor; if it is null the exception is
					// swallowed and -1 is returned.
					CCombo combo = (CCombo) editor.getControl();
					
					//allow for adding field names not contained in schema (for handling user imports, etc):
					schemaFields = Arrays.copyOf(schemaFields, numSchemaFields+1);
					// The raw name is stored, as setValue takes the combo's text back as the name.
					schemaFields[numSchemaFields] = field;
					combo.setItems(schemaFields);
					
					return numSchemaFields;
				}		
				catch (Exception e)
				{}
			}						
		}
		
		return -1;
	}
}
