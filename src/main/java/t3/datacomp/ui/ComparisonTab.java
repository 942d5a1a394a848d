/*
 * Builds an editor tab where the user connects a source and a target server, drags databases or
 * collections from the source tree onto the target tree to define comparisons, and edits or
 * removes those comparisons in a table below. The ComparisonSet held by the tab stores both
 * connections and the comparison rows. The drag, menu, button and key handlers change that set and
 * then refresh the table, the run button and the connector lines painted in the middle column
 * between the two trees. A set is saved as a zip holding one XStream XML entry, and opening a file
 * replaces this tab with a newly built one. Connections are attached to or detached from the
 * controller's pool as they change, and both are detached when the tab is disposed.
 */
package t3.datacomp.ui;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipError;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.datacomp.data.CollectionConfigData;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.MatchField;
import t3.datacomp.ui.config.ComparisonConfigDialog;
import t3.datacomp.ui.tablemodel.ComparisonRow;
import t3.utils.ArrayHelpers;
import t3.utils.TreeScanner;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.ConnectionTreeContentProvider;
import t3.utils.connectiontreemodel.ConnectionTreeLabelProvider;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.Document;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ColorSource;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.mongodb.schemascanner.SchemaScannerMongoDB;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.swt.DTabFolder.DTabItem;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.DpiSashForm;
import t3.utils.swt.SwtUtils;

public class ComparisonTab extends Composite {

    /**
     * Supplies the connection manager, the connection pool, the results tabs and the toolbar
     * enabling used throughout the tab.
     */
    private final CompareSyncController controller;
    /**
     * Tab item that hosts this control; saving sets its text, and opening a file swaps its control
     * for a new ComparisonTab.
     */
    private final DTabItem containerTab;    
    /**
     * Vertical sash: the connection trees sit on top and the comparison table below; the paint
     * code converts coordinates through it.
     */
    private final DpiSashForm sashForm;

    /**
     * Holds a StackLayout that switches between the connect placeholder and the source tree; its
     * right edge is where connector lines start.
     */
    private Composite sourceComposite;
    private TreeViewer sourceSelectionTreeViewer;
    /**
     * Kept as a field, unlike the target's provider, because the public constructor uses it to
     * preselect a database or collection.
     */
    private ConnectionTreeContentProvider sourceConnectionTreeContentProvider;
    private Menu sourceSelectionMenu;
    /**
     * Middle grid column between the trees; its paint listener draws one connector per comparison,
     * so handlers that change the set call redraw on it.
     */
    private Composite linesComposite;
    /**
     * Enabled only when the set has comparisons after a drop, a removal or a restore; a failed
     * reconnect disables it.
     */
    private ToolItem tiRunComparison;

	/**
	 * Hint shown in the middle column until the first comparison exists; it is disposed then, so
	 * later code checks isDisposed first.
	 */
	private Label hintLabel;
    private TreeViewer targetSelectionTreeViewer;
    private Menu targetSelectionMenu;
    private TableViewer comparisonTableViewer;
    private Menu comparisonsTableMenu;
    /**
     * One set per tab; loading a file builds a new tab around the loaded set instead of replacing
     * this field.
     */
    private final ComparisonSet comparisonSet;

    /**
     * Caches the schema document scanned from each row's source collection, so reopening the
     * configure dialog for a row skips the rescan.
     */
    private final Map<ComparisonRow, Document> schemaDocs = new HashMap<>();

    private Button btnConfigure;
    private Button btnRemove;
    private Table comparisonsTable;

    /**
     * Shared by doSaveComparisonConfig and loadComparisonConfigFile; the constructor configures
     * its type permissions and converters before either can run.
     */
    private final XStream xStream = new XStream();

	/**
	 * Placeholder with the connect button, shown through sourceStack until a source connection is
	 * chosen and again after a disconnect.
	 */
	private Composite selectSourceContainer;
	private StackLayout sourceStack;
	private StackLayout targetStack;
	private Composite targetComposite;
	private Composite selectTargetContainer;


    /**
     * Opens a tab with an empty comparison set and, when a connection is given, makes it the
     * source. That connection is registered as foreign-owned in the pool rather than attached,
     * unlike connections chosen inside the tab. handleNewConnection must run first because it sets
     * the tree input; only after that can the content provider select the named collection, or the
     * database when no collection is given.
     */
    public ComparisonTab(Composite parent, DTabItem containerTab, Connection sourceConnection, String sourceDatabase, String sourceCollection, CompareSyncController controller) {
        this(parent, containerTab, new ComparisonSet(), controller);
        if (sourceConnection != null) {
            comparisonSet.setSourceConnection(sourceConnection);

            controller.getConnectionPool().registerForeignOwnedConnection(sourceConnection);
            handleNewConnection(true, sourceConnection, sourceSelectionTreeViewer);
            if (sourceCollection != null) {
                sourceConnectionTreeContentProvider.selectCollection(sourceConnection, sourceDatabase, sourceCollection);
            } else if (sourceDatabase != null) {
                sourceConnectionTreeContentProvider.selectDatabase(sourceConnection, sourceDatabase);
            }
        }
    }

    /**
     * Builds all widgets and listeners around the given set. When the set already holds
     * comparisons, as one returned by loadComparisonConfigFile does, it reconnects both ends and
     * restores the rows into the trees once both connections are present.
     */
    private ComparisonTab(Composite parent, DTabItem containerTab, ComparisonSet comparisonSet, CompareSyncController controller) {
        super(parent, SWT.NONE);

        // XStream starts from NoTypePermission.NONE, which denies every type, then allows null,
        // primitives, arrays, String and classes under t3 or java.util; fromXML refuses to build
        // any type outside this list.
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.addPermission(ArrayTypePermission.ARRAYS);
        xStream.allowTypes(new Class[] { String.class });
        xStream.allowTypesByWildcard(new String[] { "t3.**", "java.util.**" });

        // Converters go onto this same instance before any save or load, so writing and reading
        // share one XStream setup.
        MatchField.registerConverters(xStream);
        // obfuscate xml
        MatchField.activateSerializationObfuscation(xStream);

        this.containerTab = containerTab;
        this.comparisonSet = comparisonSet;
        
        this.controller = controller;
                        
        // One column: the toolbar row from createToolBar, then the sash form, which grabs the
        // remaining space.
        setLayout(Components.zeroMarginGridLayout(1));

        // focus listeners
        addFocusListener(onGainCallGotOverallFocus);

        // release the connections when the tab goes away
        addDisposeListener((DisposeEvent ev) -> {
            Logger.debug("disposing comparison tab");

            if (comparisonSet != null) {
                // Both ends of the set are detached when the widget is disposed;
                // openComparisonConfig relies on this when it disposes the old tab after building
                // its replacement.
                controller.getConnectionPool().detach(comparisonSet.getSourceConnection());
                controller.getConnectionPool().detach(comparisonSet.getTargetConnection());
            }
        });

        // Order matters: createToolBar assigns tiRunComparison and createConnectionTrees assigns
        // the viewers and linesComposite, which the restore callbacks and the drag-and-drop setup
        // below dereference.
        createToolBar(this);

        // the grid for the collection comparison settings
        sashForm = new DpiSashForm(this, SWT.SMOOTH | SWT.VERTICAL);
        sashForm.setLayout(DpiGridLayoutFactory.fillDefaults().create());
        sashForm.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

        createConnectionTrees(sashForm);
        createComparisonTable(sashForm);
        
        // restore
        if (!comparisonSet.getComparisons().isEmpty()) {
        	// remove the hint label
            hintLabel.dispose();
            
            // The set holds a single source and a single target connection, so the first row's
            // connection infos stand for every row.
            ComparisonConfigData comparisonConfig = comparisonSet.getComparisons().get(0);

            CollectionConfigData sourceCollectionConfig = comparisonConfig.getSourceConfig();
            ConnectionInfo sourceConnectionInfo = sourceCollectionConfig.getConnectionInfo();

            // Connection infos are read before reconnect so the manager can resolve the saved
            // infos.
            controller.getConnectionManager().readConnectionInfos(parent.getShell());

            // The callback receives the refreshed connection; a refreshed connection without a
            // client means the reconnect failed, so the run button is disabled and the loaded rows
            // are left untouched.
            controller.getConnectionManager().reconnect(sourceConnectionInfo, parent.getShell(), new ConnectionManager.RefreshCallback() {

                @SuppressWarnings("unchecked")
                @Override
                public void connectionRefreshed(Connection old, Connection refreshed) {
                    if (refreshed.getClient() == null) {
                        tiRunComparison.setEnabled(false);
                        return;
                    }

                    // connection passed the settings
                    controller.getConnectionPool().detach(comparisonSet.getSourceConnection());
                    // The previous source is detached before the set points at the refreshed one,
                    // and the refreshed one is then attached, so the pool releases the old
                    // connection and holds the new one.
                    comparisonSet.setSourceConnection(refreshed);
                    controller.getConnectionPool().attach(refreshed);
                    // Passing false makes handleNewConnection reinitialise colours instead of
                    // clearing the set, so the loaded comparisons survive the new tree input.
                    handleNewConnection(false, refreshed, sourceSelectionTreeViewer);

                    // Rows can be tied to tree items only when both trees have input, so restoring
                    // runs in whichever callback finds both connections set at that moment.
                    if (comparisonSet.getSourceConnection() != null && comparisonSet.getTargetConnection() != null) {
                        comparisonSet.restoreComparisons(sourceSelectionTreeViewer, targetSelectionTreeViewer, comparisonTableViewer, linesComposite);
                    }

                    boolean runEnabled = !comparisonSet.getComparisons().isEmpty();
                    tiRunComparison.setEnabled(runEnabled);
                }
                
            });

            CollectionConfigData targetCollectionConfig = comparisonConfig.getTargetConfig();
            ConnectionInfo targetConnectionInfo = targetCollectionConfig.getConnectionInfo();

            // Mirrors the source reconnect above for the target end and its tree.
            controller.getConnectionManager().reconnect(targetConnectionInfo, parent.getShell(), new ConnectionManager.RefreshCallback() {

                @Override
                public void connectionRefreshed(Connection old, Connection refreshed) {
                    if (refreshed.getClient() == null) {
                        tiRunComparison.setEnabled(false);
                        return;
                    }

                    // connection passed the settings
                    controller.getConnectionPool().detach(comparisonSet.getTargetConnection());
                    comparisonSet.setTargetConnection(refreshed);
                    controller.getConnectionPool().attach(refreshed);
                    handleNewConnection(false, refreshed, targetSelectionTreeViewer);

                    if (comparisonSet.getSourceConnection() != null && comparisonSet.getTargetConnection() != null) {
                        comparisonSet.restoreComparisons(sourceSelectionTreeViewer, targetSelectionTreeViewer, comparisonTableViewer, linesComposite);
                    }

                    boolean runEnabled = !comparisonSet.getComparisons().isEmpty();
                    tiRunComparison.setEnabled(runEnabled);
                }

            });
        }

        // add the DnD handling
        int operations = DND.DROP_MOVE;
        // LocalSelectionTransfer passes the selection object itself within this process; dragStart
        // stores it and the drop adapter reads it back.
        Transfer[] transferTypes = new Transfer[] { LocalSelectionTransfer.getTransfer() };

        // drag support
        sourceSelectionTreeViewer.addDragSupport(operations, transferTypes, new DragSourceAdapter() {

            @Override
            public void dragStart(DragSourceEvent event) {
                super.dragStart(event);
                // TreeViewer selections are TreeSelection, a StructuredSelection subclass, so this
                // cast holds.
                StructuredSelection structuredSelection = (StructuredSelection) sourceSelectionTreeViewer.getSelection();

                // The selection is published before validation, and performDrop later receives
                // this same object as its data.
                LocalSelectionTransfer.getTransfer().setSelection(structuredSelection);

                // Starting state: valid is false, so a connection node (neither a database nor a
                // collection) cancels the drag.
                if (!structuredSelection.isEmpty()) {
                    Object sel = structuredSelection.getFirstElement();

                    boolean valid = false;
                    // A database may be dragged while at least one of its collections is not yet a
                    // comparison source; a collection may be dragged only if no comparison
                    // includes it.
                    if (sel instanceof DatabaseNode) {
                        DatabaseNode databaseTreeItem = (DatabaseNode) sel;
                        valid = !comparisonSet.getAllCollectionsAreAlreadyComparisonSources(databaseTreeItem);
                    } else if (sel instanceof CollectionNode) {
                        CollectionNode collectionTreeItem = (CollectionNode) sel;
                        valid = !comparisonSet.isAlreadyIncludedInComparison(collectionTreeItem);
                    }

                    if (valid) {
                        // Expanding three levels creates the collection TreeItems under the
                        // dragged node, which TreeScanner.find must locate in performDrop.
                        sourceSelectionTreeViewer.expandToLevel(sel, 3);
                    } else {
                        // Setting doit to false cancels the drag, and clearing the selection
                        // removes the highlight from the rejected node.
                        event.doit = false;
                        sourceSelectionTreeViewer.setSelection(null);
                    }
                }
            }
        });

        // drop support
        ViewerDropAdapter listener = new ViewerDropAdapter(targetSelectionTreeViewer) {

            // Set by validateDrop to the hovered node when the drop is valid and to null
            // otherwise; performDrop reads it instead of asking for the current target.
            private Object targetObject;

            @Override
            public boolean validateDrop(Object target, int operation, TransferData transferType) {
                boolean valid = false;

                // Accepted kinds: database onto database and collection onto collection; any mixed
                // pair leaves valid false.
                if (LocalSelectionTransfer.getTransfer().isSupportedType(transferType)) {
                    StructuredSelection structuredSelection = (StructuredSelection) LocalSelectionTransfer.getTransfer().getSelection();
                    if (!structuredSelection.isEmpty()) {
                        Object source = structuredSelection.getFirstElement();
                        if (source instanceof DatabaseNode && target instanceof DatabaseNode) {
                            DatabaseNode sourceDatabaseTreeItem = (DatabaseNode) source;
                            DatabaseNode targetDatabaseTreeItem = (DatabaseNode) target;

                            // Valid unless every collection whose name appears in both databases
                            // is already a comparison target.
                            boolean allCommonCollectionsAreAlreadyComparisonTargets = comparisonSet.getAllCommonCollectionsAreAlreadyComparisonTargets(sourceDatabaseTreeItem, targetDatabaseTreeItem);

                            valid = !allCommonCollectionsAreAlreadyComparisonTargets;
                        } else if (source instanceof CollectionNode && target instanceof CollectionNode) {
                            CollectionNode targetCollectionTreeItem = (CollectionNode) target;

                            // Only the target collection is checked here; dragStart has already
                            // rejected a source collection that is in use.
                            valid = !comparisonSet.isAlreadyIncludedInComparison(targetCollectionTreeItem);
                        }
                    }
                }

                targetObject = valid ? target : null;
                return valid;
            }

            @SuppressWarnings("unchecked")
            @Override
            public boolean performDrop(Object data) {

                boolean dropPerformed = false;

                // data is the selection stored by dragStart through LocalSelectionTransfer.
                StructuredSelection sourceSelection = (StructuredSelection) data;
                if (!sourceSelection.isEmpty()) {
                    Object sourceObject = sourceSelection.getFirstElement();

                    if (sourceObject != null && targetObject != null) {
                        // comparisonSet.add takes TreeItems, so the model objects from the
                        // selection and from validateDrop are mapped back to their items.
                        TreeItem sourceTreeItem = TreeScanner.find(sourceSelectionTreeViewer.getTree().getItems(), sourceObject);

                        if (sourceTreeItem != null) {

                            TreeItem targetTreeItem = TreeScanner.find(targetSelectionTreeViewer.getTree().getItems(), targetObject);

                            if (targetTreeItem != null) {

                                boolean sourceIsDb = sourceTreeItem.getData() instanceof DatabaseNode;
                                boolean sourceIsColl = sourceTreeItem.getData() instanceof CollectionNode;
                                boolean targetIsDb = targetTreeItem.getData() instanceof DatabaseNode;
                                boolean targetIsColl = targetTreeItem.getData() instanceof CollectionNode;

                                // Database drop pairs collections by equal name: a source holding
                                // a, b, c dropped on a target holding b, c, d adds b to b and c to
                                // c, two rows.
                                if (sourceIsDb && targetIsDb) {

                                    DatabaseNode sourceDatabaseTreeItemData = (DatabaseNode) sourceTreeItem.getData();
                                    DatabaseNode targetDatabaseTreeItemData = (DatabaseNode) targetTreeItem.getData();
                                    // dragStart expanded the source; a collapsed target database has
                                    // no collection items yet, and expanding it creates them.
                                    targetSelectionTreeViewer.expandToLevel(targetDatabaseTreeItemData, 1);

                                    // Nested scan over both collection lists; Objects.equals also
                                    // pairs two null names.
                                    for (CollectionNode sourceCollectionTreeItemData : sourceDatabaseTreeItemData.getCollections()) {
                                        for (CollectionNode targetCollectionTreeItemData : targetDatabaseTreeItemData.getCollections()) {
                                            if (Objects.equals(sourceCollectionTreeItemData.getName(), targetCollectionTreeItemData.getName())) {
                                                TreeItem sourceCollectionTreeItem = TreeScanner.find(sourceSelectionTreeViewer.getTree().getItems(), sourceCollectionTreeItemData);
                                                if (sourceCollectionTreeItem != null) {
                                                    TreeItem targetCollectionTreeItem = TreeScanner.find(targetSelectionTreeViewer.getTree().getItems(), targetCollectionTreeItemData);
                                                    if (targetCollectionTreeItem != null) {

                                                        // Each new row starts with "{}" on both sides and
                                                        // CompareMode.ALL_FIELDS; it is marked unsaved and
                                                        // the table and run button are refreshed inside the
                                                        // loop, once per match.
                                                        comparisonSet.add(sourceCollectionTreeItem, "{}", targetCollectionTreeItem, "{}", true, null, ComparisonConfigData.CompareMode.ALL_FIELDS, null, null);
                                                        comparisonSet.setSaved(false);
                                                        comparisonSet.fillComparisonsTable(comparisonTableViewer);
                                                        boolean runEnabled = !comparisonSet.getComparisons().isEmpty();
                                                        tiRunComparison.setEnabled(runEnabled);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Set even when no names matched, so a database drop with no
                                    // common collections still disposes the hint and clears the
                                    // source selection.
                                    dropPerformed = true;
                                } else if (sourceIsColl && targetIsColl) {

                                    comparisonSet.add(sourceTreeItem, "{}", targetTreeItem, "{}", true, null, ComparisonConfigData.CompareMode.ALL_FIELDS, null, null);
                                    comparisonSet.setSaved(false);
                                    comparisonSet.fillComparisonsTable(comparisonTableViewer);
                                    boolean runEnabled = !comparisonSet.getComparisons().isEmpty();
                                    tiRunComparison.setEnabled(runEnabled);

                                    dropPerformed = true;
                                }

                                if (dropPerformed) {
                                	// The hint is disposed on the first successful drop only;
                                	// later drops find it already disposed.
                                	if (!hintLabel.isDisposed()) {
                                		hintLabel.dispose();
                                	}
                                    // Repaints the middle column so the new connector lines
                                    // appear.
                                    linesComposite.redraw();
                                }
                            }
                        }
                    }
                }

                if (dropPerformed) {
                    // Clearing the source selection after a drop lets the next drag start from a
                    // fresh selection.
                    sourceSelectionTreeViewer.setSelection(null);
                }

                return dropPerformed;
            }
        };

        // Feedback off stops insert-before/after markers; selection feedback highlights the
        // hovered target node instead.
        listener.setFeedbackEnabled(false);
        listener.setSelectionFeedbackEnabled(true);
        targetSelectionTreeViewer.addDropSupport(operations, transferTypes, listener);

        // make sure we paint the top level of the expanded nodes.
        sourceSelectionTreeViewer.addTreeListener(new ITreeViewerListener() {

            @Override
			public void treeCollapsed(TreeExpansionEvent event) {
            }

            @Override
			public void treeExpanded(TreeExpansionEvent event) {
                Object element = event.getElement();
                if (element instanceof ConnectionNode || element instanceof DatabaseNode) {
                    TreeItem expandedItem = TreeScanner.find(sourceSelectionTreeViewer.getTree().getItems(), element);
                    if (expandedItem != null) {
                        expandedItem.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
                    }
                }
            }

        });

        // Mirrors the source listener so expanded target nodes lose their blended background.
        targetSelectionTreeViewer.addTreeListener(new ITreeViewerListener() {

            @Override
			public void treeCollapsed(TreeExpansionEvent event) {
            }

            @Override
			public void treeExpanded(TreeExpansionEvent event) {
                Object element = event.getElement();
                if (element instanceof ConnectionNode || element instanceof DatabaseNode) {
                    TreeItem expandedItem = TreeScanner.find(targetSelectionTreeViewer.getTree().getItems(), element);
                    if (expandedItem != null) {
                        expandedItem.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
                    }
                }
            }

        });

        // draw the connector lines
        linesComposite.addPaintListener(new PaintListener() {

            // Each paint first classifies every row's endpoints by collapsed ancestor, blends
            // colours onto the collapsed ancestors, and then draws one connector per row from its
            // visible endpoint item.
            @Override
            public void paintControl(PaintEvent e) {

                // A collection item can be in both the collapsed-database set and the
                // collapsed-connection set; the colours map keeps the colour of the last row that
                // names the item.
                Set<TreeItem> sourceCollectionsInCollapsedConn = new HashSet<>();
                Set<TreeItem> targetCollectionsInCollapsedConn = new HashSet<>();
                Set<TreeItem> sourceCollectionsInCollapsedDb = new HashSet<>();
                Set<TreeItem> targetCollectionsInCollapsedDb = new HashSet<>();
                Map<TreeItem, Color> colours = new HashMap<>();
                for (ComparisonRow comparisonRow : comparisonSet.getComparisons()) {
                    TreeItem sourceTreeItem = comparisonRow.getSourceTreeItem();
                    if (sourceTreeItem != null && sourceTreeItem.getParentItem() != null) {
                        // Parent is the database item and grandparent the connection item; a
                        // collapsed ancestor hides the collection, so the line must end on that
                        // ancestor.
                        if (!sourceTreeItem.getParentItem().getExpanded()) {
                            sourceCollectionsInCollapsedDb.add(sourceTreeItem);
                            colours.put(sourceTreeItem, comparisonRow.getColour());
                        }
                        if (sourceTreeItem.getParentItem().getParentItem() != null) {
                            if (!sourceTreeItem.getParentItem().getParentItem().getExpanded()) {
                                sourceCollectionsInCollapsedConn.add(sourceTreeItem);
                                colours.put(sourceTreeItem, comparisonRow.getColour());
                            }
                        }
                    }
                    TreeItem targetTreeItem = comparisonRow.getTargetTreeItem();
                    if (targetTreeItem != null && targetTreeItem.getParentItem() != null) {
                        if (!targetTreeItem.getParentItem().getExpanded()) {
                            targetCollectionsInCollapsedDb.add(targetTreeItem);
                            colours.put(targetTreeItem, comparisonRow.getColour());
                        }
                        if (targetTreeItem.getParentItem().getParentItem() != null) {
                            if (!targetTreeItem.getParentItem().getParentItem().getExpanded()) {
                                targetCollectionsInCollapsedConn.add(targetTreeItem);
                                colours.put(targetTreeItem, comparisonRow.getColour());
                            }
                        }
                    }

                }

                // Per side, collapsed connections take precedence: if any source collection sits
                // under a collapsed connection, database-level blending is skipped for the source
                // side on this paint.
                Map<TreeItem, Color> sourceBlendedColours = null;
                if (!sourceCollectionsInCollapsedConn.isEmpty()) {
                    sourceBlendedColours = setBlendedConnBackgroundColour(sourceCollectionsInCollapsedConn, colours, parent.getDisplay());
                } else if (!sourceCollectionsInCollapsedDb.isEmpty()) {
                    sourceBlendedColours = setBlendedDbBackgroundColour(sourceCollectionsInCollapsedDb, colours, parent.getDisplay());
                }

                Map<TreeItem, Color> targetBlendedColours = null;
                if (!targetCollectionsInCollapsedConn.isEmpty()) {
                    targetBlendedColours = setBlendedConnBackgroundColour(targetCollectionsInCollapsedConn, colours, parent.getDisplay());
                } else if (!targetCollectionsInCollapsedDb.isEmpty()) {
                    targetBlendedColours = setBlendedDbBackgroundColour(targetCollectionsInCollapsedDb, colours, parent.getDisplay());
                }

                // draw the line for each comparison to be made.
                for (ComparisonRow comparisonRow : comparisonSet.getComparisons()) {

                    TreeItem sourceTreeItem = comparisonRow.getSourceTreeItem();
                    TreeItem targetTreeItem = comparisonRow.getTargetTreeItem();

                    if (sourceTreeItem != null && targetTreeItem != null) {

                        boolean sourceIsInCollapsedDb = sourceCollectionsInCollapsedDb.contains(sourceTreeItem);
                        boolean targetIsInCollapsedDb = targetCollectionsInCollapsedDb.contains(targetTreeItem);
                        boolean sourceIsInCollapsedConn = sourceCollectionsInCollapsedConn.contains(sourceTreeItem);
                        boolean targetIsInCollapsedConn = targetCollectionsInCollapsedConn.contains(targetTreeItem);

                        // Endpoint rectangle: the grandparent's bounds if the connection is
                        // collapsed, else the parent's if the database is collapsed, else the
                        // collection's own bounds.
                        Rectangle srcTreeItemBounds = (sourceIsInCollapsedConn ? sourceTreeItem.getParentItem().getParentItem().getBounds() : (sourceIsInCollapsedDb ? sourceTreeItem.getParentItem().getBounds() : sourceTreeItem.getBounds()));
                        Rectangle trgTreeItemBounds = (targetIsInCollapsedConn ? targetTreeItem.getParentItem().getParentItem().getBounds() : (targetIsInCollapsedDb ? targetTreeItem.getParentItem().getBounds() : targetTreeItem.getBounds()));

                        Rectangle selSrcCompBounds = sourceComposite.getBounds();
                        Rectangle selTrgCompBounds = targetComposite.getBounds();

                        // The source x is the right edge of sourceComposite and the target x the
                        // left edge of targetComposite, both turned into display coordinates
                        // through the sash.
                        Point selSrcCompDisplayLocation = sashForm.toDisplay(selSrcCompBounds.x - 2, selSrcCompBounds.y);
                        Point selTrgCompDisplayLocation = sashForm.toDisplay(selTrgCompBounds.x, selTrgCompBounds.y);

                        // the selected treeitem location
                        int srcJoinPointY = srcTreeItemBounds.y + (srcTreeItemBounds.height / 2);
                        // Each line meets the vertical middle of its item; bounds at y 40 with
                        // height 18 give a join point at 40 + 9 = 49 in tree coordinates.
                        int trgJoinPointY = trgTreeItemBounds.y + (trgTreeItemBounds.height / 2);

                        // the treeitem location, but in display coordinates.
                        Point srcDisplayJoinPoint = sourceSelectionTreeViewer.getTree().toDisplay(0, srcJoinPointY);
                        // Tree coordinates go to display coordinates and then into linesComposite
                        // coordinates, so lines follow scrolling in either tree.
                        Point trgDisplayJoinPoint = targetSelectionTreeViewer.getTree().toDisplay(0, trgJoinPointY);

                        Point srcCompPoint = linesComposite.toControl(selSrcCompDisplayLocation.x + selSrcCompBounds.width, srcDisplayJoinPoint.y);
                        Point trgCompPoint = linesComposite.toControl(selTrgCompDisplayLocation.x, trgDisplayJoinPoint.y);

                        // draw the line between the selected source and target treeitems
                        e.gc.setAntialias(SWT.ON);
                        // A 5-pixel gray line drawn under the 3-pixel coloured line gives each
                        // connector a 1-pixel gray edge on both sides.
                        e.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
                        e.gc.setLineWidth(5);
                        e.gc.drawLine(srcCompPoint.x, srcCompPoint.y, trgCompPoint.x, trgCompPoint.y);

                        // Blended colour cases: each branch checks that the map holds the needed
                        // ancestor, so a map built for the other level falls through to the next
                        // case and at last to the row's own colour.
                        if (sourceIsInCollapsedConn && targetIsInCollapsedConn && sourceBlendedColours != null && sourceTreeItem.getParentItem() != null && sourceBlendedColours.containsKey(sourceTreeItem.getParentItem().getParentItem())) {
                            e.gc.setForeground(sourceBlendedColours.get(sourceTreeItem.getParentItem().getParentItem()));
                        } else if (targetIsInCollapsedConn && sourceIsInCollapsedDb && sourceBlendedColours != null && sourceBlendedColours.containsKey(sourceTreeItem.getParentItem())) {
                            e.gc.setForeground(sourceBlendedColours.get(sourceTreeItem.getParentItem()));
                        } else if (sourceIsInCollapsedConn && targetIsInCollapsedDb && targetBlendedColours != null && targetBlendedColours.containsKey(targetTreeItem.getParentItem())) {
                            e.gc.setForeground(targetBlendedColours.get(targetTreeItem.getParentItem()));
                        } else if (sourceIsInCollapsedDb && targetIsInCollapsedDb && sourceBlendedColours != null && sourceBlendedColours.containsKey(sourceTreeItem.getParentItem())) {
                            e.gc.setForeground(sourceBlendedColours.get(sourceTreeItem.getParentItem()));
                        } else {
                            e.gc.setForeground(comparisonRow.getColour());
                        }
                        e.gc.setLineWidth(3);

                        e.gc.drawLine(srcCompPoint.x, srcCompPoint.y, trgCompPoint.x, trgCompPoint.y);
                    }
                }
            }

            /*
             * Set the colour of the element in the source/target tree, to a colour blended from the colours of its
             * children
             */
            private Map<TreeItem, Color> setBlendedConnBackgroundColour(Set<TreeItem> collectionsInCollapsedConn, Map<TreeItem, Color> colours, Device device) {
            	// map with key = conn tree item, value = list of collection tree items that belong to that connection
            	Map<TreeItem, List<TreeItem>> connToColls = new HashMap<>();
            	// Groups collections by their connection item, the grandparent, so each collapsed
            	// connection is coloured once from all comparisons beneath it.
            	for (TreeItem coll : collectionsInCollapsedConn) {
            		// get the grandparent of the collection node, this should be the connection node
            		TreeItem conn = coll.getParentItem().getParentItem();
            		List<TreeItem> colls = connToColls.get(conn);
            		if (colls == null) {
            			colls = new ArrayList<TreeItem>();
            			connToColls.put(conn, colls);
            		}
            		colls.add(coll);
            	}

                // Maps each collapsed connection item to the colour set on it, which paintControl
                // uses for the lines ending there.
                Map<TreeItem, Color> result = new HashMap<>();
                // for each collapsed connection node, blend the colours of the comparisons
                // of the collection nodes underneath it
                // and apply that as the background colour of that connection node
            	for (Map.Entry<TreeItem, List<TreeItem>> entry : connToColls.entrySet()) {
            		TreeItem conn = entry.getKey();
            		List<TreeItem> colls = entry.getValue();

            		List<Color> collColours = new ArrayList<Color>();
            		// Every item in the set got a colours entry in the same step that added it, so
            		// each list here holds at least one colour.
            		for (TreeItem coll : colls) {
                		if (colours.containsKey(coll)) {
                			collColours.add(colours.get(coll));
                		}
            		}
                	Color blendedColour = ColorSource.blendColours(device, collColours);
                	// The background stays until the connection is expanded and the tree listener
                	// resets it.
                	conn.setBackground(blendedColour);
                	result.put(conn, blendedColour);
				}
            	return result;
            }

            /*
             * Set the colour of the element in the source/target tree, to a colour blended from the colours of its
             * children
             */
            private Map<TreeItem, Color> setBlendedDbBackgroundColour(Set<TreeItem> collectionsInCollapsedDb, Map<TreeItem, Color> colours, Device device) {
            	// map with key = db tree item, value = list of collection tree items that belong to that database
            	Map<TreeItem, List<TreeItem>> dbToColls = new HashMap<>();
            	// Same grouping as for connections, one level up: the parent database item
            	// collects its collections.
            	for (TreeItem coll : collectionsInCollapsedDb) {
            		// get the parent of the collection node, this should be the database node
            		TreeItem db = coll.getParentItem();
            		List<TreeItem> dbColls = dbToColls.get(db);
            		if (dbColls == null) {
            			dbColls = new ArrayList<TreeItem>();
            			dbToColls.put(db, dbColls);
            		}
            		dbColls.add(coll);
            	}

                Map<TreeItem, Color> result = new HashMap<>();
                // for each collapsed database node, blend the colours of the comparisons
                // of the collection nodes underneath it
                // and apply that as the background colour of that database node
            	for (Map.Entry<TreeItem, List<TreeItem>> entry : dbToColls.entrySet()) {
            		TreeItem db = entry.getKey();
            		List<TreeItem> colls = entry.getValue();

            		List<Color> collColours = new ArrayList<Color>();
            		for (TreeItem coll : colls) {
                		if (colours.containsKey(coll)) {
                			collColours.add(colours.get(coll));
                		}
            		}
                	// Blends the comparison colours of the hidden collections into one background
                	// for the collapsed database item.
                	Color blendedColour = ColorSource.blendColours(device, collColours);
                	db.setBackground(blendedColour);
                	result.put(db, blendedColour);
				}
            	return result;
            }

        });

        // One listener serves all four scroll bars, because scrolling moves the tree items under
        // fixed line ends.
        SelectionAdapter treeScrollListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                linesComposite.redraw();
            }
        };
        // redraw lines when the source trees are scrolled up/down or left/right
        sourceSelectionTreeViewer.getTree().getVerticalBar().addSelectionListener(treeScrollListener);
        sourceSelectionTreeViewer.getTree().getHorizontalBar().addSelectionListener(treeScrollListener);

        // redraw lines when the target trees are scrolled up/down or left/right
        targetSelectionTreeViewer.getTree().getVerticalBar().addSelectionListener(treeScrollListener);
        targetSelectionTreeViewer.getTree().getHorizontalBar().addSelectionListener(treeScrollListener);

        // redraw lines when the source/target trees are expanded or collapsed.
        ITreeViewerListener treeListener = new ITreeViewerListener() {

            // Added after the background listeners, so an expansion first resets the item's
            // background and then repaints the lines.
            @Override
			public void treeCollapsed(TreeExpansionEvent event) {
                linesComposite.redraw();
            }

            @Override
			public void treeExpanded(TreeExpansionEvent event) {
                linesComposite.redraw();
            }

        };
        sourceSelectionTreeViewer.addTreeListener(treeListener);
        targetSelectionTreeViewer.addTreeListener(treeListener);

        // rebuild the context menus each time they are shown
        sourceSelectionMenu.addMenuListener(new MenuAdapter() {

            // The menu is rebuilt from scratch on each show so its items match the current
            // selection; an empty selection leaves it empty.
            @Override
            public void menuShown(MenuEvent e) {
                super.menuShown(e);

                for (MenuItem menuItem : sourceSelectionMenu.getItems()) {
                    menuItem.dispose();
                }

                ISelection sel = sourceSelectionTreeViewer.getSelection();
                if (sel.isEmpty()) {
                    return;
                }
                if (sel instanceof IStructuredSelection) {
                    IStructuredSelection structuredSelection = (IStructuredSelection) sel;
                    Object obj = structuredSelection.getFirstElement();
                    if (obj instanceof CollectionNode) {
                        final CollectionNode collectionNode = (CollectionNode) obj;
                        // Null when no comparison uses this collection as its source; the menu
                        // items capture this value, and the configure and remove items are
                        // disabled for null.
                        final ComparisonRow comparisonRow = comparisonSet.getComparisonWithSource(collectionNode);

                        {
                            MenuItem configureMenuItem = new AccMenuItem(sourceSelectionMenu, SWT.NONE);
                            configureMenuItem.setText("&Configure...");
                            configureMenuItem.setEnabled(comparisonRow != null);
                            configureMenuItem.addSelectionListener(new SelectionAdapter() {

                                @Override
                                public void widgetSelected(SelectionEvent e) {
                                    doConfigureComparison(comparisonRow);
                                }

                            });

                            new MenuItem(sourceSelectionMenu, SWT.SEPARATOR);

                            MenuItem removeMenuItem = new AccMenuItem(sourceSelectionMenu, SWT.NONE);
                            removeMenuItem.setText("R&emove from comparison list");
                            removeMenuItem.setEnabled(comparisonRow != null);
                            removeMenuItem.addSelectionListener(new SelectionAdapter() {

                                @Override
                                public void widgetSelected(SelectionEvent e) {
                                    doRemoveFromComparisonList(comparisonRow);
                                }

                            });

                            // The configure item is the menu default, matching the double-click
                            // action on a tree item.
                            sourceSelectionMenu.setDefaultItem(configureMenuItem);
                        }
                        
                        new MenuItem(sourceSelectionMenu, SWT.SEPARATOR);

                    }
                    
                    // Disconnect is offered for any selected node, including database and
                    // connection nodes.
                    MenuItem disconnectMenuItem = new AccMenuItem(sourceSelectionMenu, SWT.NONE);
                    disconnectMenuItem.setText("&Disconnect");
                    disconnectMenuItem.addSelectionListener(new SelectionAdapter() {

                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // The pool drops the connection, the set forgets it, and the stack
                            // shows the connect placeholder again.
                            controller.getConnectionPool().detach(comparisonSet.getSourceConnection());
                            comparisonSet.setSourceConnection(null);
                            sourceStack.topControl = selectSourceContainer;
                            sourceComposite.layout();
                        }

                    });

                }
            }
        });

        targetSelectionMenu.addMenuListener(new MenuAdapter() {

            // Mirrors the source menu, looking rows up by target collection instead.
            @Override
            public void menuShown(MenuEvent e) {
                super.menuShown(e);

                for (MenuItem menuItem : targetSelectionMenu.getItems()) {
                    menuItem.dispose();
                }

                ISelection sel = targetSelectionTreeViewer.getSelection();
                if (sel.isEmpty()) {
                    return;
                }
                if (sel instanceof IStructuredSelection) {
                    IStructuredSelection structuredSelection = (IStructuredSelection) sel;
                    Object obj = structuredSelection.getFirstElement();
                    if (obj instanceof CollectionNode) {
                        final CollectionNode collectionNode = (CollectionNode) obj;
                        final ComparisonRow comparisonRow = comparisonSet.getComparisonWithTarget(collectionNode);

                        {
                            MenuItem configureMenuItem = new AccMenuItem(targetSelectionMenu, SWT.NONE);
                            configureMenuItem.setText("&Configure...");
                            configureMenuItem.setEnabled(comparisonRow != null);
                            configureMenuItem.addSelectionListener(new SelectionAdapter() {

                                @Override
                                public void widgetSelected(SelectionEvent e) {
                                    doConfigureComparison(comparisonRow);
                                }

                            });

                            new MenuItem(targetSelectionMenu, SWT.SEPARATOR);

                            MenuItem removeMenuItem = new AccMenuItem(targetSelectionMenu, SWT.NONE);
                            removeMenuItem.setText("&Remove from comparison list");
                            removeMenuItem.setEnabled(comparisonRow != null);
                            removeMenuItem.addSelectionListener(new SelectionAdapter() {

                                @Override
                                public void widgetSelected(SelectionEvent e) {
                                    doRemoveFromComparisonList(comparisonRow);
                                }

                            });
                            targetSelectionMenu.setDefaultItem(configureMenuItem);
                        }
                        new MenuItem(targetSelectionMenu, SWT.SEPARATOR);
                    }
                    
                    MenuItem disconnectMenuItem = new AccMenuItem(targetSelectionMenu, SWT.NONE);
                    disconnectMenuItem.setText("&Disconnect");
                    disconnectMenuItem.addSelectionListener(new SelectionAdapter() {

                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            controller.getConnectionPool().detach(comparisonSet.getTargetConnection());
                            comparisonSet.setTargetConnection(null);
                            targetStack.topControl = selectTargetContainer;
                            targetComposite.layout();
                        }

                    });

                }
            }

        });

        // move to the associated row on the comparison table when a tree item is selected
        sourceSelectionTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            // Selecting a collection that a comparison uses as its source selects that row in the
            // table; reveal is true, so the table scrolls to it.
            @Override
			public void selectionChanged(SelectionChangedEvent event) {
                TreeItem[] sel = sourceSelectionTreeViewer.getTree().getSelection();
                if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
                    return;
                }

                if (!(sel[0].getData() instanceof CollectionNode)) {
                    return;
                }

                ComparisonRow row = comparisonSet.getComparisonWithSource((CollectionNode) sel[0].getData());
                if (row == null) {
                    return;
                }

                comparisonTableViewer.setSelection(new StructuredSelection(row), true);
            }
        });

        // move to the associated row on the comparison table when a tree item is selected
        targetSelectionTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            // Same as the source sync, matching the row by target collection.
            @Override
			public void selectionChanged(SelectionChangedEvent event) {
                TreeItem[] sel = targetSelectionTreeViewer.getTree().getSelection();
                if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
                    return;
                }

                if (!(sel[0].getData() instanceof CollectionNode)) {
                    return;
                }

                ComparisonRow row = comparisonSet.getComparisonWithTarget((CollectionNode) sel[0].getData());
                if (row == null) {
                    return;
                }

                comparisonTableViewer.setSelection(new StructuredSelection(row), true);
            }
        });

        sourceSelectionTreeViewer.addDoubleClickListener(new IDoubleClickListener() {

            // Double-clicking a collection that has a comparison opens the configure dialog for
            // that row; other nodes do nothing.
            @Override
			public void doubleClick(DoubleClickEvent event) {
                TreeItem[] sel = sourceSelectionTreeViewer.getTree().getSelection();
                if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
                    return;
                }

                if (!(sel[0].getData() instanceof CollectionNode)) {
                    return;
                }

                ComparisonRow row = comparisonSet.getComparisonWithSource((CollectionNode) sel[0].getData());
                if (row == null) {
                    return;
                }

                doConfigureComparison(row);
            }

        });

        targetSelectionTreeViewer.addDoubleClickListener(new IDoubleClickListener() {

            @Override
			public void doubleClick(DoubleClickEvent event) {
                TreeItem[] sel = targetSelectionTreeViewer.getTree().getSelection();
                if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
                    return;
                }

                if (!(sel[0].getData() instanceof CollectionNode)) {
                    return;
                }

                ComparisonRow row = comparisonSet.getComparisonWithTarget((CollectionNode) sel[0].getData());
                if (row == null) {
                    return;
                }

                doConfigureComparison(row);
            }

        });

        sashForm.pack();
    }

	/**
	 * Builds the toolbar row: open and save on the left, then a spacer and the run button.
	 */
	private void createToolBar(Composite parent) {
        Composite toolBarComposite = new Composite(parent, SWT.NONE);
        toolBarComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).indent(0, 5).create());
        toolBarComposite.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).create());

        ToolBar toolBar = new ToolBar(toolBarComposite, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(DpiGridDataFactory.fillDefaults().create());
        // Focus on the toolbar, as on the other controls wired to this listener, lets the
        // controller re-enable its toolbar items.
        toolBar.addFocusListener(onGainCallGotOverallFocus);

        ToolItem tiLoadConfig = new ToolItem(toolBar, SWT.PUSH);
        tiLoadConfig.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
        tiLoadConfig.setToolTipText("Open a comparison configuration");
        tiLoadConfig.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opening a file replaces this tab with a new ComparisonTab, so nothing after this
                // call may rely on this instance.
                openComparisonConfig();
            }

        });

        ToolItem tiSaveConfig = new ToolItem(toolBar, SWT.PUSH);
        tiSaveConfig.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
        tiSaveConfig.setToolTipText("Save a comparison configuration");
        tiSaveConfig.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                saveComparisonConfig();
            }

        });
        
        ToolItem tiSep = new ToolItem(toolBar, SWT.SEPARATOR);
        // A separator widened to 16 logical pixels, converted for the screen scaling, spaces the
        // run button apart from the file buttons.
        tiSep.setWidth(SwtUtils.logical2PhysicalX(16));

        // Disabled, zero-sized label used as the separator's control.
        Label dummyLabel1 = new Label(toolBar, SWT.NONE);
        dummyLabel1.setEnabled(false);
        dummyLabel1.setSize(0, 0);
        tiSep.setControl(dummyLabel1);

        tiRunComparison = new ToolItem(toolBar, SWT.PUSH);
        tiRunComparison.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
        tiRunComparison.setToolTipText("Run comparison");
        tiRunComparison.setText("Run comparison");
        tiRunComparison.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Hands the whole set to the controller, which builds the results tabs.
                controller.createResultsTabs(comparisonSet);
            }

        });
    }

    /**
     * Builds the five-column row of source tree, connector column and target tree, each side
     * starting as a connect placeholder.
     */
    private void createConnectionTrees(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.addFocusListener(onGainCallGotOverallFocus);
        // Five equal columns with no horizontal spacing: each side spans two and the middle column
        // one, so the connector area is a fifth of the width.
        container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(5).equalWidth(true).spacing(0, LayoutConstants.getSpacing().x).create());

        Label lblSource = new Label(container, SWT.NONE);
        lblSource.setText("Source connection:");
        lblSource.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).grab(true, false).create());

        // just a spacer
        new Label(container, SWT.NONE);

        Label lblTarget = new Label(container, SWT.NONE);
        lblTarget.setText("Target connection:");
        lblTarget.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).grab(true, false).create());

        // left composite
        sourceComposite = new Composite(container, SWT.NONE);
        sourceComposite.addFocusListener(onGainCallGotOverallFocus);
        // A StackLayout lets the placeholder and the tree share one grid cell; handleNewConnection
        // and the disconnect item switch topControl and call layout.
        sourceComposite.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).grab(true, true).create());
        sourceStack = new StackLayout();
        sourceComposite.setLayout(sourceStack);

        selectSourceContainer = new Composite(sourceComposite, SWT.NONE);
        selectSourceContainer.addPaintListener(new PaintListener() {

        	@Override
        	public void paintControl(PaintEvent e) {
        		// Fills the placeholder and draws a dashed rounded frame inset by 3 logical
        		// pixels; at a width of 200 physical pixels with a margin of 3, the frame runs
        		// from x 3 with width 193.
        		Point size = selectSourceContainer.getSize();
        		int margin = SwtUtils.logical2PhysicalX(3);
        		e.gc.setLineStyle(SWT.LINE_DASH);
        		e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        		e.gc.fillRectangle(0, 0, size.x, size.y);
        		e.gc.drawRoundRectangle(margin, margin, size.x - 2 * margin - 1, size.y - 2 * margin - 1, 2 * margin, 2 * margin);
        	}

        });
        selectSourceContainer.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(-1, 20).margins(10, 0).create());

        // Empty labels above and below grab the free vertical space, centring the message and
        // button.
        new Label(selectSourceContainer, SWT.NONE).setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        Label lblConnectSource = new Label(selectSourceContainer, SWT.WRAP);
        lblConnectSource.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, false).create());
        lblConnectSource.setAlignment(SWT.CENTER);
        lblConnectSource.setText("Please select source server for the comparison");
        Button selectSourceConnectionButton = new Button(selectSourceContainer, SWT.FLAT);
        selectSourceConnectionButton.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).create());
        selectSourceConnectionButton.setText("Connect to server");
        selectSourceConnectionButton.addFocusListener(onGainCallGotOverallFocus);
        new Label(selectSourceContainer, SWT.NONE).setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        
        // SWT.SINGLE keeps one selected node, which is what the drag, menu and selection handlers
        // read as the first element.
        sourceSelectionTreeViewer = new TreeViewer(sourceComposite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        sourceSelectionTreeViewer.getTree().setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

        sourceConnectionTreeContentProvider = new ConnectionTreeContentProvider(sourceSelectionTreeViewer, sourceSelectionTreeViewer.getTree().getDisplay());
        sourceSelectionTreeViewer.setContentProvider(sourceConnectionTreeContentProvider);
        sourceSelectionTreeViewer.setLabelProvider(new ConnectionTreeLabelProvider());
        // Setting new input expands it two levels, so the connection's databases show at once.
        sourceSelectionTreeViewer.setAutoExpandLevel(2);

        // Empty menu attached here; its listener fills it each time it is shown.
        sourceSelectionMenu = new Menu(sourceSelectionTreeViewer.getTree());
        sourceSelectionTreeViewer.getTree().setMenu(sourceSelectionMenu);

        sourceSelectionTreeViewer.getTree().addFocusListener(onGainCallGotOverallFocus);

        // The placeholder is shown until a connection is chosen.
        sourceStack.topControl = selectSourceContainer;

        // middle composite containing the lines
        linesComposite = new Composite(container, SWT.NONE);
        // Its grid layout only places the hint label; the connectors are drawn by the paint
        // listener added in the constructor.
        linesComposite.setLayoutData(DpiGridDataFactory.fillDefaults().span(1, 1).grab(true, true).create());
        linesComposite.setLayout(DpiGridLayoutFactory.fillDefaults().create());

		hintLabel = new Label(linesComposite, SWT.WRAP | SWT.CENTER);
		hintLabel.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).align(SWT.CENTER, SWT.CENTER).create());
		hintLabel.setText("→\nDrag source onto target to add to the comparison\n\nOnce added, right click the collection on either side or on the row below to edit");
		// Matching the column's background keeps the hint from showing as a separate box.
		hintLabel.setBackground(linesComposite.getBackground());
        
        // right composite
        targetComposite = new Composite(container, SWT.NONE);
        targetComposite.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).grab(true, true).create());
        targetStack = new StackLayout();
        targetComposite.setLayout(targetStack);

        selectTargetContainer = new Composite(targetComposite, SWT.NONE);
        selectTargetContainer.addPaintListener(new PaintListener() {

        	@Override
        	public void paintControl(PaintEvent e) {
        		Point size = selectTargetContainer.getSize();
        		int margin = SwtUtils.logical2PhysicalX(3);
        		e.gc.setLineStyle(SWT.LINE_DASH);
        		e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        		e.gc.fillRectangle(0, 0, size.x, size.y);
        		e.gc.drawRoundRectangle(margin, margin, size.x - 2 * margin - 1, size.y - 2 * margin - 1, 2 * margin, 2 * margin);
        	}

        });
        selectTargetContainer.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(-1, 20).margins(10, 0).create());

        new Label(selectTargetContainer, SWT.NONE).setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        Label lblConnectTarget = new Label(selectTargetContainer, SWT.WRAP);
        lblConnectTarget.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, false).create());
        lblConnectTarget.setAlignment(SWT.CENTER);
        lblConnectTarget.setText("Please select target server for the comparison");
        Button selectTargetConnectionButton = new Button(selectTargetContainer, SWT.FLAT);
        selectTargetConnectionButton.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).create());
        selectTargetConnectionButton.setText("Connect to server");
        selectTargetConnectionButton.addFocusListener(onGainCallGotOverallFocus);
        new Label(selectTargetContainer, SWT.NONE).setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

        targetSelectionTreeViewer = new TreeViewer(targetComposite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        targetSelectionTreeViewer.getTree().setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

        // Unlike the source provider this stays local, since nothing preselects target nodes.
        ConnectionTreeContentProvider targetConnectionTreeContentProvider = new ConnectionTreeContentProvider(targetSelectionTreeViewer, targetSelectionTreeViewer.getTree().getDisplay());
        targetSelectionTreeViewer.setContentProvider(targetConnectionTreeContentProvider);
        targetSelectionTreeViewer.setLabelProvider(new ConnectionTreeLabelProvider());
        targetSelectionTreeViewer.setAutoExpandLevel(2);

        targetSelectionMenu = new Menu(targetSelectionTreeViewer.getTree());
        targetSelectionTreeViewer.getTree().setMenu(targetSelectionMenu);

        targetSelectionTreeViewer.getTree().addFocusListener(onGainCallGotOverallFocus);

        // The target side also starts with its connect placeholder.
        targetStack.topControl = selectTargetContainer;

        selectSourceConnectionButton.addSelectionListener(new SelectionAdapter() {
			
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                gotOverallFocus();
                // The connection manager dialog returns the chosen connection; a null result
                // leaves the set and pool untouched.
                Connection connection = controller.getConnectionManager().show(parent.getShell());
                if (connection != null) {
                    // The old source is detached before the new one is set and attached, the same
                    // order as the restore callbacks.
                    controller.getConnectionPool().detach(comparisonSet.getSourceConnection());
                    comparisonSet.setSourceConnection(connection);
                    controller.getConnectionPool().attach(connection);
                    // Passing true clears all comparisons if the tree was showing a different
                    // connection, since rows refer to items of the old tree.
                    handleNewConnection(true, connection, sourceSelectionTreeViewer);
                }
            }

		});

        // Mirrors the source button for the target side.
        selectTargetConnectionButton.addSelectionListener(new SelectionAdapter() {
			
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                gotOverallFocus();
                Connection connection = controller.getConnectionManager().show(parent.getShell());
                if (connection != null) {
                    controller.getConnectionPool().detach(comparisonSet.getTargetConnection());
                    comparisonSet.setTargetConnection(connection);
                    controller.getConnectionPool().attach(connection);
                    handleNewConnection(true, connection, targetSelectionTreeViewer);
                }
            }

		});

    }

    /**
     * Shows a connection in the given tree, either of the two; it is compared by identity to
     * decide which stack to switch. Does nothing if the tree already shows an equal connection. A new comparison clears all comparisons; a restore
     * only reinitialises colours.
     */
    private void handleNewConnection(boolean isNewComparison, Connection connection, TreeViewer treeViewer) {
        // new connection
        ConnectionNode newItem = new ConnectionNode(connection, false);

        // Tree input is a one-element list; comparing it with the current input, by ConnectionNode
        // equality, detects a reselection of the same connection, which then leaves comparisons,
        // tree and stack unchanged.
        List<ConnectionNode> newItemList = Lists.newArrayList(newItem);
        if (!newItemList.equals(treeViewer.getInput())) {
            if (isNewComparison) {
                comparisonSet.clear();
            } else {
                comparisonSet.initColours();
            }
            // The table is refreshed before the tree input is replaced, so it matches the cleared
            // or recoloured set.
            comparisonSet.fillComparisonsTable(comparisonTableViewer);

            treeViewer.setInput(newItemList);

            // Repaints the middle column after the input change.
            linesComposite.redraw();

            // Identity comparison picks which stack to switch to show the tree in place of the
            // placeholder.
            if (treeViewer == sourceSelectionTreeViewer) {
                sourceStack.topControl = sourceSelectionTreeViewer.getTree();
                sourceComposite.layout();
            } else if (treeViewer == targetSelectionTreeViewer) {
                targetStack.topControl = targetSelectionTreeViewer.getTree();
                targetComposite.layout();
            }
        }
    }

    /**
     * Builds the lower sash pane: the comparison table with Configure and Remove buttons, its
     * context menu, double-click and key handling.
     */
    private void createComparisonTable(Composite parent) {
        Composite collectionSelectionComposite = new Composite(parent, SWT.NONE);
        collectionSelectionComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).span(5, 2).hint(400, 150).minSize(200, 150).create());
        collectionSelectionComposite.setLayout(DpiGridLayoutFactory.fillDefaults().extendedMargins(5, 5, 5, 5).numColumns(2).create());

        Label lblInfo = new Label(collectionSelectionComposite, SWT.NONE);
        lblInfo.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
        lblInfo.setText("The following comparisons will be run:");

        Composite containerTable = new Composite(collectionSelectionComposite, SWT.NONE);
        containerTable.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

        // No SWT.MULTI style, so the table holds at most one selected row.
        comparisonsTable = new Table(containerTable, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        comparisonsTable.setHeaderVisible(true);
        comparisonsTable.setLinesVisible(true);
        comparisonsTable.addFocusListener(onGainCallGotOverallFocus);

        TableColumn col1 = new TableColumn(comparisonsTable, SWT.NONE);
        col1.setText("Source database");
        TableColumn col2 = new TableColumn(comparisonsTable, SWT.NONE);
        col2.setText("Source collection");
        TableColumn col3 = new TableColumn(comparisonsTable, SWT.NONE);
        col3.setAlignment(SWT.CENTER);
        col3.setText("Compare with");
        TableColumn col4 = new TableColumn(comparisonsTable, SWT.NONE);
        col4.setText("Target database");
        TableColumn col5 = new TableColumn(comparisonsTable, SWT.NONE);
        col5.setText("Target collection");

        // Column weights 3, 3, 1, 3, 3 total 13: at 650 pixels the arrow column gets 50 and each
        // name column 150.
        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        tableColumnLayout.setColumnData(col1, new ColumnWeightData(3));
        tableColumnLayout.setColumnData(col2, new ColumnWeightData(3));
        tableColumnLayout.setColumnData(col3, new ColumnWeightData(1));
        tableColumnLayout.setColumnData(col4, new ColumnWeightData(3));
        tableColumnLayout.setColumnData(col5, new ColumnWeightData(3));

        containerTable.setLayout(tableColumnLayout);

        comparisonTableViewer = new TableViewer(comparisonsTable);

        TableViewerColumn sourceDatabaseColumn = new TableViewerColumn(comparisonTableViewer, col1);
        sourceDatabaseColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                // Each element is a ComparisonRow from the set's list, so the cast holds for every
                // label provider here.
                return ((ComparisonRow) element).getSourceConfig().getDatabaseName();
            }

        });

        TableViewerColumn sourceCollectionColumn = new TableViewerColumn(comparisonTableViewer, col2);
        sourceCollectionColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                return ((ComparisonRow) element).getSourceConfig().getCollectionName();
            }

        });

        TableViewerColumn comparisonColumn = new TableViewerColumn(comparisonTableViewer, col3);
        comparisonColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                return "→";
            }
        });

        TableViewerColumn targetDatabaseColumn = new TableViewerColumn(comparisonTableViewer, col4);
        targetDatabaseColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                return ((ComparisonRow) element).getTargetConfig().getDatabaseName();
            }

        });

        TableViewerColumn targetCollectionColumn = new TableViewerColumn(comparisonTableViewer, col5);
        targetCollectionColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                return ((ComparisonRow) element).getTargetConfig().getCollectionName();
            }

        });

        comparisonsTableMenu = new Menu(comparisonTableViewer.getTable());
        comparisonTableViewer.getTable().setMenu(comparisonsTableMenu);

        comparisonTableViewer.setContentProvider(ArrayContentProvider.getInstance());
        // The set's live list is the input; fillComparisonsTable refreshes the viewer after the
        // list changes.
        comparisonTableViewer.setInput(comparisonSet.getComparisons());

        // Rebuilt on each show; both items are disabled when no row is selected.
        comparisonsTableMenu.addMenuListener(new MenuAdapter() {

            @Override
            public void menuShown(MenuEvent e) {
                super.menuShown(e);

                for (MenuItem menuItem : comparisonsTableMenu.getItems()) {
                    menuItem.dispose();
                }

                ISelection sel = comparisonTableViewer.getSelection();

                MenuItem configureMenuItem = new AccMenuItem(comparisonsTableMenu, SWT.NONE);
                configureMenuItem.setText("&Configure...");
                configureMenuItem.setEnabled(!sel.isEmpty());
                configureMenuItem.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        configureComparison();
                    }

                });

                MenuItem removeMenuItem = new AccMenuItem(comparisonsTableMenu, SWT.NONE);
                removeMenuItem.setText("&Remove from comparison list");
                removeMenuItem.setEnabled(!sel.isEmpty());
                removeMenuItem.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        removeFromComparisonList();
                    }

                });

            }

        });

        // Narrow column of buttons to the right of the table.
        Composite buttonComposite = new Composite(collectionSelectionComposite, SWT.NONE);
        buttonComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(false, true).create());
        buttonComposite.setLayout(Components.zeroMarginGridLayout(1));

        btnConfigure = new Button(buttonComposite, SWT.PUSH);
        btnConfigure.setText("&Configure...");
        btnConfigure.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        btnConfigure.addFocusListener(onGainCallGotOverallFocus);
        btnConfigure.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Buttons report focus first, so the controller's toolbar state is updated before
                // the action runs.
                gotOverallFocus();
                configureComparison();
            }

        });

        btnRemove = new Button(buttonComposite, SWT.PUSH);
        btnRemove.setText("R&emove");
        btnRemove.addFocusListener(onGainCallGotOverallFocus);
        btnRemove.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        btnRemove.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                gotOverallFocus();
                removeFromComparisonList();
            }

        });

        comparisonsTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // Double-click opens the configure dialog; with no row selected,
                // configureComparison falls back to the first row.
                configureComparison();
            }

        });

        comparisonsTable.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // Delete removes and Enter configures; doit is set to false so the table does not
                // also handle the key.
                if (e.keyCode == SWT.DEL) {
                    e.doit = false;
                    removeFromComparisonList();
                } else if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    e.doit = false;
                    configureComparison();
                }
            }

        });

    }

    /**
     * Configures the selected row; with no selection it selects row 0 and retries, so an empty
     * table does nothing and a non-empty one opens its first row.
     */
    private void configureComparison() {
        TableItem[] sel = comparisonsTable.getSelection();
        if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
            comparisonsTable.setSelection(0);

            sel = comparisonsTable.getSelection();
            if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
                return;
            }
        }

        // TableViewer stores each row's element as its item data, so this is the ComparisonRow.
        ComparisonRow comparisonRow = (ComparisonRow) sel[0].getData();
        doConfigureComparison(comparisonRow);
    }

    /**
     * Opens the configure dialog for a row, supplying a schema of its source collection: from
     * schemaDocs when cached, otherwise from a scan that fills the dialog when it finishes. A null
     * row returns at once.
     */
    private void doConfigureComparison(ComparisonRow comparisonRow) {
        if (comparisonRow == null) {
            return;
        }

        ComparisonConfigDialog dlg = new ComparisonConfigDialog(comparisonsTable.getShell(), comparisonRow);

        final Display display = sashForm.getDisplay();
        
        if (schemaDocs.containsKey(comparisonRow)) {
            Document schemaDoc = schemaDocs.get(comparisonRow);
            dlg.setSchemaDoc(schemaDoc);
        } else {
            // A new MongoDB scanner reads the row's source database and collection through the
            // set's source connection.
            SchemaScanner sourceSchemaScanner = new SchemaScannerMongoDB();

            sourceSchemaScanner.readAndScanDocuments(comparisonSet.getSourceConnection(), comparisonRow.getSourceConfig().getDatabaseName(), comparisonRow.getSourceConfig().getCollectionName(), 3, true, (schemaDocument, errorOccurred) -> {
                // Errors and a disposed display are ignored, leaving the dialog without a schema
                // and the cache empty for that row.
                if (errorOccurred) {
                    // do nothing;
                } else if (display.isDisposed()) {
                    // do nothing;
                } else {
                    // asyncExec runs the cache update and setSchemaDoc on the UI thread, whichever
                    // thread delivers the scan result.
                    display.asyncExec(() -> {
                        schemaDocs.put(comparisonRow, schemaDocument);
                        dlg.setSchemaDoc(schemaDocument);
                    });
                }
            });
        }

        // The set is marked unsaved only when the dialog closes with OK.
        if (dlg.open() == Window.OK) {
            comparisonSet.setSaved(false);
        }
    }

    /**
     * Removes the table's selected row; the cast is guarded so any other selection kind does
     * nothing.
     */
    private void removeFromComparisonList() {
        ISelection sel = comparisonTableViewer.getSelection();
        if (sel.isEmpty() || !(sel instanceof IStructuredSelection)) {
            return;
        }

        IStructuredSelection structuredSelection = (IStructuredSelection) sel;

        // Only ComparisonRow elements are kept; with a single-select table the list has at most
        // one entry.
        List<ComparisonRow> compRows = new ArrayList<>();
        for (Object obj : structuredSelection.toList()) {
            if (obj instanceof ComparisonRow) {
                compRows.add((ComparisonRow) obj);
            }
        }

        doRemoveFromComparisonList(compRows);

    }

    /**
     * Wraps a single row so the menu handlers share the list removal path.
     */
    private void doRemoveFromComparisonList(ComparisonRow comparisonRow) {
        List<ComparisonRow> rows = new ArrayList<>();
        rows.add(comparisonRow);
        doRemoveFromComparisonList(rows);
    }

    /**
     * Removes the rows and brings the whole tab up to date; an empty list still refreshes the
     * table and clears all selections.
     */
    private void doRemoveFromComparisonList(List<ComparisonRow> comparisonRows) {
        for (ComparisonRow compRow : comparisonRows) {
            comparisonSet.remove(compRow);
            comparisonSet.setSaved(false);
        }

        // After removal the table is refreshed, all three selections are cleared, the run button
        // follows the new row count and the lines are repainted so the removed connector
        // disappears.
        comparisonSet.fillComparisonsTable(comparisonTableViewer);
        sourceSelectionTreeViewer.setSelection(null);
        targetSelectionTreeViewer.setSelection(null);
        comparisonTableViewer.setSelection(null);
        boolean runEnabled = !comparisonSet.getComparisons().isEmpty();
        tiRunComparison.setEnabled(runEnabled);
        linesComposite.redraw();
    }

    /**
     * Saves the comparison config of this tab.
     */
    public void saveComparisonConfig() {
        if (comparisonSet == null) {
            return;
        }

        try {
            boolean proceedWithSave = true;

            // A set with no file yet asks for a path; cancelling the dialog ends the save with
            // nothing written.
            if (comparisonSet.getFile() == null) {
                proceedWithSave = false;

                FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
                // setOverwrite(true) makes the dialog ask before replacing an existing file.
                dlg.setOverwrite(true);
                dlg.setText("Save comparison");
                dlg.setFilterExtensions(new String[]{"*.3tdcc"});
                dlg.setFilterNames(new String[]{"3T Data Compare & Sync Comparison"});
                dlg.setFileName(comparisonSet.getName());

                String file = dlg.open();

                if (file != null) {
                    // The path is stored before writing, so after a failed write the next save
                    // reuses it without asking.
                    comparisonSet.setFile(Paths.get(file));
                    proceedWithSave = true;
                }
            }

            if (!proceedWithSave) {
                return;
            }
            
            // A write failure is shown with the target path; on success the tab text is updated
            // from the set's name.
            if (!doSaveComparisonConfig()) {
                MessageDialog.openError(getShell(), "Unable to save comparison", "Unable to save comparison to '" + comparisonSet.getFile() + "'.");
                return;
            }
            containerTab.setText(comparisonSet.getName());
        } catch (Exception ex) {
            // Any other exception, including one from the file dialog, is shown with its message.
            MessageDialog.openError(getShell(), "Unable to save comparison", "Unable to save comparison: " + ex.getMessage());
        }
    }

    /**
     * Writes the set as one zip entry holding the XStream XML of toMap(), returning false and
     * logging on any exception.
     */
    private boolean doSaveComparisonConfig() {
        try {
            // The stream replaces any existing file; try-with-resources closes the zip even if
            // toXML throws.
            try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(comparisonSet.getFile())))) {
                out.putNextEntry(new ZipEntry("3t.datacompare.comparisonfile"));
                Map<String, Object> map = comparisonSet.toMap();
                xStream.toXML(map, out);

                // The set is marked saved only after the XML has been written.
                comparisonSet.setSaved(true);
                return true;
            }
        } catch (Exception e) {
            Logger.error(e, "Unable to save file '" + comparisonSet.getFile() + "'.");
            return false;
        }
    }

    /**
     * Opens up an existing comparison config for editing.
     */
    public void openComparisonConfig() {
        // Lets the user pick a file and, if it loads, rebuilds the tab around the loaded set; any
        // throwable is shown as a generic error and logged.
        try {
            FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
            dlg.setText("Load Comparison");
            // Three filters: the current extension, an older one and all files.
            dlg.setFilterExtensions(new String[]{"*.3tdcc", "*.3tdcf", "*.*"});
            dlg.setFilterNames(new String[]{"3T Data Compare & Sync Comparison", "Old 3T Data Compare & Sync Files", "All Files"});

            String file = dlg.open();
            if (file != null) {
                ComparisonSet comparisonSet = loadComparisonConfigFile(Paths.get(file));
                if (comparisonSet != null) {
                    // The new tab is built on the same parent before this one is disposed;
                    // disposing detaches this tab's connections, and the tab item then shows the
                    // new control.
                    ComparisonTab newTab = new ComparisonTab(getParent(), containerTab, comparisonSet, controller);
                    dispose();
                    containerTab.setControl(newTab);
                    containerTab.setText(comparisonSet.getName());
                }
            }
        } catch (Throwable t) {
            MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
            Logger.error(t, "Could not execute the operation. Please try again.");
        }
    }

    /**
     * Reads a set from a zip file, returning null for a missing file, an unreadable one or a null
     * result from fromMap; read errors show an error dialog first.
     */
    public ComparisonSet loadComparisonConfigFile(Path file) {
        if (Files.exists(file)) {
            try (ZipFile zip = new ZipFile(file.toFile())) {
                // The entry name must match the one doSaveComparisonConfig writes.
                try (InputStream in = zip.getInputStream(zip.getEntry("3t.datacompare.comparisonfile"))) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) xStream.fromXML(in);
                    // The XML map is turned back into a set, which is given the path it came from
                    // so a later save writes there without asking.
                    ComparisonSet configuration = ComparisonSet.fromMap(map);
                    if (configuration != null) {
                        configuration.setFile(file);
                        return configuration;
                    }
                }
            } catch (ZipException | ZipError | NullPointerException | IllegalStateException e) {
                // ZipException, ZipError, NullPointerException and IllegalStateException are all
                // reported as an unrecognised file format; anything else names the file.
                MessageDialog.openError(getShell(), "Loading Comparison File", "Unrecognized file format:\n\n" + e.getMessage());
            } catch (Exception e) {
                MessageDialog.openError(getShell(), "Loading Comparison File", "Unable to load file '" + file + "':\n\n" + e.getMessage());
            }
        }

        // Reached when the file does not exist, after a caught exception, or when fromMap returns
        // null, the last case without any message.
        return null;
    }

    /**
     * Instance field initialisers run before the constructor body, so this listener exists by the
     * time the constructor and the builders attach it to controls.
     */
    protected final FocusListener onGainCallGotOverallFocus = new FocusAdapter() {

        @Override
        public void focusGained(FocusEvent e) {
            gotOverallFocus();
        }

    };
    
    /**
     * Called whenever a control of this tab gains focus, so the controller enables the toolbar
     * items that match this tab.
     */
    protected void gotOverallFocus() {
		controller.enableToolbarItems();
	}

}
