/*
 * Shows each multi-match set as a table row, with its number of source and target documents and
 * one column per configured match field, and opens a MultiMatchDiffDialog for the chosen row. The
 * constructor builds the table, then the Show Documents button beside it in a two-column grid.
 * Rows arrive later through setMultiMatches. Header clicks share one sort state: currSortCol
 * together with the table's sort column and direction, so clicking a new column takes the sort
 * over from the previous one. The button, Enter and a double-click all go through
 * showMultiMatchDiffView, and the button starts disabled until a row is selected.
 */
package t3.datacomp.ui.syncview;

import java.util.Collection;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.datacomp.data.MatchField;
import t3.datacomp.data.MultiMatchSet;
import t3.datacomp.ui.ResultsTab;
import t3.utils.ArrayHelpers;
import t3.utils.docsview.T3TableViewer;
import t3.utils.json.JSONEscapers;
import t3.utils.mongodb.MongoConverter;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class MultiMatchPage extends Composite {
	private final ResultsTab resultsTab;
	private Table table;
	private TableViewer tableViewer;
	private final Button btnShowDocs;
	/**
	 * Column whose comparator is installed on the viewer, or null while rows are unsorted; a
	 * second click on this same column advances the direction instead of installing a new
	 * comparator.
	 */
	private TableColumn currSortCol = null;
	
	private MongoConverter mongoConverter = new MongoConverter();

	/**
	 * Create the composite.
	 * @param parent
	 * @param resultsTab
	 */
	public MultiMatchPage(Composite parent, ResultsTab resultsTab) {
		super(parent, SWT.NONE);
		this.resultsTab = resultsTab;
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).create());
		
		createTable();
		
		// Created after createTable, yet the table's selection listener can still enable it,
		// because that listener reads the field only when an event fires.
		btnShowDocs = new Button(this, SWT.PUSH);
		btnShowDocs.setText("Show Documents");
		btnShowDocs.setEnabled(false);
		btnShowDocs.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.CENTER, SWT.TOP).create());
		btnShowDocs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showMultiMatchDiffView();
			}
		});
	}
	
	/**
	 * Click cycle for the active column: DOWN becomes UP, UP becomes NONE, NONE becomes DOWN, and
	 * any other value falls back to NONE. With the handlers, three clicks on one column give
	 * ascending, descending, then unsorted.
	 */
	private static int toggleSortDirection(int direction) {
		if (direction == SWT.DOWN)
			return SWT.UP;
		else if (direction == SWT.UP)
			return SWT.NONE;
		else if (direction == SWT.NONE)
			return SWT.DOWN;
		else return SWT.NONE;
	}
	
	private void createTable() {
		Composite containerTable = new Composite(this, SWT.NONE);
		containerTable.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		
		table = new Table(containerTable, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		TableColumn colNumSrcDocs = new TableColumn(table, SWT.NONE);
		colNumSrcDocs.setText("# Source Documents");
		colNumSrcDocs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// First click on this column: it takes over the shared sort state, starting at
				// SWT.DOWN, which the comparator treats as ascending.
				if (currSortCol != colNumSrcDocs) {
					currSortCol = colNumSrcDocs;
					table.setSortDirection(SWT.DOWN);
					table.setSortColumn(colNumSrcDocs);
					tableViewer.setComparator(new ViewerComparator() {
						@Override
						public int compare(Viewer viewer, Object e1, Object e2) {
							MultiMatchSet mms1 = (MultiMatchSet)e1;
							MultiMatchSet mms2 = (MultiMatchSet)e2;
							int res = Integer.compare(mms1.getSourceRawIds().size(), mms2.getSourceRawIds().size());
							// The direction is read at compare time, so later clicks only change
							// the table's direction and refresh. For example, sizes 3 and 5
							// compare as -1, putting 3 first; under UP the result is negated,
							// putting 5 first.
							return (table.getSortDirection() == SWT.UP) ? -res : res;
						}
					});
				} else {
					// Same column clicked again: advance the direction, and on NONE also drop the
					// sort column and comparator so rows fall back to input order.
					table.setSortDirection(toggleSortDirection(table.getSortDirection()));
					if (table.getSortDirection() == SWT.NONE) {
						table.setSortColumn(null);
						tableViewer.setComparator(null);
						currSortCol = null;
					}
				}
				tableViewer.refresh();
			}
		});
				
		TableColumn colNumTrgDocs = new TableColumn(table, SWT.NONE);
		colNumTrgDocs.setText("# Target Documents");
		colNumTrgDocs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currSortCol != colNumTrgDocs) {
					currSortCol = colNumTrgDocs;
					table.setSortDirection(SWT.DOWN);
					table.setSortColumn(colNumTrgDocs);
					tableViewer.setComparator(new ViewerComparator() {
						@Override
						public int compare(Viewer viewer, Object e1, Object e2) {
							MultiMatchSet mms1 = (MultiMatchSet)e1;
							MultiMatchSet mms2 = (MultiMatchSet)e2;
							int res = Integer.compare(mms1.getTargetRawIds().size(), mms2.getTargetRawIds().size());
							return (table.getSortDirection() == SWT.UP) ? -res : res;
						}
					});
				} else {
					table.setSortDirection(toggleSortDirection(table.getSortDirection()));
					if (table.getSortDirection() == SWT.NONE) {
						table.setSortColumn(null);
						tableViewer.setComparator(null);
						currSortCol = null;
					}
				}
				tableViewer.refresh();
			}
		});
		
		// One column per configured match field, in list order. The label loop below fetches the
		// field by the same index, so column i and its label provider both describe
		// getMatchFields().get(i).
		TableColumn[] colMatchField = new TableColumn[resultsTab.getComparisonConfigData().getMatchFields().size()];
		for (int i = 0; i < colMatchField.length; i++) {
			MatchField matchField = resultsTab.getComparisonConfigData().getMatchFields().get(i);
			colMatchField[i] = new TableColumn(table, SWT.NONE);
			TableColumn col = colMatchField[i];
			col.setText(JSONEscapers.STRING_ESCAPER_DISPLAY.escape(matchField.fieldName));
			col.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (currSortCol != col) {
						currSortCol = col;
						table.setSortDirection(SWT.DOWN);
						table.setSortColumn(col);
						tableViewer.setComparator(new ViewerComparator() {
							@Override
							public int compare(Viewer viewer, Object e1, Object e2) {
								MultiMatchSet mms1 = (MultiMatchSet)e1;
								MultiMatchSet mms2 = (MultiMatchSet)e2;
								// Rows are ordered by their escaped display text rather than the
								// raw value, so the comparison is lexicographic: "10" sorts before
								// "9" ascending.
								String v1 = JSONEscapers.STRING_ESCAPER_DISPLAY.escape(mongoConverter.convertValueToString(mms1.getMatchValue(matchField.fieldName)));
								String v2 = JSONEscapers.STRING_ESCAPER_DISPLAY.escape(mongoConverter.convertValueToString(mms2.getMatchValue(matchField.fieldName)));
								
								// Null display text compares as the empty string, so such rows
								// come first ascending and last descending.
								if (v1 == null) v1 = "";
								if (v2 == null) v2 = "";
								
								int res = v1.compareTo(v2);
								return (table.getSortDirection() == SWT.UP) ? -res : res;
							}
						});
					} else {
						table.setSortDirection(toggleSortDirection(table.getSortDirection()));
						if (table.getSortDirection() == SWT.NONE) {
							table.setSortColumn(null);
							tableViewer.setComparator(null);
							currSortCol = null;
						}
					}
					tableViewer.refresh();
				}
			});
		}
		
		// TableColumnLayout sizes columns only as the layout of the table's own parent, hence
		// containerTable. Weight 1 on every column splits the width evenly; two match fields give
		// four columns at a quarter each.
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		tableColumnLayout.setColumnData(colNumSrcDocs, new ColumnWeightData(1));
		tableColumnLayout.setColumnData(colNumTrgDocs, new ColumnWeightData(1));
		for (TableColumn col : colMatchField) {
			tableColumnLayout.setColumnData(col, new ColumnWeightData(1));
		}
		containerTable.setLayout(tableColumnLayout);
		
		// The header listeners above reach this viewer through the field only when clicked, so
		// assigning it after they are added is enough.
		tableViewer = new T3TableViewer(table);
		
		TableViewerColumn tvColNumSrcDocs = new TableViewerColumn(tableViewer, colNumSrcDocs);
		TableViewerColumn tvColNumTrgDocs = new TableViewerColumn(tableViewer, colNumTrgDocs);
		
		tvColNumSrcDocs.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof MultiMatchSet) {
					return "" + ((MultiMatchSet)element).getSourceRawIds().size();
				} else return "";
			}
		});
		
		tvColNumTrgDocs.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof MultiMatchSet) {
					return "" + ((MultiMatchSet)element).getTargetRawIds().size();
				} else return "";
			}
		});
		
		for (int i = 0; i < colMatchField.length; i++) {
			MatchField matchField = resultsTab.getComparisonConfigData().getMatchFields().get(i);
			TableViewerColumn tvCol = new TableViewerColumn(tableViewer, colMatchField[i]);
			tvCol.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					if (element instanceof MultiMatchSet) {
						MultiMatchSet multiMatchSet = (MultiMatchSet)element;
						return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(mongoConverter.convertValueToString(multiMatchSet.getMatchValue(matchField.fieldName)));
					} else return "";
				}
			});
		}
		
		// ArrayContentProvider accepts the Collection given to setMultiMatches, and each element
		// becomes one row.
		tableViewer.setContentProvider(new ArrayContentProvider());
		
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem[] sel = table.getSelection();
				// The table has no SWT.MULTI style, so at most one row is ever selected.
				btnShowDocs.setEnabled(sel != null && sel.length > 0);
			}
		});

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					// Cancels the default handling of Enter, so the key only opens the diff
					// dialog.
					e.doit = false;
					showMultiMatchDiffView();
				}
			}
		});
		
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				showMultiMatchDiffView();
			}
		});
	}

	/**
	 * Replaces the rows; an installed comparator and direction stay in force for the new input.
	 */
	public void setMultiMatches(Collection<MultiMatchSet> multiMatches) {
		tableViewer.setInput(multiMatches);
	}
	
	private void showMultiMatchDiffView() {
		TableItem[] sel = table.getSelection();
		// An empty selection, such as a double-click on an empty table, opens nothing.
		if (ArrayHelpers.isEmptyOrZeroLength(sel))
			return;
		
		// The dialog is built for the first selected set, with the connections and comparison
		// config that resultsTab holds at this moment.
		if (sel[0].getData() instanceof MultiMatchSet) {
			MultiMatchSet multiMatchSet = (MultiMatchSet)sel[0].getData();
			MultiMatchDiffDialog dialog = new MultiMatchDiffDialog(getShell());
			dialog.setMultiMatchSet(multiMatchSet);
			dialog.setSourceConnection(resultsTab.getSourceConnection());
			dialog.setTargetConnection(resultsTab.getTargetConnection());
			dialog.setConfigData(resultsTab.getComparisonConfigData());
			dialog.open();
		}
	}
	
	
}
