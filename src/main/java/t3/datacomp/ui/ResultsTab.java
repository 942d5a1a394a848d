/*
 * Runs one collection comparison and shows its outcome inside a two-page StackLayout: a working
 * page with the configuration, document counts, progress and a Cancel button, and a results page
 * with Overview, Differences and Multiple Matches tabs. The constructor attaches both connections
 * to the controller's pool and builds the working page before the results page, because
 * createResultsPage configures working-page widgets and starts the comparison on the controller's
 * executor. Comparator callbacks reach the widgets through asyncExec, and fillResultsTabs finally
 * switches the stack to the results page. Disposal detaches the connections and, if the working
 * page is still showing, cancels the running comparison.
 */
package t3.datacomp.ui;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;
import org.pmw.tinylog.Logger;

import t3.datacomp.DataComparator;
import t3.datacomp.DataComparatorListener;
import t3.datacomp.MongoDataComparator;
import t3.datacomp.data.CollectionConfigData;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.ComparisonResultData;
import t3.datacomp.data.MultiMatchSet;
import t3.datacomp.ui.syncview.DefaultSyncViewContainer;
import t3.datacomp.ui.syncview.MultiMatchPage;
import t3.datacomp.ui.tablemodel.KeyValueRow;
import t3.datacomp.ui.treemodel.ResultsItem;
import t3.utils.OperatingSystem;
import t3.utils.connman.Connection;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class ResultsTab extends Composite{
	
	/**
	 * Supplies the connection pool used for attach/detach and the executor service that runs the
	 * comparison off the UI thread.
	 */
	private final CompareSyncController controller;
	
	/**
	 * Its topControl is workingTabFolder while a comparison runs and comparisonTabFolder once
	 * fillResultsTabs has run; the dispose listener reads it to decide whether a cancel is needed.
	 */
	private StackLayout tabStack;
	
	// Widgets on the "working" page 
	private TabFolder workingTabFolder;
	private Label workingLabel;
	private ProgressBar workingProgressBar;
	private Button workingCancelButton;

	// >> Widgets on the "results" page 
	private TabFolder comparisonTabFolder;
	
	// Widgets on the "overview tab"
	private TabItem overviewTabItem;
	private Composite overviewComposite;
	private TableViewer overviewTableViewer;
	private Table overviewTable;
	
	// Widgets on the "sync view tab"
	private TabItem differencesTabItem;
	private DefaultSyncViewContainer syncViewContainer;  

	// Widgets on the "multiple matches tab"
	private TabItem multipleMatchesTabItem;
	private MultiMatchPage multiMatchViewPage;
	
	/**
	 * Stays null until the executor task's compare call returns; it is assigned on that background
	 * thread and then handed to fillResultsTabs.
	 */
	private ResultsItem item = null;
	/**
	 * Holds the result of deepCopy() on the constructor argument; this instance is what gets
	 * compared, shown while working and returned by getComparisonConfigData.
	 */
	private final ComparisonConfigData comparisonConfigData;
	private final String configName;
	private final Connection sourceConnection;
	private final Connection targetConnection;
	
	private Label workingLblSrcCollection;
	private Label workingLblSrcServer;
	private Label workingLblSrcFilterQuery;
	private Label workingLblTrgCollection;
	private Label workingLblTrgServer;
	private Label workingLblTrgFilterQuery;
	private Label workingLblSrcDocCount;
	private Label workingLblTrgDocCount;
	private Label workingLblMatchFields;
	private Label workingLblCompareFields;
	private Label workingLblConfig;
	
	/**
	 * Created in createResultsPage; both the Cancel button and the dispose listener call cancel on
	 * it, so it must exist before either can fire.
	 */
	private DataComparator dataComparator;
	
	public ResultsTab(Composite parent, ComparisonConfigData comparisonConfigData, 
			String configName, 
			Connection sourceConnection, 
			Connection targetConnection, 
			CompareSyncController controller) {
		super(parent, SWT.NONE);
		
		this.controller = controller;
		this.comparisonConfigData = comparisonConfigData.deepCopy();
		
		this.configName = configName;
		this.sourceConnection = sourceConnection;
		this.targetConnection = targetConnection;
		
		// Each attach here is paired with a detach in the dispose override.
		controller.getConnectionPool().attach(sourceConnection);
		controller.getConnectionPool().attach(targetConnection);
		
		tabStack = new StackLayout();
		this.setLayout(tabStack);
		
		// Order matters: createResultsPage sets the progress bar maximum, sets workingLabel and
		// starts the comparison, so the working-page widgets must already exist.
		createWorkingPage();
		createResultsPage();
		
		// Cancels only while the working page is on top, meaning fillResultsTabs has not yet
		// switched pages; a finished comparison is left alone.
		addDisposeListener(ev -> {
			if (tabStack.topControl == workingTabFolder) {
				// we're in the process of comparing and a dispose was requested on us,
				// so the data comparison is cancelled.
				Logger.debug("Cancelling comparison");
				dataComparator.cancel();
			}
		});
	}
	
	/**
	 * Builds a two-column grid of caption/value label pairs that comparisonStarted fills in, then
	 * a centred block with document counts, status text, progress bar and Cancel button. The top
	 * container and the bottom spacer both grab vertical space, which keeps the centred block in
	 * the middle.
	 */
	private void createWorkingPage() {
		workingTabFolder = new TabFolder(this, SWT.TOP | SWT.BORDER);
		TabItem workingTabItem = new TabItem(workingTabFolder, SWT.NONE);
		workingTabItem.setText("Working");
		
		Composite workingComposite = new Composite(workingTabFolder, SWT.NONE);
		workingComposite.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		
		workingComposite.setLayout(DpiGridLayoutFactory.fillDefaults().create());
		
		Composite topContainer = new Composite(workingComposite, SWT.NONE);
		topContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		topContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
				.numColumns(2).equalWidth(false).create());

		Label l = new Label(topContainer, SWT.NONE);
		l.setText("Configuration:");
		workingLblConfig = new Label(topContainer, SWT.NONE);
		workingLblConfig.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		l = new Label(topContainer, SWT.NONE);
		l.setText("Source server:");
		workingLblSrcServer = new Label(topContainer, SWT.NONE);
		workingLblSrcServer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		
		l = new Label(topContainer, SWT.NONE);
		l.setText("Source collection:");
		workingLblSrcCollection = new Label(topContainer, SWT.NONE);
		workingLblSrcCollection.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		
		l = new Label(topContainer, SWT.NONE);
		l.setText("Source filter query:");
		workingLblSrcFilterQuery = new Label(topContainer, SWT.NONE);
		workingLblSrcFilterQuery.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		
		l = new Label(topContainer, SWT.NONE);
		l.setText("Target server:");
		workingLblTrgServer = new Label(topContainer, SWT.NONE);
		workingLblTrgServer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		
		l = new Label(topContainer, SWT.NONE);
		l.setText("Target collection:");
		workingLblTrgCollection = new Label(topContainer, SWT.NONE);
		workingLblTrgCollection.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		
		l = new Label(topContainer, SWT.NONE);
		l.setText("Target filter query:");
		workingLblTrgFilterQuery = new Label(topContainer, SWT.NONE);
		workingLblTrgFilterQuery.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

		l = new Label(topContainer, SWT.NONE);
		l.setText("Match fields:");
		workingLblMatchFields = new Label(topContainer, SWT.NONE);
		workingLblMatchFields.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		
		l = new Label(topContainer, SWT.NONE);
		l.setText("Compare fields:");
		workingLblCompareFields = new Label(topContainer, SWT.NONE);
		workingLblCompareFields.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		
		Composite workingCentre = new Composite(workingComposite, SWT.NONE);
		workingCentre.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		workingCentre.setLayout(DpiGridLayoutFactory.fillDefaults().margins(5,5).create());
		
		workingLblSrcDocCount = new Label(workingCentre, SWT.NONE);
		workingLblSrcDocCount.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).create());
		workingLblSrcDocCount.setAlignment(SWT.CENTER);

		workingLblTrgDocCount = new Label(workingCentre, SWT.NONE);
		workingLblTrgDocCount.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).create());
		workingLblTrgDocCount.setAlignment(SWT.CENTER);

		workingLabel = new Label(workingCentre, SWT.NONE);
		workingLabel.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).create());
		workingLabel.setText("Comparing collections");
		workingLabel.setAlignment(SWT.CENTER);

		workingProgressBar = new ProgressBar(workingCentre, SWT.HORIZONTAL | SWT.SMOOTH);
		workingProgressBar.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		workingProgressBar.setMinimum(0);
		
		workingCancelButton = new Button(workingCentre, SWT.PUSH);
		workingCancelButton.setLayoutData(DpiGridDataFactory.fillDefaults().grab(false, false).align(SWT.CENTER, SWT.CENTER).create());
		workingCancelButton.setText("Cancel");
		// Disabling the button stops repeated cancel requests; the "Cancelling..." text remains
		// until a later comparator callback replaces it.
		workingCancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				workingCancelButton.setEnabled(false);
				workingLabel.setText("Cancelling...");
				dataComparator.cancel();
			}
		});
		
		// Empty filler whose only job is to take the leftover height below the centred block.
		Composite bottomSpacer = new Composite(workingComposite, SWT.NONE);
		bottomSpacer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());		
				
		workingTabItem.setControl(workingComposite);
	}
	
	/**
	 * Builds the three result tabs, then wires the comparator listener, shows the working page and
	 * submits the comparison task.
	 */
	private void createResultsPage() {
		
		comparisonTabFolder = new TabFolder(this, SWT.TOP | SWT.BORDER);
		
		createOverviewPage();
		createDifferencesPage();
		createMultiMatchPage();
		
		if (OperatingSystem.isWindows()) {
			overviewComposite.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			multiMatchViewPage.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			syncViewContainer.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		}
		
		comparisonTabFolder.layout();
		
		// fixed upper bound used as the progress bar resolution
		int maxScreenWidth = 5120;
		// The bar runs from 0 to 5120, and comparisonProgressed scales the completed fraction onto
		// this range.
		workingProgressBar.setMaximum(maxScreenWidth);
		
		dataComparator = new MongoDataComparator(this.getShell());
		
		// Callbacks may arrive on the comparison thread, so every widget update is posted with
		// asyncExec; runnables recheck disposal because the tab can be closed between posting and
		// running.
		dataComparator.addDataComparatorListener(new DataComparatorListener() {
			// Last description received; it becomes the prefix of the progress text and is only
			// read or written inside UI-thread runnables.
			private String currTaskDescription = "";
			private final NumberFormat numberFormat = NumberFormat.getNumberInstance();
			{
				// Instance initializer enabling grouping, so in an English locale 1234567 is shown
				// as "1,234,567".
				numberFormat.setGroupingUsed(true);
			}
			@Override
			public void comparisonStarted() {
				getDisplay().asyncExec(()->{
					if (isDisposed())
						return;
					workingLabel.setText("Comparing collections");
					workingLblConfig.setText(configName);
					workingLblSrcServer.setText(comparisonConfigData.getSourceConfig().getConnectionInfo().toString());
					workingLblSrcCollection.setText(comparisonConfigData.getSourceConfig().getDatabaseName() + "." + 
							comparisonConfigData.getSourceConfig().getCollectionName());
					// Newlines and carriage returns are dropped and tabs become spaces, so a
					// multi-line filter query fits on one label line.
					workingLblSrcFilterQuery.setText(comparisonConfigData.getSourceConfig().getFilterQuery().replace("\n", "").replace("\r", "").replace("\t", " "));
					
					workingLblTrgServer.setText(comparisonConfigData.getTargetConfig().getConnectionInfo().toString());
					workingLblTrgCollection.setText(comparisonConfigData.getTargetConfig().getDatabaseName() + "." + 
							comparisonConfigData.getTargetConfig().getCollectionName());
					workingLblTrgFilterQuery.setText(comparisonConfigData.getTargetConfig().getFilterQuery().replace("\n", "").replace("\r", "").replace("\t", " "));
					
					workingLblMatchFields.setText(comparisonConfigData.getMatchFieldsToString());
					workingLblCompareFields.setText(comparisonConfigData.getComparisonFieldsToString());
				});
			}
			
			@Override
			public void comparisonProgressed(int comparisonNumber, int totalNumberOfComparisons) {
				if (isDisposed())
					return;
				// Division is done in double so the fraction is not truncated to 0; for example,
				// 250 of 1000 gives 0.25 * 5120 = 1280.
				final int selection = (int) ((double) comparisonNumber / totalNumberOfComparisons * maxScreenWidth);
				getDisplay().asyncExec(()->{
					if (isDisposed() || workingLabel.isDisposed())
						return;
					workingProgressBar.setSelection(selection);
					// Produces text such as "Comparing fields  (3 / 10)", with two spaces before
					// the parenthesis.
					workingLabel.setText(currTaskDescription + "  (" + comparisonNumber + " / " + totalNumberOfComparisons + ')');					
				});
			}
			
			@Override
			public void comparisonFinished(ComparisonResultData resultData, boolean cancelled) {
				// Only stamps the result; fillResultsTabs later reads finishedAt and the cancelled
				// flag for the overview's finish and duration rows.
				resultData.setFinishedAt(new DateTime());
				resultData.setCancelled(cancelled);
			}

			@Override
			public void setComparisonDescription(final String description) {
				if (isDisposed())
					return;
				getDisplay().asyncExec(new Runnable() {					
					@Override
					public void run() {
						// Only workingLabel is checked, since it is the single widget this
						// runnable touches.
						if (workingLabel.isDisposed())
							return;
						workingLabel.setText(description);
						currTaskDescription = description;
					}
				});
			}

			@Override
			public void setComparisonDocsCount(int nSourceDocs, int nTargetDocs) {
				if (isDisposed())
					return;
				getDisplay().asyncExec(()-> {
					if (workingLblSrcDocCount.isDisposed())
						return;
					// Both labels are written in the same runnable, so the source and target
					// counts always appear together.
					workingLblSrcDocCount.setText(numberFormat.format(nSourceDocs) + " source documents to analyze");
					workingLblTrgDocCount.setText(numberFormat.format(nTargetDocs) + " target documents to analyze");
				});
			}
		});
		
		// The working page is shown before the task is submitted, so the user sees progress
		// widgets from the start.
		tabStack.topControl = workingTabFolder;
		this.pack();
		
		// start the "data comparison thread"
		controller.getExecutorService().execute(() -> {
			
			// Runs on the executor thread and blocks until the comparison ends or is cancelled;
			// the ResultsItem is built and its row data refreshed here, off the UI thread, before
			// fillResultsTabs posts the UI work.
			ComparisonResultData resultData = dataComparator.compare(comparisonConfigData, sourceConnection.getClient(), targetConnection.getClient());
			item = new ResultsItem(resultData);
			item.refreshDocumentRowData();
			
			fillResultsTabs(item);
		});
		
		// This runs on the UI thread now, before any runnable posted by comparisonStarted, which
		// later replaces the text with "Comparing collections".
		workingLabel.setText("Waiting to run...");
	}
	
	/**
	 * Creates a Property/Value table driven by a TableViewer with ArrayContentProvider;
	 * fillResultsTabs supplies a List of KeyValueRow as input, and each label provider casts its
	 * element to KeyValueRow.
	 */
	private void createOverviewPage() {
		// add overview tab...
		overviewTabItem = new TabItem(comparisonTabFolder, SWT.NONE);
		overviewTabItem.setText("Overview");

		overviewComposite = new Composite(comparisonTabFolder, SWT.NULL);
		overviewTable = new Table(overviewComposite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		overviewTable.setHeaderVisible(true);
		overviewTable.setLinesVisible(true);
		
		TableColumn col1 = new TableColumn(overviewTable, SWT.NONE);
		col1.setText("Property");
		TableColumn col2 = new TableColumn(overviewTable, SWT.NONE);
		col2.setText("Value");
		
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		// Weights 1 and 2 split the composite's width one third for Property and two thirds for
		// Value.
		tableColumnLayout.setColumnData(col1, new ColumnWeightData(1));
		tableColumnLayout.setColumnData(col2, new ColumnWeightData(2));
		overviewComposite.setLayout(tableColumnLayout);
		
		overviewTableViewer = new TableViewer(overviewTable);
		
		TableViewerColumn overviewKeyColumn = new TableViewerColumn(overviewTableViewer,col1);
		overviewKeyColumn.setLabelProvider(new ColumnLabelProvider() {	
			@Override
			public String getText(Object element) {
				return ((KeyValueRow)element).getKey();
			}
		});
		TableViewerColumn overviewValueColumn = new TableViewerColumn(overviewTableViewer, col2);
		overviewValueColumn.setLabelProvider(new ColumnLabelProvider() {	
			@Override
			public String getText(Object element) {
				return ((KeyValueRow)element).getValue();
			}
		});
		
		overviewTableViewer.setContentProvider(ArrayContentProvider.getInstance());
		
		overviewTabItem.setControl(overviewComposite);
	}
	
	/**
	 * The sync view gets both connections up front; getDocuments here runs before any rows are
	 * set, and fillResultsTabs calls it again after setRows.
	 */
	private void createDifferencesPage() {
		// Add differences tab
		differencesTabItem = new TabItem(comparisonTabFolder, SWT.NONE);
		differencesTabItem.setText("Differences");

		syncViewContainer = new DefaultSyncViewContainer(comparisonTabFolder, true);
		syncViewContainer.setSourceConnection(sourceConnection);
		syncViewContainer.setTargetConnection(targetConnection);
		// Requests the first page of documents, starting at index 0 and sized by the application's
		// initial document count.
		syncViewContainer.getDocuments(0, AppProperties.INSTANCE.getInitNumDocsInDocsView());
		
		differencesTabItem.setControl(syncViewContainer);
	}
	
	private void createMultiMatchPage() {		
		// add multiple matches tab
		multipleMatchesTabItem = new TabItem(comparisonTabFolder, SWT.NONE);
		multipleMatchesTabItem.setText("Multiple Matches (n:m)");
		
		// The page receives this tab as a constructor argument; its contents arrive later via
		// setMultiMatches in fillResultsTabs.
		multiMatchViewPage = new MultiMatchPage(comparisonTabFolder, this);
		
		multipleMatchesTabItem.setControl(multiMatchViewPage);
	}
	
	@Override
	public void dispose() {
		Logger.debug("disposing comparison result tab");
		controller.getConnectionPool().detach(sourceConnection);
		controller.getConnectionPool().detach(targetConnection);
		syncViewContainer.dispose();
		super.dispose();
	}
	
	/**
	 * Called from the executor thread. The first disposal check avoids posting to a dead tab, and
	 * the second, inside the runnable, covers a tab closed while the runnable waited in the queue.
	 */
	private void fillResultsTabs(ResultsItem item) 
	{
		if (isDisposed())
			return;
		this.getDisplay().asyncExec(()-> {
		
			if (isDisposed())
				return;
			
			final ComparisonResultData resultsData = item.getData();
			
			// Rows appear in insertion order; each KeyValueRow("", "") is an empty separator line
			// between groups.
			List<KeyValueRow> overviewRows = new ArrayList<>();
			overviewRows.add(new KeyValueRow("Comparison", configName));
			overviewRows.add(new KeyValueRow("Comparison started", resultsData.getStartedAt().toString()));
			// The finish and duration rows are added only when finishedAt is set; the label
			// depends on the cancelled flag, and a run from 10:00:00 to 10:01:30 shows a
			// word-based duration such as "1 minute and 30 seconds".
			if (resultsData.getFinishedAt() != null) {
				overviewRows.add(new KeyValueRow(resultsData.isCancelled() ? "Comparison cancelled at" : "Comparison finished", resultsData.getFinishedAt().toString()));
				overviewRows.add(new KeyValueRow("Duration", new Period(resultsData.getStartedAt(), resultsData.getFinishedAt()).toString(PeriodFormat.wordBased())));
			}
			overviewRows.add(new KeyValueRow("# Source documents analyzed", "" + resultsData.getNumSourceDocsAnalyzed()));
			overviewRows.add(new KeyValueRow("# Target documents analyzed", "" + resultsData.getNumTargetDocsAnalyzed()));
			overviewRows.add(new KeyValueRow("", ""));
			overviewRows.add(new KeyValueRow("# Identical documents", "" + resultsData.getNumIdenticalDocs()));
			overviewRows.add(new KeyValueRow("# Differing documents", "" + item.getDifferingDocuments().size()));
			overviewRows.add(new KeyValueRow("# Documents with no target match", "" + item.getSourceOnlyDocuments().size()));
			// As the row labels show, the pair's first value counts source documents with several
			// target matches and its second counts target documents with several source matches.
			final Pair<Integer, Integer> multiMatchStats = MultiMatchSet.calcMultiMatchStats(resultsData.getMultiMatches());
			overviewRows.add(new KeyValueRow("# Source documents with multiple target matches", "" + multiMatchStats.getFirst()));
			overviewRows.add(new KeyValueRow("# Source documents with missing match fields", "" + resultsData.getSourceDocsWithMissingMatchFields()));
			overviewRows.add(new KeyValueRow("# Documents with no source match", "" + item.getTargetOnlyDocuments().size()));
			overviewRows.add(new KeyValueRow("# Target documents with multiple source matches", "" + multiMatchStats.getSecond()));
			overviewRows.add(new KeyValueRow("# Target documents with missing match fields", "" + resultsData.getTargetDocsMissingMatchFields()));
			overviewRows.add(new KeyValueRow("", ""));
			// This local shadows the field and is read from the result data, so the overview
			// describes the configuration the result carries.
			final ComparisonConfigData comparisonConfigData = resultsData.getComparisonConfig();
			final CollectionConfigData sourceCollectionConfigData = comparisonConfigData.getSourceConfig();
			final CollectionConfigData targetCollectionConfigData = comparisonConfigData.getTargetConfig();
			overviewRows.add(new KeyValueRow("Source connection", sourceCollectionConfigData.getConnectionInfo().getName()));
			overviewRows.add(new KeyValueRow("Source server", sourceCollectionConfigData.getConnectionInfo().toShortString()));
			overviewRows.add(new KeyValueRow("Source collection", resultsData.getComparisonConfig().getSourceConfig().getDatabaseName() + "." + 
					resultsData.getComparisonConfig().getSourceConfig().getCollectionName()));
			overviewRows.add(new KeyValueRow("Source filter query", resultsData.getComparisonConfig().getSourceConfig().getFilterQuery().replace("\n", "").replace("\r", "").replace("\t", " ")));
			overviewRows.add(new KeyValueRow("", ""));
			overviewRows.add(new KeyValueRow("Target connection", targetCollectionConfigData.getConnectionInfo().getName()));
			overviewRows.add(new KeyValueRow("Target server", targetCollectionConfigData.getConnectionInfo().toShortString()));
			overviewRows.add(new KeyValueRow("Target collection", resultsData.getComparisonConfig().getTargetConfig().getDatabaseName() + "." + 
					resultsData.getComparisonConfig().getTargetConfig().getCollectionName()));
			overviewRows.add(new KeyValueRow("Target filter query", resultsData.getComparisonConfig().getTargetConfig().getFilterQuery().replace("\n","").replace("\r","").replace("\t", " ")));
			overviewRows.add(new KeyValueRow("", ""));
			overviewRows.add(new KeyValueRow("Match fields", comparisonConfigData.getMatchFieldsToString()));
			overviewRows.add(new KeyValueRow("Compare fields", comparisonConfigData.getComparisonFieldsToString()));
			
			// Provenance, match fields, compare mode, compare fields and ignored fields are all
			// set before setRows and getDocuments load the document rows.
			syncViewContainer.setDataProvenance(sourceCollectionConfigData, targetCollectionConfigData);		
			syncViewContainer.setMatchFields(comparisonConfigData.getMatchFields());
			syncViewContainer.setCompareMode(comparisonConfigData.getCompareMode());
			syncViewContainer.setCompareFields(comparisonConfigData.getComparisonFields());
			syncViewContainer.setIgnoredFields(comparisonConfigData.getIgnoredFields());
			overviewTableViewer.setInput(overviewRows);
			syncViewContainer.setRows(item.getAllDocumentsOrderedById());
			syncViewContainer.getDocuments(0, AppProperties.INSTANCE.getInitNumDocsInDocsView());
			
			multiMatchViewPage.setMultiMatches(resultsData.getMultiMatches());
			
			// After this switch the dispose listener no longer cancels, since the working page is
			// no longer on top.
			tabStack.topControl = comparisonTabFolder;
			
			// workaround for a layout issue on Linux with nested composite parents:
			// the parent layout is deferred with asyncExec so it runs after the pack/redraw
			if (OperatingSystem.isLinux()) {
				comparisonTabFolder.pack();
				comparisonTabFolder.getParent().redraw();
				comparisonTabFolder.getDisplay().asyncExec(() -> {
					comparisonTabFolder.getParent().layout(true, true);
				});	
			}
			else
			{
				// On other platforms a plain layout of this composite applies the new top control.
				layout();
			}
		});
	}

	/**
	 * Returns the source connection held since construction, which stays attached to the pool
	 * until dispose.
	 */
	public Connection getSourceConnection() {
		return sourceConnection;
	}

	/**
	 * Returns the target connection held since construction, which stays attached to the pool
	 * until dispose.
	 */
	public Connection getTargetConnection() {
		return targetConnection;
	}

	/**
	 * Returns the object produced by deepCopy in the constructor, not the instance the caller
	 * passed in.
	 */
	public ComparisonConfigData getComparisonConfigData() {
		return comparisonConfigData;
	}
}
