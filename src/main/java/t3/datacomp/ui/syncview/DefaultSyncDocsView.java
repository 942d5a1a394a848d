/*
 * A document tree view whose key, value and type columns are drawn by sync-aware label providers
 * that know the match, compare and ignored fields and the compare mode. createTreeView plugs the
 * providers into an anonymous DocsTreeView subclass, building each from the fields held here at
 * that moment. The setters keep the fields current and forward each change to whichever providers
 * already exist, so settings given before the providers are built still reach them.
 */
package t3.datacomp.ui.syncview;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.widgets.Composite;

import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.MatchFields;
import t3.utils.DBValueConverter;
import t3.utils.docsview.DocsTableViewComparator;
import t3.utils.docsview.DocsTreeView;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.TypeIconTreeLabelProvider;
import t3.utils.docsview.editors.CellEditorProvider;

public class DefaultSyncDocsView extends DocsView 
{	
	/**
	 * Null until the tree view's factory methods create them, which is why every setter checks for
	 * null.
	 */
	protected SyncKeyLabelProvider syncKeyLabelProvider = null;
	protected SyncValueLabelProvider syncValueLabelProvider = null;
	protected SyncTypeLabelProvider syncTypeLabelProvider = null;
	
	protected MatchFields matchFields = null;
	protected MatchFields compareFields = null;
	protected MatchFields ignoredFields = null;	
	/**
	 * Defaults to comparing all fields until setCompareMode is called.
	 */
	protected ComparisonConfigData.CompareMode compareMode = ComparisonConfigData.CompareMode.ALL_FIELDS;
	
	public DefaultSyncDocsView(Composite parent, DocsView.ActionHandler controller,
			DBValueConverter valueConverter,
			CellEditorProvider cellEditorProvider, DocsTableViewComparator colComparator)
	{
		super(parent, controller, valueConverter, cellEditorProvider, colComparator);				
	}	
	
	protected DocsTreeView createTreeView(Composite viewOwner, boolean allowMultiSelection)
	{
		// Each factory method stores its provider in this view so later setter calls can reach it.
		treeView = new DocsTreeView(viewOwner, controller, valueConverter, cellEditorProvider, allowMultiSelection)
		{
			protected TypeIconTreeLabelProvider createKeyLabelProvider(DBValueConverter toStringConverter, boolean showTypeIcons)		
			{
				syncKeyLabelProvider = new SyncKeyLabelProvider(getDisplay(), matchFields, compareMode, compareFields, ignoredFields); 
									
				return syncKeyLabelProvider;		
			}	
			
			protected ColumnLabelProvider createValueLabelProvider(DBValueConverter toStringConverter)
			{
				syncValueLabelProvider = new SyncValueLabelProvider(getDisplay(), toStringConverter, matchFields, compareMode, compareFields, ignoredFields); 
				 return syncValueLabelProvider;
			}
			
			protected ColumnLabelProvider createTypeLabelProvider(DBValueConverter toStringConverter)		
			{
				syncTypeLabelProvider = new SyncTypeLabelProvider(getDisplay(), toStringConverter, matchFields, compareMode, compareFields, ignoredFields); 
				
				return syncTypeLabelProvider;
			}
		};
		// The view is also kept in the inherited treeView field before it is returned.
		return treeView;	
	
	}
	
	public void setMatchFields(MatchFields matchFields)
	{
		// The field keeps a new MatchFields built from the argument, for providers created later,
		// while existing providers receive the argument itself.
		this.matchFields = new MatchFields(matchFields);		
		if (syncKeyLabelProvider != null)
			syncKeyLabelProvider.setMatchFields(matchFields);
		if (syncValueLabelProvider != null)
			syncValueLabelProvider.setMatchFields(matchFields);
		if (syncTypeLabelProvider != null)
			syncTypeLabelProvider.setMatchFields(matchFields);
	}

	public void setCompareFields(MatchFields compareFields)
	{
		// Same pattern as setMatchFields: stored as a new instance, forwarded to existing
		// providers as given.
		this.compareFields = new MatchFields(compareFields);		
		if (syncKeyLabelProvider != null)
			syncKeyLabelProvider.setCompareFields(compareFields);
		if (syncValueLabelProvider != null)
			syncValueLabelProvider.setCompareFields(compareFields);
		if (syncTypeLabelProvider != null)
			syncTypeLabelProvider.setCompareFields(compareFields);
	}
	
	public void setIgnoredFields(MatchFields ignoredFields)
	{
		this.ignoredFields = new MatchFields(ignoredFields);		
		if (syncKeyLabelProvider != null)
			syncKeyLabelProvider.setIgnoredFields(ignoredFields);
		if (syncValueLabelProvider != null)
			syncValueLabelProvider.setIgnoredFields(ignoredFields);
		if (syncTypeLabelProvider != null)
			syncTypeLabelProvider.setIgnoredFields(ignoredFields);
	}
	
	public void setCompareMode(ComparisonConfigData.CompareMode compareMode)
	{
		this.compareMode = compareMode;
		if (syncKeyLabelProvider != null)
			syncKeyLabelProvider.setCompareMode(compareMode);
		if (syncValueLabelProvider != null)
			syncValueLabelProvider.setCompareMode(compareMode);
		if (syncTypeLabelProvider != null)
			syncTypeLabelProvider.setCompareMode(compareMode);
	}
		
}
