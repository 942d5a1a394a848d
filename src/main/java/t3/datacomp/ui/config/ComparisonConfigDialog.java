/*
 * Lets the user edit how two collections are compared: which fields pair a source document with a
 * target document, which fields are compared or ignored, and a JSON filter for each side. The
 * constructor copies the three field lists of the given ComparisonConfigData into working
 * MatchFields lists. createDialogArea builds a source/target header and three tabs (Match On,
 * Compare, Filter, at indices 0, 1 and 2), whose table viewers take those lists as input and whose
 * Add and Remove actions change the lists and then refresh. okPressed runs later through
 * asyncExec: it drops blank rows, checks the filter JSON and the chosen modes, and only when every
 * check passes writes the lists, flags and filter text back to the config data and closes.
 * setSchemaDoc may be called before or after the tabs exist and passes the document on to the
 * field-name cell editors.
 */
package t3.datacomp.ui.config;

import com.google.common.base.Strings;

import java.util.EventObject;
import java.util.Objects;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.MatchField;
import t3.datacomp.data.MatchFields;
import t3.utils.ArrayHelpers;
import t3.utils.OperatingSystem;
import t3.utils.docsview.T3FocusCellOwnerDrawHighlighter;
import t3.utils.docsview.T3TableViewer;
import t3.utils.document.Document;
import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.json.JSONEscapers;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class ComparisonConfigDialog extends SmartSizeDialogBase {
	/**
	 * Keeps a reference to the config data but does not change it here. The field lists are copied
	 * so that row edits made in the dialog land in this dialog's own lists; configData's setters
	 * are called only from okPressed.
	 */
	public 		 ComparisonConfigDialog(Shell parentShell, ComparisonConfigData comparisonConfigData) {
		super(parentShell);
		
		configData = comparisonConfigData;
		
		// Each entry is wrapped in a new MatchField and added to the working list that the
		// matching table viewer later uses as its input.
		for (MatchField field : configData.getRawMatchFields())
			matchFields.add(new MatchField(field));
		for (MatchField field : configData.getComparisonFields())
			comparisonFields.add(new MatchField(field));
		for (MatchField field : configData.getIgnoredFields())
			ignoredFields.add(new MatchField(field));
		
		// With blocking on, the JFace open() call does not return until the dialog is closed, so
		// the caller can read configData right after open().
		setBlockOnOpen(true);
		// APPLICATION_MODAL blocks input to the application's other windows while this dialog is
		// up; RESIZE lets the tables and JSON editors grow with the shell.
		setShellStyle(SWT.RESIZE | SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
		setShellText("Comparison Configuration");
	}

	//----------------------------------------------------------------------------
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The true flag makes OK the shell's default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}
	
	//----------------------------------------------------------------------------
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		
		// The minimum size of 600 by 400 keeps the tables and editors usable when the shell is
		// small; grab lets the container take any extra space.
		container.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).minSize(600, 400).create());
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).create());

		// The header row goes in first, so it stays above the tab folder in the one-column grid.
		createHeaders(container);
		
		tabFolder = new TabFolder(container, SWT.NONE);
		tabFolder.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		
		// The order of these calls sets the tab indices that other code uses directly: Match On is
		// 0, Compare is 1 and Filter is 2. The warning link and okPressed select tabs by these
		// numbers, so reordering here must be matched there.
		createMatchFieldsTab();
		createComparisonFieldsTab();
		createFilterQueryTab();
		
		return container;
	}

	//----------------------------------------------------------------------------
	private void createHeaders(Composite container) {
		Composite containerHeaders = new Composite(container, SWT.NONE);
		containerHeaders.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		// Two columns give each side a fixed caption beside a value label that grabs the rest of
		// the width.
		containerHeaders.setLayout(Components.zeroMarginGridLayout(2));
		
		Label lblSourceHeader = new Label(containerHeaders, SWT.NONE);
		lblSourceHeader.setText("Source:");
		lblSourceHeader.setLayoutData(DpiGridDataFactory.fillDefaults().create());
		
		// Left empty here; updateContents fills it with database, collection and connection name.
		lblSource = new Label(containerHeaders, SWT.NONE);
		lblSource.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		
		Label lblTargetHeader = new Label(containerHeaders, SWT.NONE);
		lblTargetHeader.setText("Target:");
		lblTargetHeader.setLayoutData(DpiGridDataFactory.fillDefaults().create());
		
		lblTarget = new Label(containerHeaders, SWT.NONE);
		lblTarget.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
	}

	//----------------------------------------------------------------------------
	private void createFilterQueryTab() {
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText("Filter");

		Composite tabContainer = new Composite(tabFolder, SWT.NONE);
		// A single column stacks the info line, the checkbox and the editor area from top to
		// bottom.
		tabContainer.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(5, 10).extendedMargins(5, 5, 5, 5).numColumns(1).create());
	
		Composite infoContainer = new Composite(tabContainer, SWT.NONE);
		infoContainer.setLayout(Components.zeroMarginGridLayout(2));
		infoContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		
		Label lblInfo = new Label(infoContainer, SWT.NONE);
		lblInfo.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).create());
		lblInfo.setText("Enter the filter criteria to limit the set of documents to compare:");
		// The info icon carries the long help text, so the label line can stay short.
		Components.createInfoIcon(infoContainer, 
				"Enter the (source and target) JSON filter criteria to limit the set of documents from the source and target collection to compare.\n\n"
			  + "Use the same JSON syntax you would use to specify the criteria inside a db.collection.find(...) call.", 400, 200);		
		
		chkSameFilter = new Button(tabContainer, SWT.CHECK);
		chkSameFilter.setText("&Use the same filter criteria for source and target");
		chkSameFilter.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).create());
		// The box starts checked when both filter queries are equal, including when both are null,
		// because Objects.equals treats two nulls as equal.
		chkSameFilter.setSelection(Objects.equals(configData.getSourceConfig().getFilterQuery(), configData.getTargetConfig().getFilterQuery()));
		
		Composite editorContainer = new Composite(tabContainer, SWT.NONE);
		editorContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		// The StackLayout shows only its topControl child, so the one shared editor and the pair
		// of source/target editors take turns in the same space.
		StackLayout editorStack = new StackLayout();
		editorContainer.setLayout(editorStack);
		
		Composite sameFilterQueryContainer = new Composite(editorContainer, SWT.NONE);
		sameFilterQueryContainer.setLayout(Components.zeroMarginGridLayout(1));
		Label lblSameFilter = new Label(sameFilterQueryContainer, SWT.NONE);
		lblSameFilter.setText("Filter criteria");
		sameJsonFilterQuery = new JsonEditor(sameFilterQueryContainer, SWT.NONE, 13);
		sameJsonFilterQuery.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		
		Composite separateFilterQueriesContainer = new Composite(editorContainer, SWT.NONE);
		separateFilterQueriesContainer.setLayout(Components.zeroMarginGridLayout(2));
		Label lblSourceFilter = new Label(separateFilterQueriesContainer, SWT.NONE);
		lblSourceFilter.setText("Source filter criteria");
		Label lblTargetFilter = new Label(separateFilterQueriesContainer, SWT.NONE);
		lblTargetFilter.setText("Target filter criteria");
		// With two columns, the two caption labels fill the first row and the two editors fill the
		// second, so each editor sits under its caption.
		sourceJsonFilterQuery = new JsonEditor(separateFilterQueriesContainer, SWT.NONE, 13);
		sourceJsonFilterQuery.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		targetJsonFilterQuery = new JsonEditor(separateFilterQueriesContainer, SWT.NONE, 13);
		targetJsonFilterQuery.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		
		chkSameFilter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Switching to one shared filter copies the source text into the shared editor;
				// the target editor keeps its text but is hidden. Switching back copies the shared
				// text into the source editor only, so the target editor shows whatever it held
				// before.
				if (chkSameFilter.getSelection()) {
					sameJsonFilterQuery.getDocument().set(sourceJsonFilterQuery.getDocument().get());
					editorStack.topControl = sameFilterQueryContainer;
				} else {
					sourceJsonFilterQuery.getDocument().set(sameJsonFilterQuery.getDocument().get());
					editorStack.topControl = separateFilterQueriesContainer;
				}
				// Setting topControl alone does not move anything; the container must be laid out
				// again for the stacked child to be swapped on screen.
				editorContainer.layout(true, true);
			}
		});
		// The first child shown must be chosen before the first layout, or the stack would show
		// nothing.
		editorStack.topControl = chkSameFilter.getSelection() ? sameFilterQueryContainer : separateFilterQueriesContainer;
		
		tabItem.setControl(tabContainer);
	}
	
	//----------------------------------------------------------------------------
	private void createMatchFieldsTab() {
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText("Match On");
		
		Composite tabContainer = new Composite(tabFolder, SWT.NONE);
		// Two columns: the match-field table on the left and a narrow column of Add/Remove buttons
		// on the right.
		tabContainer.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(5, 10).extendedMargins(5, 5, 5, 5).numColumns(2).create());
	
		Composite infoContainer = new Composite(tabContainer, SWT.NONE);
		infoContainer.setLayout(Components.zeroMarginGridLayout(2));
		infoContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
		
		Label lblInfo = new Label(infoContainer, SWT.NONE);
		lblInfo.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).create());
		lblInfo.setText("Enter fields that source and target documents need to match on:");
		Components.createInfoIcon(infoContainer, "The specified match fields will be used to determine which document "
			  + "from the source collection should be compared to which document from the target collection.\n\n"
			  + "It is highly recommended to choose fields\n"
	          + "  1) that have only unique values, and\n"
	          + "  2) for which the collections have an index.", 400, 200);
		
		// The two radio buttons choose between matching on '_id' and matching on the listed
		// fields; the table and its buttons are enabled only in the second case.
		radioMatchOnId = new Button(tabContainer, SWT.RADIO);
		radioMatchOnId.setText("&Match on '_id'");
		radioMatchOnId.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).create());
		
		Button radioMatchFields = new Button(tabContainer, SWT.RADIO);
		radioMatchFields.setText("Match on &selected fields");
		radioMatchFields.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).create());
		
		Link linkWarning = new Link(tabContainer, SWT.PUSH);
		linkWarning.setText("When not matching on '_id', consider <a>omitting or ignoring</a> '_id' in the comparison");
		linkWarning.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).indent(15, 0).create());
		// Index 1 is the Compare tab, where '_id' can be left out or ignored.
		linkWarning.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				tabFolder.setSelection(1);
			}
		});
		
		radioMatchOnId.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The other radio and the table are kept in step by hand. This handler also runs
				// when the button loses its selection, and then it flips them the other way.
				radioMatchFields.setSelection(!radioMatchOnId.getSelection());
				tvMatchFields.getTable().setEnabled(!radioMatchOnId.getSelection());
			}
		});
		
		Composite tableContainer = new Composite(tabContainer, SWT.NONE);
		tableContainer.setLayoutData(DpiGridDataFactory.fillDefaults().indent(15, 0).grab(true, true).create());
		
		// MULTI allows several rows to be selected, so one Remove can delete more than one field.
		matchFieldsTable = new Table(tableContainer, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		matchFieldsTable.setHeaderVisible(true);
		matchFieldsTable.setLinesVisible(true);
		
		TableColumn col1 = new TableColumn(matchFieldsTable, SWT.NONE);
		col1.setText("Match Field");
		
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		// With a single column of weight 1, that column always takes the full width of the table.
		tableColumnLayout.setColumnData(col1, new ColumnWeightData(1));
		tableContainer.setLayout(tableColumnLayout);
		
		// The viewer wraps the table; from here on rows come from the content provider, not from
		// direct TableItem calls.
		tvMatchFields = new T3TableViewer(matchFieldsTable);
		TableViewerColumn tvCol1 = new TableViewerColumn(tvMatchFields, col1);
		tvCol1.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				// Field names are escaped for display, so characters such as quotes or control
				// characters show in readable form; rows that are not MatchField show an empty
				// cell.
				if (element instanceof MatchField) {
			    	String s = ((MatchField)element).fieldName;
			    	return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(s);
				}
				return "";
			};
		});

		// Takes the schema document as it stands now, which may still be null; setSchemaDoc
		// updates this editing support if a document arrives later.
		matchFieldEditing = new FieldNameEditingSupport(tvMatchFields);
		matchFieldEditing.setSchemaDocument(schemaDoc);
		tvCol1.setEditingSupport(matchFieldEditing);
		
	    // The focus cell manager tracks which cell has keyboard focus and draws its highlight; the
	    // editor created below uses it to move between cells.
	    TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(tvMatchFields,
	            new T3FocusCellOwnerDrawHighlighter(tvMatchFields));
	    tvMatchFields.setFocusCellManager(focusCellManager);
	    // Decides which user actions open the cell editor. Any mouse click that selects a cell
	    // opens it, except a click with button 3 (the right button), so the context menu can open
	    // without starting an edit.
	    ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(tvMatchFields) {
	        protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
	            if (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION) {
	                EventObject source = event.sourceEvent;
	                return (source instanceof MouseEvent) == false || ((MouseEvent) source).button != 3;
	            }

	            // Every other kind of activation needs exactly one selected row. With two or more
	            // rows selected, F2, Enter, Tab traversal and programmatic editElement calls are
	            // all refused.
	            boolean singleSelect = ((IStructuredSelection) tvMatchFields.getSelection()).size() == 1;
	            return singleSelect
	                	&& (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
	                    || (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.F2)
	                    || (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR)
	                    || event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL);
	        }
	    };
	    // TABBING_VERTICAL makes Tab move the editor to the same column in the next row;
	    // KEYBOARD_ACTIVATION enables the key-based activations accepted above.
	    TableViewerEditor.create(tvMatchFields, focusCellManager, activationSupport, ColumnViewerEditor.TABBING_VERTICAL
	        | ColumnViewerEditor.KEYBOARD_ACTIVATION);
	    
		tvMatchFields.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void dispose() {
			}
			
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
			
			@Override
			public Object[] getElements(Object inputElement) {
                // A MatchFields input gives its current entries as an array, so each refresh
                // re-reads the list; any other input gives an empty table.
                if (inputElement instanceof MatchFields)
                    return ((MatchFields) inputElement).toList().toArray();
                return new Object[0];
			}
		});
		// The viewer is bound to the working list itself, so the add and remove helpers change the
		// list and then only need to refresh.
		tvMatchFields.setInput(matchFields);

		matchFieldsTable.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				TableItem[] sel = matchFieldsTable.getSelection();
				// Only a double-click that leaves no row selected adds a row; a double-click on an
				// existing row selects it and falls through to editing instead.
				if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
					addMatchFieldsRow();
				}
			}
		});
		
		// The menu items are not created here; they are rebuilt each time the menu opens so their
		// enabled state matches the current selection.
		Menu popupMenu = new Menu(matchFieldsTable);
		matchFieldsTable.setMenu(popupMenu);
		popupMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				MenuItem[] items = popupMenu.getItems();
				// Old items are disposed first; without this, every opening would add another
				// Add/Remove pair.
				for (MenuItem item : items)
					item.dispose();
				
				TableItem[] sel = matchFieldsTable.getSelection();

				final AccMenuItem mnAddRow = new AccMenuItem(popupMenu, SWT.NONE);
				mnAddRow.setText("&Add");
				// Add in the context menu is enabled only when at least one row is selected; with
				// no selection, the Add button or a double-click on empty space adds a row.
				mnAddRow.setEnabled(sel != null && sel.length > 0);
				mnAddRow.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						addMatchFieldsRow();
					}
				});
				
				final AccMenuItem mnRemoveRow = new AccMenuItem(popupMenu, SWT.NONE);
				mnRemoveRow.setText("R&emove");
				// The accelerator only shows Del beside the item; the actual Del key handling is
				// the key listener on the table below.
				mnRemoveRow.setAccelerator(SWT.DEL);
				mnRemoveRow.setEnabled(sel != null && sel.length > 0);
				mnRemoveRow.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						removeMatchFieldsRow();
					}
				});
			}

		});
		matchFieldsTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Del removes every selected row through the same path as the Remove button and
				// menu item.
				if (e.keyCode == SWT.DEL) {
					removeMatchFieldsRow();
				}
			}
		});
		
		Composite containerFieldsButtons = new Composite(tabContainer, SWT.NONE);
		// The button column fills its cell vertically but does not grab extra width, so the table
		// keeps almost all of the tab.
		containerFieldsButtons.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).create());
		containerFieldsButtons.setLayout(DpiGridLayoutFactory.swtDefaults()
		                            .numColumns(1).spacing(5, 2)
		                            .extendedMargins(0, 0, 0, 0)
		                            .margins(0, 0).create());
		
		Button btnAddRow = new Button(containerFieldsButtons, SWT.PUSH);
		btnAddRow.setText("&Add");
		btnAddRow.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		btnAddRow.setAlignment(SWT.CENTER);
		btnAddRow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addMatchFieldsRow();
			}
		});
		
		Button btnRemoveRow = new Button(containerFieldsButtons, SWT.PUSH);
		btnRemoveRow.setText("R&emove");
		btnRemoveRow.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		// This disabled state is overwritten by the set-up block at the end of the method, which
		// ties the button to the selected radio.
		btnRemoveRow.setEnabled(false);
		btnRemoveRow.setAlignment(SWT.CENTER);
		btnRemoveRow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeMatchFieldsRow();
			}
		});
		
		matchFieldsTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Remove is enabled when one or more rows are selected and disabled when none are.
				TableItem[] sel = matchFieldsTable.getSelection();
				if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
					btnRemoveRow.setEnabled(false);
				} else if (sel.length == 1) {
					btnRemoveRow.setEnabled(true);
				} else {
					btnRemoveRow.setEnabled(true);
				}
			}
		});
		
		radioMatchFields.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unlike the '_id' handler, this one also sets both buttons, so switching to field
				// matching enables Add and Remove together with the table.
				radioMatchOnId.setSelection(!radioMatchFields.getSelection());
				tvMatchFields.getTable().setEnabled(radioMatchFields.getSelection());
				btnAddRow.setEnabled(radioMatchFields.getSelection());
				btnRemoveRow.setEnabled(radioMatchFields.getSelection());
			}
		});
		
		// Initial state comes from configData after all listeners are attached. Calling
		// setSelection from code does not raise SWT selection events, so the matching enabled
		// states are set directly on the following lines.
		radioMatchOnId.setSelection(configData.isMatchOnId());
		radioMatchFields.setSelection(!configData.isMatchOnId());
		btnAddRow.setEnabled(radioMatchFields.getSelection());
		btnRemoveRow.setEnabled(radioMatchFields.getSelection());
		matchFieldsTable.setEnabled(!configData.isMatchOnId());
		
		tabItem.setControl(tabContainer);
	}

	//----------------------------------------------------------------------------
	private void createComparisonFieldsTab() {
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText("Compare");
		
		Composite tabContainer = new Composite(tabFolder, SWT.NONE);
		// One column: radios and their field containers stack top to bottom, with tighter vertical
		// spacing than the other tabs.
		tabContainer.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(5, 5).extendedMargins(5, 5, 5, 5).numColumns(1).create());
	
		Composite infoContainer = new Composite(tabContainer, SWT.NONE);
		infoContainer.setLayout(Components.zeroMarginGridLayout(2));
		infoContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		
		Label lblInfo = new Label(infoContainer, SWT.NONE);
		lblInfo.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).create());
		lblInfo.setText("Compare the following fields:");
		Components.createInfoIcon(infoContainer, "For each source document, the specified compare fields will be compared to their respective namesakes in the matched target document to determine how these matching documents differ.\n\n"
				+ "You can also choose 'Compare all fields'. In that (default) case, each field of a source document will be compared with its namesake in the matched target document.", 400, 200);
		
		radioCompareAll = new Button(tabContainer, SWT.RADIO);
		radioCompareAll.setText("&Compare all fields");
		radioCompareAll.setLayoutData(DpiGridDataFactory.fillDefaults().create());
		
		// A zero-height filler label takes up one grid row, so the layout's vertical spacing
		// appears twice between the first two radios.
		new Label(tabContainer, SWT.NONE).setLayoutData(DpiGridDataFactory.fillDefaults().grab(false, false).hint(SWT.DEFAULT, 0).create());

		radioCompareFields = new Button(tabContainer, SWT.RADIO);
		radioCompareFields.setText("C&ompare specified fields only");
		radioCompareFields.setLayoutData(DpiGridDataFactory.fillDefaults().create());
		
		Composite compareFieldsContainer = new Composite(tabContainer, SWT.NONE);
		// Starting with a size hint of 0 by 0 and no grab collapses the hidden container so it
		// takes no space; the select helpers swap this layout data when the mode changes.
		compareFieldsContainer.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).grab(false, false).hint(0, 0).create());
		compareFieldsContainer.setLayout(Components.zeroMarginGridLayout(2));
		compareFieldsContainer.setVisible(false);
		
		// The table is created before the button column, so in the container's two-column grid the
		// table sits on the left and the buttons on the right.
		createCompareFieldsTable(compareFieldsContainer);
		
		Composite containerCompareFieldsButtons = new Composite(compareFieldsContainer, SWT.NONE);
		containerCompareFieldsButtons.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).create());
		containerCompareFieldsButtons.setLayout(DpiGridLayoutFactory.swtDefaults()
		                            .numColumns(1).spacing(5, 2)
		                            .extendedMargins(0, 0, 0, 0)
		                            .margins(0, 0).create());
		
		Button btnCompareFieldsAddRow = new Button(containerCompareFieldsButtons, SWT.PUSH);
		btnCompareFieldsAddRow.setText("&Add");
		btnCompareFieldsAddRow.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		btnCompareFieldsAddRow.setAlignment(SWT.CENTER);
		btnCompareFieldsAddRow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addCompareFieldsRow();
			}
		});
		
		Button btnCompareFieldsRemoveRow = new Button(containerCompareFieldsButtons, SWT.PUSH);
		btnCompareFieldsRemoveRow.setText("R&emove");
		btnCompareFieldsRemoveRow.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		btnCompareFieldsRemoveRow.setAlignment(SWT.CENTER);
		btnCompareFieldsRemoveRow.setEnabled(false);
		btnCompareFieldsRemoveRow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeCompareFieldsRow();
			}
		});
		
		compareFieldsTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem[] sel = compareFieldsTable.getSelection();
				if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
					btnCompareFieldsRemoveRow.setEnabled(false);
				} else if (sel.length == 1) {
					// As on the match tab, any non-empty selection enables Remove.
					btnCompareFieldsRemoveRow.setEnabled(true);
				} else {
					btnCompareFieldsRemoveRow.setEnabled(true);
				}
			}
		});
		
		radioIgnoreFields = new Button(tabContainer, SWT.RADIO);
		radioIgnoreFields.setText("Compar&e all fields except specified ignored fields");
		radioIgnoreFields.setLayoutData(DpiGridDataFactory.fillDefaults().create());
		
		Composite ignoredFieldsContainer = new Composite(tabContainer, SWT.NONE);
		ignoredFieldsContainer.setLayout(Components.zeroMarginGridLayout(2));
		// Collapsed the same way as the compare container, by a 0 by 0 hint, until the ignore mode
		// is chosen.
		ignoredFieldsContainer.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).grab(false, false).hint(0, 0).create());
		
		createIgnoredFieldsTable(ignoredFieldsContainer);
		
		Composite containerIgnoreFieldsButtons = new Composite(ignoredFieldsContainer, SWT.NONE);
		containerIgnoreFieldsButtons.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).create());
		containerIgnoreFieldsButtons.setLayout(DpiGridLayoutFactory.swtDefaults()
		                            .numColumns(1).spacing(5, 2)
		                            .extendedMargins(0, 0, 0, 0)
		                            .margins(0, 0).create());
		
		Button btnIgnoreFieldsAddRow = new Button(containerIgnoreFieldsButtons, SWT.PUSH);
		btnIgnoreFieldsAddRow.setText("&Add");
		btnIgnoreFieldsAddRow.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		btnIgnoreFieldsAddRow.setAlignment(SWT.CENTER);
		btnIgnoreFieldsAddRow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addIgnoredFieldsRow();
			}
		});
		
		Button btnIgnoreFieldsRemoveRow = new Button(containerIgnoreFieldsButtons, SWT.PUSH);
		btnIgnoreFieldsRemoveRow.setText("R&emove");
		btnIgnoreFieldsRemoveRow.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		btnIgnoreFieldsRemoveRow.setAlignment(SWT.CENTER);
		btnIgnoreFieldsRemoveRow.setEnabled(false);
		btnIgnoreFieldsRemoveRow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeIgnoredFieldsRow();
			}
		});
		
		ignoredFieldsTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem[] sel = ignoredFieldsTable.getSelection();
				if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
					btnIgnoreFieldsRemoveRow.setEnabled(false);
				} else if (sel.length == 1) {
					btnIgnoreFieldsRemoveRow.setEnabled(true);
				} else {
					btnIgnoreFieldsRemoveRow.setEnabled(true);
				}
			}
		});
		
		radioCompareAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The three radios are kept in step by hand. The layout change runs only inside
				// the guard, because SWT also sends this event to a radio button when it loses its
				// selection.
				radioCompareFields.setSelection(!radioCompareAll.getSelection());
				radioIgnoreFields.setSelection(!radioCompareAll.getSelection());
				if (radioCompareAll.getSelection()) {
					// Both field containers get the collapsed 0 by 0 layout data and are hidden,
					// so in compare-all mode only the three radios take space.
					compareFieldsContainer.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).grab(false, false).hint(0, 0).create());
					compareFieldsContainer.setVisible(false);
					ignoredFieldsContainer.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).grab(false, false).hint(0, 0).create());
					ignoredFieldsContainer.setVisible(false);
					// A recursive layout is needed so that the grid reads the new layout data and
					// sizes the containers again.
					tabContainer.layout(true, true);
				}
			}
		});
		
		radioCompareFields.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				radioCompareAll.setSelection(!radioCompareFields.getSelection());
				radioIgnoreFields.setSelection(!radioCompareFields.getSelection());
				if (radioCompareFields.getSelection()) {
					// The helper expands the compare container and collapses the ignore container;
					// the guard skips it when this event reports a lost selection.
					compareFieldsSelected(tabContainer, compareFieldsContainer, ignoredFieldsContainer);
				}
			}
		});
		
		radioIgnoreFields.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				radioCompareAll.setSelection(!radioIgnoreFields.getSelection());
				radioCompareFields.setSelection(!radioIgnoreFields.getSelection());
				if (radioIgnoreFields.getSelection()) {
					ignoreFieldsSelected(tabContainer, compareFieldsContainer, ignoredFieldsContainer);
				}
			}
		});
		
		// Each radio is selected only if the stored mode equals its own mode, so a mode outside
		// these three leaves no radio selected.
		radioCompareAll.setSelection(configData.getCompareMode() == ComparisonConfigData.CompareMode.ALL_FIELDS);
		radioCompareFields.setSelection(configData.getCompareMode() == ComparisonConfigData.CompareMode.SPECIFIC_FIELDS);
		radioIgnoreFields.setSelection(configData.getCompareMode() == ComparisonConfigData.CompareMode.IGNORE_FIELDS);
		
		// Compare-all needs no call here because both containers already start collapsed.
		if (radioCompareFields.getSelection()) {
			compareFieldsSelected(tabContainer, compareFieldsContainer, ignoredFieldsContainer);
		} else if (radioIgnoreFields.getSelection()) {
			ignoreFieldsSelected(tabContainer, compareFieldsContainer, ignoredFieldsContainer);
		}
		
		tabItem.setControl(tabContainer);
	}

	//----------------------------------------------------------------------------
	private void createCompareFieldsTable(Composite compareFieldsContainer) {
		Composite cfTableContainer = new Composite(compareFieldsContainer, SWT.NONE);
		// The indent of 15 lines the table up under its radio's text, in the same way as the
		// match-field table.
		cfTableContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).indent(15, 0).create());
		
		compareFieldsTable = new Table(cfTableContainer, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		compareFieldsTable.setHeaderVisible(true);
		compareFieldsTable.setLinesVisible(true);
		
		TableColumn cfCol1 = new TableColumn(compareFieldsTable, SWT.NONE);
		cfCol1.setText("Compare Field");
		
		TableColumn cfCol2 = new TableColumn(compareFieldsTable, SWT.NONE);
		cfCol2.setText("Match on");
		
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		// Weights 5 and 2 split the table width 5:2; for example, 700 pixels give about 500 to the
		// field name and 200 to the match type.
		tableColumnLayout.setColumnData(cfCol1, new ColumnWeightData(5));
		tableColumnLayout.setColumnData(cfCol2, new ColumnWeightData(2));
		cfTableContainer.setLayout(tableColumnLayout);
		
		tvCompareFields = new T3TableViewer(compareFieldsTable);
		TableViewerColumn cfTVCol1 = new TableViewerColumn(tvCompareFields, cfCol1);
		TableViewerColumn cfTVCol2 = new TableViewerColumn(tvCompareFields, cfCol2);
		
		cfTVCol1.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				if (element instanceof MatchField) {
					String s = ((MatchField)element).fieldName;
					return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(s);
				}
				return "";
			}
		});
		
	    cfTVCol2.setLabelProvider(new ColumnLabelProvider() {
	      public String getText(Object element) {
	        if (element instanceof MatchField) {
	          // The second column shows the match type's toString text; unlike the name column, it
	          // is not escaped.
	          return ((MatchField) element).matchType.toString();
	        }
	        return "";
	      }
	    });
	    
		compareFieldEditing = new FieldNameEditingSupport(tvCompareFields);
		compareFieldEditing.setSchemaDocument(schemaDoc);
		cfTVCol1.setEditingSupport(compareFieldEditing);
		// The match type column gets its own editing support, separate from the field-name editor
		// that the schema document feeds.
		cfTVCol2.setEditingSupport(new MatchTypeEditingSupport(tvCompareFields));
		
	    TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(tvCompareFields,
	            new T3FocusCellOwnerDrawHighlighter(tvCompareFields));
	    tvCompareFields.setFocusCellManager(focusCellManager);
	    ColumnViewerEditorActivationStrategy activationSupport = 
	    		new ColumnViewerEditorActivationStrategy(tvCompareFields) {
	    	
	        protected boolean isEditorActivationEvent(
	            	ColumnViewerEditorActivationEvent event) {
	        	
	            // Same activation rules as the match table: a left-click edits at once, while
	            // keys, traversal and programmatic edits need a single selected row.
	            if (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION) {
	                EventObject source = event.sourceEvent;
	                return (source instanceof MouseEvent) == false || ((MouseEvent) source).button != 3;
	            }

	            boolean singleSelect = ((IStructuredSelection) tvCompareFields.getSelection()).size() == 1;
	            return singleSelect 
	            	&& (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
	                    || (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.F2)
	                    || (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR)
	                    || event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL);
	        }
	    };
	    TableViewerEditor.create(tvCompareFields, focusCellManager, activationSupport, ColumnViewerEditor.TABBING_VERTICAL
	        | ColumnViewerEditor.KEYBOARD_ACTIVATION);

		tvCompareFields.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void dispose() {
			}
			
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
			
			@Override
			public Object[] getElements(Object inputElement) {
                if (inputElement instanceof MatchFields)
                    return ((MatchFields) inputElement).toList().toArray();
                return new Object[0];
			}
		});
		// Bound to the working comparison list, so the add and remove helpers only need to refresh
		// after changing it.
		tvCompareFields.setInput(comparisonFields);
		
		compareFieldsTable.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				TableItem[] sel = compareFieldsTable.getSelection();
				if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
					addCompareFieldsRow();
				}
			}
		});
		
		Menu cfPopupMenu = new Menu(compareFieldsTable);
		compareFieldsTable.setMenu(cfPopupMenu);
		// Rebuilt on every opening for the same reason as the match table's menu: the enabled
		// state follows the selection at that moment.
		cfPopupMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				MenuItem[] items = cfPopupMenu.getItems();
				for (MenuItem item : items)
					item.dispose();
				
				TableItem[] sel = compareFieldsTable.getSelection();

				final AccMenuItem mnAddRow = new AccMenuItem(cfPopupMenu, SWT.NONE);
				mnAddRow.setText("&Add");
				mnAddRow.setEnabled(sel != null && sel.length > 0);
				mnAddRow.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						addCompareFieldsRow();
					}
				});
				
				final AccMenuItem mnRemoveRow = new AccMenuItem(cfPopupMenu, SWT.NONE);
				mnRemoveRow.setText("R&emove");
				mnRemoveRow.setAccelerator(SWT.DEL);
				mnRemoveRow.setEnabled(sel != null && sel.length > 0);
				mnRemoveRow.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						removeCompareFieldsRow();
					}
				});
			}

		});
		compareFieldsTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Del works only while the table has keyboard focus, and it removes all selected
				// rows.
				if (e.keyCode == SWT.DEL) {
					removeCompareFieldsRow();
				}
			}
		});
	}

	//----------------------------------------------------------------------------
	private void createIgnoredFieldsTable(Composite ignoredFieldsContainer) {
		Composite ifTableContainer = new Composite(ignoredFieldsContainer, SWT.NONE);
		// The ignored-fields table copies the compare-fields table's layout: indented, growing,
		// with two columns weighted 5:2.
		ifTableContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).indent(15, 0).create());
		
		ignoredFieldsTable = new Table(ifTableContainer, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		ignoredFieldsTable.setHeaderVisible(true);
		ignoredFieldsTable.setLinesVisible(true);
		
		TableColumn ifCol1 = new TableColumn(ignoredFieldsTable, SWT.NONE);
		ifCol1.setText("Ignored Field");
		
		TableColumn ifCol2 = new TableColumn(ignoredFieldsTable, SWT.NONE);
		ifCol2.setText("Match on");

		TableColumnLayout ifTableColumnLayout = new TableColumnLayout();
		ifTableColumnLayout.setColumnData(ifCol1, new ColumnWeightData(5));
		ifTableColumnLayout.setColumnData(ifCol2, new ColumnWeightData(2));
		ifTableContainer.setLayout(ifTableColumnLayout);
		
		tvIgnoredFields = new T3TableViewer(ignoredFieldsTable);
		TableViewerColumn ifTVCol1 = new TableViewerColumn(tvIgnoredFields, ifCol1);
		TableViewerColumn ifTVCol2 = new TableViewerColumn(tvIgnoredFields, ifCol2);
		
		ifTVCol1.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				if (element instanceof MatchField) {
			    	String s = ((MatchField)element).fieldName;
			    	return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(s);
				}
				return "";
			};
		});

	    ifTVCol2.setLabelProvider(new ColumnLabelProvider() {
	      public String getText(Object element) {
	        if (element instanceof MatchField) {
	          return ((MatchField) element).matchType.toString();
	        }
	        return "";
	      }
	    });
	    
		ignoredFieldEditing = new FieldNameEditingSupport(tvIgnoredFields);
		ignoredFieldEditing.setSchemaDocument(schemaDoc);
		ifTVCol1.setEditingSupport(ignoredFieldEditing);
		// The match type column is edited through its own editing support, while the name column
		// uses the schema-aware field-name editor.
		ifTVCol2.setEditingSupport(new MatchTypeEditingSupport(tvIgnoredFields));
		
	    TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(tvIgnoredFields,
	            new T3FocusCellOwnerDrawHighlighter(tvIgnoredFields));
	    tvIgnoredFields.setFocusCellManager(focusCellManager);
	    ColumnViewerEditorActivationStrategy activationSupport = 
	    		new ColumnViewerEditorActivationStrategy(tvIgnoredFields) {
	    	
	        protected boolean isEditorActivationEvent(
	            	ColumnViewerEditorActivationEvent event) {
	        	
	            // Same activation rules as the other two tables, so all three behave the same way
	            // under mouse and keyboard.
	            if (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION) {
	                EventObject source = event.sourceEvent;
	                return (source instanceof MouseEvent) == false || ((MouseEvent) source).button != 3;
	            }

	            boolean singleSelect = ((IStructuredSelection) tvIgnoredFields.getSelection()).size() == 1;
	            return singleSelect 
	            	&& (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
	                    || (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.F2)
	                    || (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR)
	                    || event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL);
	        }
	    };
	    TableViewerEditor.create(tvIgnoredFields, focusCellManager, activationSupport, ColumnViewerEditor.TABBING_VERTICAL
	        | ColumnViewerEditor.KEYBOARD_ACTIVATION);
	    
		tvIgnoredFields.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void dispose() {
			}
			
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
			
			@Override
			public Object[] getElements(Object inputElement) {
                if (inputElement instanceof MatchFields)
                    return ((MatchFields) inputElement).toList().toArray();
                return new Object[0];
			}
		});
		// Bound to the working ignored-fields list; okPressed later hands this same list to
		// configData.
		tvIgnoredFields.setInput(ignoredFields);
		
		ignoredFieldsTable.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				TableItem[] sel = ignoredFieldsTable.getSelection();
				if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
					addIgnoredFieldsRow();
				}
			}
		});
		
		Menu ifPopupMenu = new Menu(ignoredFieldsTable);
		ignoredFieldsTable.setMenu(ifPopupMenu);
		// Rebuilt each time it opens, with Add and Remove enabled only while rows are selected.
		ifPopupMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				MenuItem[] items = ifPopupMenu.getItems();
				for (MenuItem item : items)
					item.dispose();
				
				TableItem[] sel = ignoredFieldsTable.getSelection();

				final AccMenuItem mnAddRow = new AccMenuItem(ifPopupMenu, SWT.NONE);
				mnAddRow.setText("&Add");
				mnAddRow.setEnabled(sel != null && sel.length > 0);
				mnAddRow.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						addIgnoredFieldsRow();
					}
				});
				
				final AccMenuItem mnRemoveRow = new AccMenuItem(ifPopupMenu, SWT.NONE);
				mnRemoveRow.setText("R&emove");
				mnRemoveRow.setAccelerator(SWT.DEL);
				mnRemoveRow.setEnabled(sel != null && sel.length > 0);
				mnRemoveRow.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						removeIgnoredFieldsRow();
					}
				});
			}

		});
		ignoredFieldsTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.DEL) {
					removeIgnoredFieldsRow();
				}
			}
		});
	}
	
	//----------------------------------------------------------------------------
	private void compareFieldsSelected(Composite tabContainer, Composite compareFieldsContainer, Composite ignoredFieldsContainer) {
		// The chosen container gets growing layout data with no size hint, so it fills the tab;
		// the other gets the collapsed 0 by 0 hint and is hidden, and a recursive layout applies
		// both changes.
		compareFieldsContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		compareFieldsContainer.setVisible(true);
		ignoredFieldsContainer.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).grab(false, false).hint(0, 0).create());
		ignoredFieldsContainer.setVisible(false);
		tabContainer.layout(true, true);
	}

	//----------------------------------------------------------------------------
	private void ignoreFieldsSelected(Composite tabContainer, Composite compareFieldsContainer, Composite ignoredFieldsContainer) {
		// The mirror image of compareFieldsSelected: the ignore container is expanded and the
		// compare container collapsed.
		ignoredFieldsContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		ignoredFieldsContainer.setVisible(true);
		compareFieldsContainer.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).grab(false, false).hint(0, 0).create());
		compareFieldsContainer.setVisible(false);
		tabContainer.layout(true, true);
	}

	//----------------------------------------------------------------------------
	private void addMatchFieldsRow() {
		matchFieldsTable.forceFocus(); // close cell editor
		// The rest runs later on the UI thread, after pending events such as the closing editor's
		// commit have been handled, so removeEmptyFields sees the committed value. Dropping blank
		// rows first means pressing Add again and again leaves at most one blank row.
		getShell().getDisplay().asyncExec(() -> {
			removeEmptyFields(matchFields);
			// New match rows get match type N_A, while new compare and ignore rows start as
			// ABSOLUTE_PATH.
			MatchField emptyField = new MatchField("", MatchField.MatchType.N_A);
			matchFields.add(emptyField);
			tvMatchFields.refresh(true);
			tvMatchFields.setSelection(new StructuredSelection(""), true);
			// editElement opens the name editor on column 0 through a programmatic activation,
			// which the activation strategy accepts only when exactly one row is selected.
			tvMatchFields.editElement(emptyField, 0);
		});
	}
	
	//----------------------------------------------------------------------------
	private void removeMatchFieldsRow() {
        TableItem[] sel = tvMatchFields.getTable().getSelection();
		// Returns at once when nothing is selected or when the first selected row has no
		// MatchField bound to it.
		if (sel == null || sel.length == 0 || !(sel[0].getData() instanceof MatchField)) {
			return;
		}
		for (TableItem item : sel) {
			// Removes the element bound to each selected row, so two rows with the same field name
			// are still told apart.
			matchFields.removeByIdentity(item.getData());
		}
		tvMatchFields.refresh(true);
	}	
	
	//----------------------------------------------------------------------------
	private void addCompareFieldsRow() {
		compareFieldsTable.forceFocus(); // close cell editor
		getShell().getDisplay().asyncExec(() -> {
			removeEmptyFields(comparisonFields);
			// Compare rows start with ABSOLUTE_PATH; the user can change it in the Match on
			// column.
			MatchField emptyField = new MatchField("", MatchField.MatchType.ABSOLUTE_PATH);
			comparisonFields.add(emptyField);
			tvCompareFields.refresh(true);
			tvCompareFields.setSelection(new StructuredSelection(""), true);
			tvCompareFields.editElement(emptyField, 0);
			});
	}
	
	//----------------------------------------------------------------------------
	private void removeCompareFieldsRow() {
        TableItem[] sel = tvCompareFields.getTable().getSelection();
		// Same guard as the match table: an empty selection, or a first row without a MatchField,
		// does nothing.
		if (sel == null || sel.length == 0 || !(sel[0].getData() instanceof MatchField)) {
			return;
		}
		for (TableItem item : sel) {
			comparisonFields.removeByIdentity(item.getData());
		}
		tvCompareFields.refresh(true);
	}

	//----------------------------------------------------------------------------
	private void addIgnoredFieldsRow() {
		ignoredFieldsTable.forceFocus(); // close cell editor
		getShell().getDisplay().asyncExec(() -> {
			removeEmptyFields(ignoredFields);
			// Ignored rows also start as ABSOLUTE_PATH, like compare rows.
			MatchField emptyField = new MatchField("", MatchField.MatchType.ABSOLUTE_PATH);
			ignoredFields.add(emptyField);
			tvIgnoredFields.refresh(true);
			tvIgnoredFields.setSelection(new StructuredSelection(""), true);
			tvIgnoredFields.editElement(emptyField, 0);
		});
	}
	
	//----------------------------------------------------------------------------
	private void removeIgnoredFieldsRow() {
        TableItem[] sel = tvIgnoredFields.getTable().getSelection();
		// Same guard and removal by bound element as the other two tables; refresh then redraws
		// from the changed list.
		if (sel == null || sel.length == 0 || !(sel[0].getData() instanceof MatchField)) {
			return;
		}
		for (TableItem item : sel) {
			ignoredFields.removeByIdentity(item.getData());
		}
		tvIgnoredFields.refresh(true);
	}

	//----------------------------------------------------------------------------
	@Override
	protected void updateContents() {
		// The shared editor and the source editor both start from the source filter; the checkbox
		// state set in createFilterQueryTab decides which of them is visible.
		sameJsonFilterQuery.getDocument().set(configData.getSourceConfig().getFilterQuery());
		sourceJsonFilterQuery.getDocument().set(configData.getSourceConfig().getFilterQuery());
		targetJsonFilterQuery.getDocument().set(configData.getTargetConfig().getFilterQuery());
		
		// Each header reads database.collection (connection name); for example, database sales,
		// collection orders and connection local give "sales.orders (local)".
		lblSource.setText(configData.getSourceConfig().getDatabaseName() + "." + configData.getSourceConfig().getCollectionName()
				+ " (" + configData.getSourceConfig().getConnectionInfo().getName() + ")");
		lblTarget.setText(configData.getTargetConfig().getDatabaseName() + "." + configData.getTargetConfig().getCollectionName()
				+ " (" + configData.getTargetConfig().getConnectionInfo().getName() + ")");
	}

	//----------------------------------------------------------------------------
	private static void removeEmptyFields(MatchFields fields) {
		// The index moves on only when a field is kept, because remove(i) shifts the next entry
		// into slot i. For example, [a, "", null, b] becomes [a, b]: a is kept at 0, the "" at 1
		// is removed, the null that moved to 1 is removed, and b at 1 is kept.
		for (int i = 0; i < fields.size();) {
			final MatchField field = fields.get(i);
			if (field == null) {
				fields.remove(i);
				continue;
			}
			// Blank names count as empty too: Strings.isNullOrEmpty is true for both null and "".
			if (Strings.isNullOrEmpty(field.fieldName)) {
				fields.remove(i);
				continue;
			}
			i++;
		}
	}
	
	//----------------------------------------------------------------------------
	@Override
	protected void okPressed() {
		// Focus is taken from any open cell editor only on macOS; on other platforms the asyncExec
		// below is what waits for pending edit events.
		if (OperatingSystem.isMac()) {
			matchFieldsTable.forceFocus();  // close cell editor
			compareFieldsTable.forceFocus();  // close cell editor
			ignoredFieldsTable.forceFocus();  // close cell editor
		}
		// All checking runs deferred on the UI thread. Every failed check returns before any
		// configData setter and before super.okPressed, so a rejected OK leaves the dialog open
		// and the config data unchanged.
		getShell().getDisplay().asyncExec(() -> {
			// Blank rows are dropped before the emptiness checks below, so a list holding only
			// blank rows counts as empty.
			removeEmptyFields(matchFields);
			removeEmptyFields(comparisonFields);
			removeEmptyFields(ignoredFields);
			
			// Only the editors that are in use get checked: the shared filter when the box is
			// checked, otherwise the source filter and then the target filter.
			if (chkSameFilter.getSelection()) {
				try {
					// The parse result is thrown away; the call only checks that the text is valid
					// JSON for the parser.
					jsonParser.parse(sameJsonFilterQuery.getDocument().get());
				} catch (JsonParseException ex) {
					MessageDialog.openInformation(getShell(), "JSON Validation", 
							"Filter query contains invalid JSON:\n"
									+ ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
					// Index 2 is the Filter tab, which is shown so the caret placed at the error
					// offset is visible.
					tabFolder.setSelection(2);
					// An empty selection at the parser's error offset puts the caret where parsing
					// failed.
					sameJsonFilterQuery.setSelection(ex.getErrPos(), ex.getErrPos());
					sameJsonFilterQuery.setFocus();
					return;
				}
			} else {
				try {
					jsonParser.parse(sourceJsonFilterQuery.getDocument().get());
				} catch (JsonParseException ex) {
					MessageDialog.openInformation(getShell(), "JSON Validation", 
							"Source filter query contains invalid JSON:\n"
									+ ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
					tabFolder.setSelection(2);
					sourceJsonFilterQuery.setSelection(ex.getErrPos(), ex.getErrPos());
					sourceJsonFilterQuery.setFocus();
					return;
				}
				try {
					jsonParser.parse(targetJsonFilterQuery.getDocument().get());
				} catch (JsonParseException ex) {
					MessageDialog.openInformation(getShell(), "JSON Validation", 
							"Target filter query contains invalid JSON:\n"
									+ ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
					tabFolder.setSelection(2);
					targetJsonFilterQuery.setSelection(ex.getErrPos(), ex.getErrPos());
					targetJsonFilterQuery.setFocus();
					return;
				}
			}
			
			// Matching on listed fields needs at least one non-blank field; the user is sent back
			// to tab 0.
			if (!radioMatchOnId.getSelection() && matchFields.isEmpty()) {
				MessageDialog.openInformation(getShell(), "Match Fields", "Please fill out empty match fields.");
				tabFolder.setSelection(0);
				return;
			}
			// A compare mode is stored only for the selected radio. The specific-fields and ignore
			// modes each need a non-empty list, and on failure tab 1 is shown.
			if (radioCompareAll.getSelection()) {
				configData.setCompareMode(ComparisonConfigData.CompareMode.ALL_FIELDS);
			} else if (radioCompareFields.getSelection()) {
				if (comparisonFields.isEmpty()) {
					MessageDialog.openInformation(getShell(), "Comparison Fields", "Please fill out empty comparison fields.");
					tabFolder.setSelection(1);
					return;
				}
				configData.setCompareMode(ComparisonConfigData.CompareMode.SPECIFIC_FIELDS);
			} else if (radioIgnoreFields.getSelection()) {
				if (ignoredFields.isEmpty()) {
					MessageDialog.openInformation(getShell(), "Ignored Fields", "Please fill out empty ignored fields.");
					tabFolder.setSelection(1);
					return;
				}
				configData.setCompareMode(ComparisonConfigData.CompareMode.IGNORE_FIELDS);
			}
			// These setters run only after every check has passed. All three lists are handed over
			// whatever the mode, so lists not used by the chosen mode are still saved.
			configData.setMatchOnId(radioMatchOnId.getSelection());
			configData.setMatchFields(matchFields);
			configData.setComparisonFields(comparisonFields);
			configData.setIgnoredFields(ignoredFields);
	
			// With one shared filter, source and target both get the shared editor's text, so they
			// stay equal and the box starts checked the next time.
			if (chkSameFilter.getSelection()) {
				configData.getSourceConfig().setFilterQuery(sameJsonFilterQuery.getDocument().get());
				configData.getTargetConfig().setFilterQuery(sameJsonFilterQuery.getDocument().get());
			} else {
				configData.getSourceConfig().setFilterQuery(sourceJsonFilterQuery.getDocument().get());
				configData.getTargetConfig().setFilterQuery(targetJsonFilterQuery.getDocument().get());
			}
		
			// Called inside the deferred block, so the dialog closes with OK only after the config
			// data has been written.
			super.okPressed();
	
		});
	}
	
	//----------------------------------------------------------------------------
	public void setSchemaDoc(Document schemaDoc) {
		// The document is stored so that tables built later pick it up, and it is passed on at
		// once to any editing support that already exists. Each null check covers a call made
		// before createDialogArea has run.
		this.schemaDoc = schemaDoc;
		if (matchFieldEditing != null) {
			matchFieldEditing.setSchemaDocument(schemaDoc);
		}
		if (compareFieldEditing != null) {
			compareFieldEditing.setSchemaDocument(schemaDoc);
		}
		if (ignoredFieldEditing != null) {
			ignoredFieldEditing.setSchemaDocument(schemaDoc);
		}
	}
	
	//----------------------------------------------------------------------------
	private final MatchFields matchFields = new MatchFields();
	/**
	 * These working lists are the viewers' inputs: Add and Remove change them in place, and
	 * okPressed hands them to configData.
	 */
	private final MatchFields comparisonFields = new MatchFields();
	private final MatchFields ignoredFields = new MatchFields();
	/**
	 * Used in okPressed only, to check filter text.
	 */
	private JsonParserMongoDB jsonParser = new JsonParserMongoDB();
	
	/**
	 * The configuration being edited; it is written to only in okPressed, after all checks pass.
	 */
	private ComparisonConfigData configData;
	
	private JsonEditor sourceJsonFilterQuery;	
	private JsonEditor targetJsonFilterQuery;	
	private TabFolder tabFolder;
	/**
	 * Null until setSchemaDoc is called; whatever it holds when a table is built goes to that
	 * table's field-name editing support.
	 */
	private Document schemaDoc = null;
	private Label lblSource;
	private Label lblTarget;
	
	/**
	 * Null until the Compare tab is built, which is why setSchemaDoc checks it before use.
	 */
	private FieldNameEditingSupport compareFieldEditing = null;
	private T3TableViewer tvCompareFields;
	private T3TableViewer tvMatchFields;
	private FieldNameEditingSupport matchFieldEditing;
	private Button radioCompareAll;
	/**
	 * Its state decides which filter editors okPressed checks and saves.
	 */
	private Button chkSameFilter;
	private JsonEditor sameJsonFilterQuery;
	private Table matchFieldsTable;
	private Table compareFieldsTable;
	private Table ignoredFieldsTable;
	private Button radioMatchOnId;
	private Button radioCompareFields;
	private Button radioIgnoreFields;
	private FieldNameEditingSupport ignoredFieldEditing;
	private T3TableViewer tvIgnoredFields;
}
