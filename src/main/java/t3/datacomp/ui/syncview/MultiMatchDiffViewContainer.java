/*
 * Sync view container for one multiple-match set: the user picks one source and one target
 * document by id from two drop-downs and sees those two compared. setMultiMatchSet keeps the first
 * 100 raw ids of each side at most and fills the combos. Each selection change rebuilds a single
 * DIFFERING DocumentRow from the chosen ids and loads it through the inherited setRows and
 * getDocuments. setConfigData supplies the source and target configs those rows use, so it must be
 * called before setMultiMatchSet.
 */
package t3.datacomp.ui.syncview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.MultiMatchSet;
import t3.datacomp.ui.tablemodel.DocumentRow;
import t3.utils.document.SyncType;
import t3.utils.gui.Components;
import t3.utils.json.JSONEscapers;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.syncview.SyncLocation;

public class MultiMatchDiffViewContainer extends DefaultSyncViewContainer 
{		
	private ComparisonConfigData configData;

	private Combo comboSource;
	private Combo comboTarget;
	
	private Label lblMatchKeys;
	/**
	 * Raw ids kept in the same order as the combo items, so a combo index is also an index into
	 * the list.
	 */
	private List<Object> sourceRawIds;
	private List<Object> targetRawIds;

	private Label lblMatchValues;	
	
	public MultiMatchDiffViewContainer(Composite parent) 
	{
		super(parent, false);
	}
	
	protected void createToolBar(Composite container)
	{
		Composite containerMatchKey = new Composite(container, SWT.NONE); 
		// Spans three columns so the match labels sit above the source header, separator and
		// target header created next.
		containerMatchKey.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).span(3, 1).indent(0, 5).create());
		containerMatchKey.setLayout(Components.zeroMarginGridLayout(2));
    		
    	new Label(containerMatchKey, SWT.NONE).setText("Match Key(s):");		    	
		lblMatchKeys = new Label(containerMatchKey, SWT.NONE);
		lblMatchKeys.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

		new Label(containerMatchKey, SWT.NONE).setText("Match Value(s):");
		lblMatchValues = new Label(containerMatchKey, SWT.NONE);
		lblMatchValues.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
    	
    	Composite containerLeftHeader = new Composite(container, SWT.NONE); 
    	containerLeftHeader.setLayoutData(
    			DpiGridDataFactory.fillDefaults().grab(true, false).indent(0, 5).create());
    	containerLeftHeader.setLayout(Components.zeroMarginGridLayout(2));    	
    	
    	Label lblSourceHeader = new Label(containerLeftHeader, SWT.NONE);
		lblSourceHeader.setText("Source Document:");				
    	// Read-only, so only listed ids can be picked, and each pick reloads the compared pair.
    	comboSource = new Combo(containerLeftHeader, SWT.DROP_DOWN | SWT.READ_ONLY);    	
    	comboSource.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        comboSource.addSelectionListener(new SelectionAdapter() {			
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				setComparisonDocs();				
			}
		});    	    	        	    

    	// Middle column between the two headers.
    	Label lblSep = new Label(container, SWT.NONE); 
    	lblSep.setLayoutData(DpiGridDataFactory.fillDefaults().indent(0, 5).create());    	    	
    	
    	Composite containerRightHeader = new Composite(container, SWT.NONE); 
    	containerRightHeader.setLayoutData(
    			DpiGridDataFactory.fillDefaults().grab(true, false).indent(0, 5).create());
    	containerRightHeader.setLayout(Components.zeroMarginGridLayout(2));    	
    	    	
    	Label lblTargetHeader = new Label(containerRightHeader, SWT.NONE);
		lblTargetHeader.setText("Target Document:");		
		lblTargetHeader.setLayoutData(DpiGridDataFactory.fillDefaults().create());
		
		comboTarget = new Combo(containerRightHeader, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboTarget.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		comboTarget.addSelectionListener(new SelectionAdapter() {			
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				setComparisonDocs();				
			}
		});		
	}
	
	protected void createDataProvenanceInfoBar(Composite parent)
	{				
		// Same three-part row as the toolbar: left provenance and a sync button, a separator, then
		// a sync button and right-aligned provenance.
		Composite containerLeft = new Composite(parent, SWT.NONE); 
		containerLeft.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).indent(0, 5).create());		
		containerLeft.setLayout(Components.zeroMarginGridLayout(2));
				
		txtProvenanceSource = new Label(containerLeft, SWT.NONE);
		txtProvenanceSource.setLayoutData(
				DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		
		btnSyncSelectedToTarget = new Button(containerLeft, SWT.PUSH);		
		btnSyncSelectedToTarget.setText("Sync Selected \u27F6");		
		btnSyncSelectedToTarget.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
		btnSyncSelectedToTarget.setToolTipText("Synchronizes selected items to the target collection");
		// Both sync buttons start disabled.
		btnSyncSelectedToTarget.setEnabled(false);
		btnSyncSelectedToTarget.addSelectionListener(new SelectionAdapter() 
		{			
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				syncSelected(SyncLocation.SOURCE);
			}
		});
		
		Label lblSep = new Label(parent, SWT.NONE); 
		lblSep.setLayoutData(DpiGridDataFactory.fillDefaults().indent(0, 5).create());
        	
		Composite containerRight = new Composite(parent, SWT.NONE); 
		containerRight.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).indent(0, 5).create());
		containerRight.setLayout(Components.zeroMarginGridLayout(2));
		
		btnSyncSelectedToSource = new Button(containerRight, SWT.PUSH);		
		btnSyncSelectedToSource.setText("\u27F5 Sync selected");
		btnSyncSelectedToSource.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
		btnSyncSelectedToSource.setToolTipText("Synchronizes selected items to the source collection");
		btnSyncSelectedToSource.setEnabled(false);
		btnSyncSelectedToSource.addSelectionListener(new SelectionAdapter() 
		{			
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				syncSelected(SyncLocation.TARGET);
			}
		});		
		
		txtProvenanceTarget = new Label(containerRight, SWT.NONE);
		txtProvenanceTarget.setLayoutData(
				DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		txtProvenanceTarget.setAlignment(SWT.RIGHT);		
	}
	
	/**
	 * Shows both document containers, expands the first document of each side when one exists,
	 * then redraws linesComposite so it is painted against the new tree state.
	 */
	protected void showSourceAndTargetDocs(int pageStartIndex)
	{
		//show the documents and expand the first source and target doc
		sourceDocsView.showDocuments(sourceDocsContainer);
		targetDocsView.showDocuments(targetDocsContainer);
						
		if (sourceDocsContainer.size() > 0)
		{
			sourceDocsView.getDocsTreeView().getTreeViewer().setExpandedState(sourceDocsContainer.getDocument(0), true);		
		}
		if (targetDocsContainer.size() > 0)
		{		
			targetDocsView.getDocsTreeView().getTreeViewer().setExpandedState(targetDocsContainer.getDocument(0), true);
		}
						
		linesComposite.redraw();
	}
	
	public void setMatchKeys(String matchKey)
	{		
		lblMatchKeys.setText(matchKey);		
	}
	
	public void setMatchValues(String matchValues)
	{		
		lblMatchValues.setText(matchValues);		
	}
	
	public void setMultiMatchSet(MultiMatchSet multiMatchSet) 
	{
		int i = 0;
		sourceRawIds = new ArrayList<Object>();
		// The lists are replaced, not appended to, on each call.
		targetRawIds = new ArrayList<Object>();
		
		for (Object rawId : multiMatchSet.getSourceRawIds())
		{
			// The counter rises before the test, so the 101st id breaks the loop and at most 100
			// are kept; 250 ids, for example, give 100 entries.
			if (++i > 100) 
				break;
			sourceRawIds.add(rawId);
		}
		i = 0;
		for (Object rawId : multiMatchSet.getTargetRawIds())
		{
			if (++i > 100) 
				break;
			targetRawIds.add(rawId);
		}
		// Rebuilds both combos and loads the first pair.
		addDocumentIds();
	}	
	
	public void setConfigData(ComparisonConfigData configData)
	{
		// Stored for setComparisonDocs, which takes the source and target configs from it for each
		// DocumentRow.
		this.configData = configData;		
		setMatchFields(configData.getMatchFields());
		setCompareMode(configData.getCompareMode());
		setCompareFields(configData.getComparisonFields());
		setIgnoredFields(configData.getIgnoredFields());		
	}
		
	void addDocumentIds() 
	{	
		// Clearing first keeps the combo indexes aligned with the raw id lists when a new set is
		// given.
		comboSource.removeAll();
		comboTarget.removeAll();
		
		for (Object rawId : sourceRawIds)
		{
			// Ids are shown as escaped display strings of toString, while the raw objects stay in
			// the lists for loading.
			comboSource.add(JSONEscapers.STRING_ESCAPER_DISPLAY.escape(rawId.toString()));
		}
		for (Object rawId : targetRawIds)
		{
			comboTarget.add(JSONEscapers.STRING_ESCAPER_DISPLAY.escape(rawId.toString()));
		}
		
		// Selecting index 0 preselects the first id on each side; on an empty combo nothing is
		// selected, the index stays -1 and setComparisonDocs builds nothing.
		comboSource.select(0);
		comboTarget.select(0);
		
		setComparisonDocs();
	}
	
	private void setComparisonDocs()
	{
		int srcIndex = comboSource.getSelectionIndex();
		int trgIndex = comboTarget.getSelectionIndex();
		// Both combos need a selection; each index then picks the raw id at the same position in
		// its list.
		if (srcIndex >= 0 && trgIndex >= 0 && srcIndex <= sourceRawIds.size() && trgIndex <= targetRawIds.size())
		{			
			// Typed DIFFERING and tied to the config's source and target configs.
			DocumentRow documentRow = new DocumentRow(
					SyncType.DIFFERING, 
					configData.getSourceConfig(), configData.getTargetConfig(), 
					sourceRawIds.get(srcIndex), 
					targetRawIds.get(trgIndex));
			
			ArrayList<DocumentRow> rows = new ArrayList<>();
			rows.add(documentRow);			
			setRows(rows);
			// Asks the base container to load the documents for the row list, which now holds only
			// this pair.
			getDocuments(0, 1);
		}
	}
}
