package t3.datacomp.ui.syncview;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.datacomp.data.MatchFields;
import t3.utils.DBValueConverter;
import t3.utils.docsview.DocsTreeViewTypeLabelProvider;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.SyncType;

/**
 * type display
 *
 */
public class SyncTypeLabelProvider extends DocsTreeViewTypeLabelProvider 
{
	/**
	 * Match fields win over every compare mode in getForeground, so their foreground is always the
	 * match colour.
	 */
	protected MatchFields matchFields; // match fields: are shown using different colour - by path names
	protected MatchFields compareFields; // compare fields: checked by path names in SPECIFIC_FIELDS mode
	protected MatchFields ignoredFields;	// ignored fields: are shown using different colour - by path names
	protected CompareMode compareMode;	// compare mode :all fields or specified(ignore non matched fields display)
	
	protected Color colorIgnored = null;
	protected Color colorMatchField;

				
	/**
	 * constructor 
	 *  
	 * @param display	- display controller - needed for colour objects
	 * @param toStringConverter - converter used for display
	 * @param matchFields - fields used to match fields
	 * @param mode - ALL_FIELDS / SPECIFIC_FIELDS / IGNORE_FIELDS - when SPECIFIC_FIELDS(fields that are not specified are ignored) / IGNORE_FIELDS(listed fields are ignored) - ignored fields are displayed using a different colour  
	 * @param compareFields - fields that are compared in SPECIFIC_FIELDS mode
	 * @param ignoredFields - fields that are ignored
	 */
	public SyncTypeLabelProvider(Display display, DBValueConverter toStringConverter, MatchFields matchFields, CompareMode mode, MatchFields compareFields, MatchFields ignoredFields) 
	{
		super(display, toStringConverter);
		
		setMatchFields(matchFields);	
		setCompareFields(compareFields);
		setIgnoredFields(ignoredFields);		
		compareMode = mode;

		// System colours belong to the display and must not be disposed by this provider.
		colorIgnored = display.getSystemColor(SWT.COLOR_DARK_GRAY);
		colorMatchField = display.getSystemColor(SWT.COLOR_BLUE);		
	}
	
	@Override
	public String getText(Object element) 
	{
		// we don't display type info for these type of documents
		if ((element != null) && (element instanceof Field))
		{ 
			// Rows on the empty side of a one-sided pair show no type, so only the side that holds
			// the field shows one.
			if (EnumSet.of(SyncType.SOURCE_ONLY_TARGET_SIDE,SyncType.TARGET_ONLY_SOURCE_SIDE).contains(((Field)element).getSyncType()))
				return "";
		}	
		
		return super.getText(element);
	}
	
	@Override
	public Color getBackground(Object element) 
	{
		Color colour = null;
		
		if (element instanceof Field) 
		{
			// Fields in the ignored set keep the default background even with a sync type; a null
			// sync type also falls back to the default.
			if (!ignoredFields.contains(((Field)element)) && ((Field)element).getSyncType() != null)
				colour = ((Field)element).getSyncType().getSyncColour();
		}
		
		return colour == null ? super.getBackground(element) : colour;
	}
	
	@Override
	public Color getForeground(Object element) 
	{
		// by default, don't change document foreground
		if (element instanceof Document)
			return super.getForeground(element);
		
		if (element instanceof Field)
		{
			Field field = (Field)element;			
			String fieldPathName = field.getPathName();
			
			// Checked before the mode tests, so a match field is shown in the match colour in
			// every mode.
			if (matchFields.contains(fieldPathName))
				return colorMatchField;
			
			// default is to show all field names
			if (compareMode == CompareMode.ALL_FIELDS)
				return super.getForeground(element);
			
			// specified fields are not ignored
			if (compareMode == CompareMode.SPECIFIC_FIELDS) 
			{
				// In SPECIFIC_FIELDS mode a field keeps the normal colour only if it is listed for
				// comparison or used for matching; anything else is greyed.
				if (compareFields.contains(fieldPathName))
					return super.getForeground(element);				
				
				if (matchFields.contains(fieldPathName))
					return super.getForeground(element);
				
				return colorIgnored;
			}

			// unignored fields are shown
			if (compareMode == CompareMode.IGNORE_FIELDS) 
			{
				// In IGNORE_FIELDS mode only listed fields are greyed; all others keep the normal
				// colour.
				return (ignoredFields.contains(fieldPathName)) ? colorIgnored : super.getForeground(element);
			}
		}
		
		return super.getForeground(element);
	}
	
	public void setMatchFields(MatchFields matchFields)
	{
		// Holds a new MatchFields built from the argument rather than the caller's object.
		this.matchFields = new MatchFields(matchFields);
	}

	public void setCompareMode(CompareMode compareMode)
	{
		this.compareMode = compareMode;
	}

	public void setCompareFields(MatchFields compareFields)
	{
		// A null argument is stored as null instead of being wrapped.
		if (compareFields == null)
		{
			this.compareFields = null;
			return;
		}

		this.compareFields = new MatchFields(compareFields);				
	}

	public void setIgnoredFields(MatchFields ignoredFields)
	{
		// A null argument gives an empty set, as the ignored fields are read for every field row.
		if (ignoredFields == null)
		{
			this.ignoredFields = new MatchFields();
			return;
		}

		this.ignoredFields = new MatchFields(ignoredFields);				
	}
	
}
