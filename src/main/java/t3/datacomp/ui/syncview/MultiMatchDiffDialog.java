/*
 * Modal dialog that shows, for one set of multiply matched documents, a side-by-side diff of a
 * chosen source and target document. Callers pass the match set, both connections and the
 * comparison config through the setters before opening, because createDialogArea hands them to a
 * MultiMatchDiffViewContainer while building the contents. updateLayout fills the container's
 * match key and value labels and the provenance of both sides from the same data. The button bar
 * holds a Legend link, a stretching spacer and a Close button.
 */
package t3.datacomp.ui.syncview;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.MultiMatchSet;
import t3.datacomp.ui.DiffLegendDialog;
import t3.utils.connman.Connection;
import t3.utils.gui.Components;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;

public class MultiMatchDiffDialog extends SmartSizeDialogBase 
{
	private MultiMatchSet multiMatchSet;
	private MultiMatchDiffViewContainer diffViewContainer;
	private Connection sourceConnection;
	private Connection targetConnection;
	private ComparisonConfigData configData;
	
	/**
	 * Create the dialog.
	 */
	public MultiMatchDiffDialog(Shell parentShell) 
	{
		super(parentShell);
		// Blocks on open, so open returns only after the dialog closes.
		setBlockOnOpen(true);
		setShellStyle(SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		setShellText("Multiple Match - Differences");
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) 
	{		
		Link btnShowLegend = new Link(parent, SWT.PUSH);
		btnShowLegend.setText("<a>Legend</a>");
		btnShowLegend.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).create());
		btnShowLegend.addSelectionListener(new SelectionAdapter() {			
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				new DiffLegendDialog(getShell()).open();								
			}
		});		

		addButtonBarPadding(parent);
		
		// Close uses OK_ID and is the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) 
	{	
		Composite container = new Composite(parent, SWT.NONE);		
		// The 900 by 400 hint sets the starting size of the diff area, which then grows with the
		// dialog.
		container.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).hint(900, 400).create());		
		container.setLayout(Components.zeroMarginGridLayout(1));
		
		diffViewContainer = new MultiMatchDiffViewContainer(container);
		diffViewContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		// The config data must be set before the match set, because setMultiMatchSet loads the
		// first pair of documents, which reads configData.
		diffViewContainer.setSourceConnection(sourceConnection);
		diffViewContainer.setTargetConnection(targetConnection);
		diffViewContainer.setConfigData(configData);
		diffViewContainer.setMultiMatchSet(multiMatchSet);
		
		return container;
	}	

	protected void updateLayout() 
	{		
		// Needs setMultiMatchSet and setConfigData to have been called; the pair's first string
		// goes to the keys label and the second to the values label.
		Pair<String, String> matchValues = multiMatchSet.matchValuesToString();
		diffViewContainer.setMatchKeys(matchValues.getFirst());
		diffViewContainer.setMatchValues(matchValues.getSecond());
		
		diffViewContainer.setDataProvenance(configData.getSourceConfig(), configData.getTargetConfig());		
	}
	
	@Override
	protected void updateContents() 
	{		
		super.updateContents();
	}
	
	@Override
	protected Control createButtonBar(Composite parent) 
	{
		Control composite = super.createButtonBar(parent);
		
		// Filling the width lets the padding label take the spare space and push Close to the
		// right edge.
		composite.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		
		return composite;
	}
	
	protected void addButtonBarPadding(Composite parent) 
	{
		// Link and padding; createButton adds the third column for Close.
		((GridLayout)parent.getLayout()).numColumns = 2;
		((GridLayout)parent.getLayout()).makeColumnsEqualWidth = false;
		
		Label padding = new Label(parent, SWT.NONE);
		padding.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
	}

	public void setMultiMatchSet(MultiMatchSet multiMatchSet) 
	{
		this.multiMatchSet = multiMatchSet;
	}
	
	public void setSourceConnection(Connection sourceConnection)
	{
		this.sourceConnection = sourceConnection;
	}
	
	public void setTargetConnection(Connection targetConnection)
	{
		this.targetConnection = targetConnection;
	}
	
	public void setConfigData(ComparisonConfigData configData)
	{
		this.configData = configData;
	}	
}
