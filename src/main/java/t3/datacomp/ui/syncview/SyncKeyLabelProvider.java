package t3.datacomp.ui.syncview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import t3.datacomp.data.ComparisonConfigData.CompareMode;
import t3.datacomp.data.MatchFields;
import t3.utils.docsview.DocsTreeViewKeyLabelProvider;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.SyncType;
import t3.utils.json.JSONEscapers;

/**
 * display of key fields 
 *
 */
public class SyncKeyLabelProvider extends DocsTreeViewKeyLabelProvider 
{
	/**
	 * Match fields win over every compare mode in getForeground, so their foreground is always the
	 * match colour.
	 */
	protected MatchFields matchFields; // match fields: are shown using different colour - by path names
	protected MatchFields compareFields; // compare fields: checked by path names in SPECIFIC_FIELDS mode
	protected MatchFields ignoredFields;	// ignored fields: are shown using different colour - by path names
	protected CompareMode compareMode;	// compare mode :all fields or specified(ignore non matched fields display)
	
	protected Color colorIgnored;
	protected Color colorMatchField;

				
	/**
	 * constructor 
	 *  - just sufficient initialization for display of document/field name - no display of types or values 
	 *  
	 * @param display - display controller - needed for colour objects
	 * @param matchFields - fields used to match fields
	 * @param mode - ALL_FIELDS / SPECIFIC_FIELDS / IGNORE_FIELDS - when SPECIFIC_FIELDS(fields that are not specified are ignored) / IGNORE_FIELDS(listed fields are ignored) - ignored fields are displayed using a different colour  
	 * @param compareFields - fields that are compared in SPECIFIC_FIELDS mode
	 * @param ignoredFields - fields that are ignored
	 */
	public SyncKeyLabelProvider(Display display, MatchFields matchFields, CompareMode mode, MatchFields compareFields, MatchFields ignoredFields)
	{
		// Only the display and the leading flag are passed, so this column shows names, not types
		// or values.
		super(true, display, null, null, null, null);
		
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
		// A Document is also a Field here, so documents take this branch too.
		if (element instanceof Field) 
		{
			// The two one-sided types are tested before the general set so that a document row
			// says which side is missing, while a plain field row stays blank.
			if (SyncType.SOURCE_ONLY_TARGET_SIDE.equals(((Field)element).getSyncType()))				
				return (element instanceof Document) ? "No target matched" : "";
			
			if (SyncType.TARGET_ONLY_SOURCE_SIDE.equals(((Field)element).getSyncType()))				
				return (element instanceof Document) ? "No source matched" : "";

			// if sync type is not for showing key (or doc/array), then display nothing
			if (SyncType.ONE_SIDE_OTHER_SIDE_ONLY.contains(((Field)element).getSyncType()))				
				return "";
			
			// Field names are escaped for display so that control characters or quotes in a key do
			// not break the row.
			return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(((Field)element).getName());
		}
		
		return super.getText(element);
	}
	
	@Override
	public Image getImage(Object element) 
	{
		// no image on the empty side of one-sided fields
		if (element instanceof Field) 
		{
			// Rows on the empty side of a one-sided pair get no icon, matching their blank text.
			if (SyncType.ONE_SIDE_OTHER_SIDE_ONLY.contains(((Field)element).getSyncType()))
				return null;
		}
		
		return super.getImage(element);		
	}
	
	@Override
	public Color getBackground(Object element) 
	{
		Color colour = null;
		
		if (element instanceof Field) 
		{
			// Fields in the ignored set keep the default background even when they have a sync
			// type; a null sync type also falls back to the default.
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
		
		// Documents have already returned above, so this only colours plain fields.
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
