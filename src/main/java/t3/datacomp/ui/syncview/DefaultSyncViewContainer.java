/*
 * Shows a MongoDB collection comparison as two side-by-side document trees joined by coloured
 * lines, with paging, type filters and copying of documents, fields or trailing array elements
 * between the sides. setRows indexes the DocumentRow results by source and target _id.
 * getDocuments filters them and starts a DocPairsRetriever thread whose reads become two
 * index-aligned DocsContainers of compared Documents on the UI thread. Edits and syncs check
 * isBusy, resolve connection and collection through the field's row, pass the write to the
 * DocsViewController and call showOperationStatus; controller callbacks such as operationDone end
 * the operation, re-read changed documents and run the next step queued in batchOps.
 */
package t3.datacomp.ui.syncview;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.datacomp.DocumentComparator;
import t3.datacomp.data.CollectionConfigData;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.MatchFields;
import t3.datacomp.ui.DiffLegendDialog;
import t3.datacomp.ui.tablemodel.DocumentRow;
import t3.utils.Daemon3TThread;
import t3.utils.TreeScanner;
import t3.utils.Triple;
import t3.utils.connman.Connection;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsTableView;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.DocsViewControllerCallback;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.docsview.PageCache;
import t3.utils.docsview.mongodb.DocsViewControllerMongo;
import t3.utils.docsview.mongodb.editors.CellEditorProviderMongo;
import t3.utils.docsview.updatedialogs.EditValueDialog;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.document.SyncType;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;
import t3.utils.syncview.SyncLocation;
import t3.utils.syncview.SyncPair;
import t3.utils.syncview.SyncViewContainer;

public class DefaultSyncViewContainer extends Composite implements SyncViewContainer {
    /**
     * Static, so every instance shares it. doSyncDocument starts from it as the retain-_id choice
     * and keeps it when no confirmation dialog is shown, as for the items copied in a
     * multi-selection batch.
     */
    static boolean defaultRetainDocId = true;

    /**
     * Placeholders until the first page loads; getDocuments and DocPairsRetriever replace both
     * containers together. Documents are added and replaced pairwise, so index i in the source
     * container and index i in the target container hold partners, which
     * doRefreshDifferenceForDocument relies on when it replaces both at one index.
     */
    protected DocsContainer sourceDocsContainer = new DocsContainer("empty");
    protected DocsContainer targetDocsContainer = new DocsContainer("empty");
    protected DefaultSyncDocsView sourceDocsView;
    protected DefaultSyncDocsView targetDocsView;
    /**
     * The view whose tree was selected last, the source view by default. Controller callbacks such
     * as fieldValueUpdated, fieldChanged and documentRefreshed update this view, and most edit
     * actions read their selection from it.
     */
    protected DocsView activeDocsView;
    protected DocsViewController docsViewController;
    protected Image iconCancel16x16;

    protected Label lblStatus;
    protected ProgressBar progressBar;
    protected ToolBar cancelToolBar;
    protected Composite bottomStatusBar;
    protected Composite toolBarRow = null;
    /**
     * Set by showOperationStatus as soon as an operation starts and cleared only by operationDone;
     * the edit and sync actions show a Busy message instead of starting while it is true.
     */
    protected boolean isBusy = false;
    /**
     * Thread that waits before revealing the status bar, paired with a generation number:
     * showOperationStatus and operationDone both increment currDelayedStatusId, and a waiting
     * presenter shows its text only if the number still equals the one it captured.
     */
    protected Thread currDelayedStatusPresenter = null;
    protected int currDelayedStatusId = 0;
    private Label lblCount = null;
    /**
     * All comparison rows of the current run, shared with DocPairsRetriever; the two maps index
     * the same row objects by raw source and raw target _id. A row without an id on one side
     * appears only in the other map, and setRows, replacePartnerDocument and removeRow keep the
     * list and both maps consistent.
     */
    private List<DocumentRow> rows = new ArrayList<>();
    private Map<Object, DocumentRow> rowsBySourceId = new HashMap<>();
    private Map<Object, DocumentRow> rowsByTargetId = new HashMap<>();
    private Connection sourceConnection;
    private Connection targetConnection;
    /**
     * Row types currently shown, rebuilt by the filter check boxes. It also limits which rows
     * syncAll considers, so hidden categories are never copied or removed by it.
     */
    private Set<SyncType> differenceTypesToDisplay = EnumSet.of(SyncType.IDENTICAL, SyncType.DIFFERING, SyncType.SOURCE_ONLY, SyncType.TARGET_ONLY);

    protected Composite linesComposite;

    protected Label txtProvenanceSource;
    protected Label txtProvenanceTarget;

    private Button filterDifferingDocs;
    private Button filterSourceOnlyDocs;
    private Button filterTargetOnlyDocs;
    /**
     * Enabled by the tree selection listeners only while canSyncSelected holds for that side's
     * selection.
     */
    protected Button btnSyncSelectedToTarget;
    protected Button btnSyncSelectedToSource;
    /**
     * FIFO queue of pending steps: operationDone removes and runs the first entry, so each step
     * starts only after the previous one has reported completion. operationFailed and cancelTask
     * empty it.
     */
    private List<Runnable> batchOps = new ArrayList<>();
    /**
     * Incremented by every getDocuments call; a DocPairsRetriever whose id no longer matches
     * discards its results, so only the latest request reaches the views.
     */
    private int currQueryId = 0;
    private DocPairsRetriever docPairsRetriever = null;
    /**
     * Index of the first shown row within the filtered row list, not within rows; it is set only
     * when a page is actually displayed.
     */
    private int currentPageStartIndex = 0;
    /**
     * Requested page size, taken from PageCache.availablePageSizes when picked from the list or
     * from checkPageSize, which clamps typed values to 1..1000.
     */
    private int currentPageSize = AppProperties.INSTANCE.getInitNumDocsInDocsView();
    private MongoConverter mongoConverter = new MongoConverter();
    private ToolItem tbitFirstPage;
    private ToolItem tbitPrevPage;
    private ToolItem tbitNextPage;
    private Combo comboDocsPerPage;
    private Label lblPage;
    private ToolItem tbitRefreshPage;
    /**
     * -1 means no controller task. syncAll and doSyncDocument store the id returned by
     * syncDocumentsTo, cancelTask passes it to the controller, and isCurrentTask lets the
     * controller tell whether its task is still the current one.
     */
    private int currentTaskId = -1;

    /**
     * Children are created in the order the three-column grid fills its cells: the toolbar row
     * spanning all three, the provenance bar's left, middle and right cells, then source view,
     * line strip and target view, then the status bar. Changing the creation order moves widgets
     * into other cells.
     */
    public DefaultSyncViewContainer(Composite parent, boolean allowMultiSelection) {
        super(parent, SWT.NONE);
        iconCancel16x16 = ImageSource.getImage("/t3/utils/fc/16x16/cancel.png");
        setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).spacing(0,0).margins(0,0).extendedMargins(5, 5, 5, 5).create());
        createToolBar(this);
        createDataProvenanceInfoBar(this);
        CellEditorProviderMongo cellEditorProvider = new CellEditorProviderMongo();
        docsViewController = new DocsViewControllerMongo(cellEditorProvider);
        createDocsViews(mongoConverter, cellEditorProvider, allowMultiSelection);
        addPopupHandlers();
        createBottomStatusBar();
        // On dispose, stops any page retrieval and shuts down the controller. Stopping only sets a
        // flag that ends the retriever's loop early; its UI callback separately checks whether the
        // widget is disposed.
        addDisposeListener(e -> {
            if( docPairsRetriever != null )
                docPairsRetriever.interrupt();
            docsViewController.shutDown();
        });
    }

    @Override
    public void setTaskId(int taskId) {
        currentTaskId = taskId;
    }
    public void setSourceConnection(Connection sourceConnection) {
        this.sourceConnection = sourceConnection;
    }

    public void setTargetConnection(Connection targetConnection) {
        this.targetConnection = targetConnection;
    }

    /**
     * Adds three cells to the parent grid: a left box with the source description and the
     * copy-to-target buttons, an empty label that fills the column above the line strip, and a
     * right box with the copy-to-source buttons and the target description.
     */
    protected void createDataProvenanceInfoBar(Composite parent) {
        Composite containerLeft = new Composite(parent, SWT.NONE);
        containerLeft.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).indent(0, 5).create());
        containerLeft.setLayout(Components.zeroMarginGridLayout(3));

        txtProvenanceSource = new Label(containerLeft, SWT.NONE);
        txtProvenanceSource.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

        btnSyncSelectedToTarget = new Button(containerLeft, SWT.PUSH);
        btnSyncSelectedToTarget.setText("Sync Selected \u27F6");
        btnSyncSelectedToTarget.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
        btnSyncSelectedToTarget.setToolTipText("Copies selected items to the target collection");
        // Disabled until a selection in the source tree passes canSyncSelected; the source tree's
        // selection listener updates it on every selection.
        btnSyncSelectedToTarget.setEnabled(false);
        btnSyncSelectedToTarget.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The argument names the side holding the selection; syncSelected copies to the
                // opposite side, here the target.
                syncSelected(SyncLocation.SOURCE);
            }
        });

        Button btnSyncAllToTarget = new Button(containerLeft, SWT.PUSH);
        btnSyncAllToTarget.setText("Sync all \u27F6");
        btnSyncAllToTarget.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
        btnSyncAllToTarget.setToolTipText("Copies all differing source documents to the target collection");
        btnSyncAllToTarget.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Copies every eligible row of the run, not only the shown page; syncAll first
                // asks which categories to include.
                syncAll(SyncLocation.SOURCE);
            }
        });

        Label lblSep = new Label(parent, SWT.NONE);
        lblSep.setLayoutData(DpiGridDataFactory.fillDefaults().indent(0, 5).create());


        Composite containerRight = new Composite(parent, SWT.NONE);
        containerRight.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).indent(0, 5).create());
        containerRight.setLayout(Components.zeroMarginGridLayout(3));

        Button btnSyncAllToSource = new Button(containerRight, SWT.PUSH);
        btnSyncAllToSource.setText("\u27F5 Sync all");
        btnSyncAllToSource.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
        btnSyncAllToSource.setToolTipText("Copies all differing target documents to the source collection");
        btnSyncAllToSource.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                syncAll(SyncLocation.TARGET);
            }
        });

        btnSyncSelectedToSource = new Button(containerRight, SWT.PUSH);
        btnSyncSelectedToSource.setText("\u27F5 Sync selected");
        btnSyncSelectedToSource.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
        btnSyncSelectedToSource.setToolTipText("Copies selected items to the source collection");
        btnSyncSelectedToSource.setEnabled(false);
        btnSyncSelectedToSource.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                syncSelected(SyncLocation.TARGET);
            }
        });

        txtProvenanceTarget = new Label(containerRight, SWT.NONE);
        txtProvenanceTarget.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        txtProvenanceTarget.setAlignment(SWT.RIGHT);
    }

    /**
     * Builds both trees with the same converter and cell editor provider, plus the line strip
     * between them, and wires each tree so that selection, keys, scrolling and expansion are
     * mirrored in its partner tree.
     */
    private void createDocsViews(MongoConverter mongoConverter, CellEditorProviderMongo cellEditorProvider, boolean allowMultiSelection) {
        sourceDocsView = new DefaultSyncDocsView(this, this, mongoConverter, cellEditorProvider, null);
        sourceDocsView.init(allowMultiSelection);
        sourceDocsView.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).indent(0, 5).create());
        sourceDocsView.getDocsTreeView().getKeyColumn().getColumn().setText("Source key");
        sourceDocsView.getDocsTreeView().getValueColumn().getColumn().setText("Source value");
        sourceDocsView.getDocsTreeView().getTypeColumn().getColumn().setText("Source type");
        sourceDocsView.getDocsTreeView().getTree().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Selecting in a tree makes it the active view and mirrors the selection onto the
                // corresponding field in the other tree, when the field has one. Only the button
                // that copies from this side can be enabled afterwards; the opposite side's button
                // is switched off.
                activeDocsView = sourceDocsView;
                if( e.item != null ) {
                    if( e.item.getData() instanceof Field ) {
                        Field field = (Field)e.item.getData();
                        Field correspondingField = field.getCorrespondingField();
                        if( correspondingField != null ) {
                            Tree tree = targetDocsView.getDocsTreeView().getTree();
                            setSelection(tree.getItems(), correspondingField, tree);
                        }
                    }
                }
                btnSyncSelectedToTarget.setEnabled(canSyncSelected(SyncLocation.SOURCE));
                btnSyncSelectedToSource.setEnabled(false);
            }
        });
        // The tree's own shortcut listener is replaced by processKeyShortcuts, which adds the sync
        // menu states before delegating back, so the view's shortcuts keep working and the sync
        // shortcuts see the same enabled states as the popup menu.
        sourceDocsView.getDocsTreeView().getTree().removeKeyListener(sourceDocsView.getDocsTreeView().getProcessKeyShortcutsListener());
        sourceDocsView.getDocsTreeView().getTree().addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                processKeyShortcuts(e, sourceDocsView);
            }
        });
        // Both trees get identical key sorting and expand behaviour; the scroll and line-drawing
        // code pairs items across the trees through their fields.
        sourceDocsView.getDocsTreeView().setSortKeys(true);
        sourceDocsView.getDocsTreeView().setAttemptAltExpandCollapseOnWindows(false);
        activeDocsView = sourceDocsView;

        // Null layout: the strip has no children and only gets painted with connecting lines; it
        // grabs vertical space but not width.
        linesComposite = new Composite(this, SWT.NONE);
        linesComposite.setLayout(null);
        linesComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(false, true).indent(0,5).create());

        targetDocsView = new DefaultSyncDocsView(this, this, mongoConverter, cellEditorProvider, null);
        targetDocsView.init(allowMultiSelection);
        targetDocsView.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).indent(0, 5).create());
        targetDocsView.getDocsTreeView().getKeyColumn().getColumn().setText("Target key");
        targetDocsView.getDocsTreeView().getValueColumn().getColumn().setText("Target value");
        targetDocsView.getDocsTreeView().getTypeColumn().getColumn().setText("Target type");
        targetDocsView.getDocsTreeView().getTree().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                activeDocsView = targetDocsView;
                if( e.item != null ) {
                    if( e.item.getData() instanceof Field ) {
                        Field field = (Field)e.item.getData();
                        Field correspondingField = field.getCorrespondingField();
                        if( correspondingField != null ) {
                            Tree tree = sourceDocsView.getDocsTreeView().getTree();
                            setSelection(tree.getItems(), correspondingField, tree);
                        }
                    }
                }
                btnSyncSelectedToTarget.setEnabled(false);
                btnSyncSelectedToSource.setEnabled(canSyncSelected(SyncLocation.TARGET));
            }
        });
        targetDocsView.getDocsTreeView().getTree().removeKeyListener(targetDocsView.getDocsTreeView().getProcessKeyShortcutsListener());
        targetDocsView.getDocsTreeView().getTree().addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                processKeyShortcuts(e, targetDocsView);
            }
        });
        targetDocsView.getDocsTreeView().setSortKeys(true);
        targetDocsView.getDocsTreeView().setAttemptAltExpandCollapseOnWindows(false);

        // Registered in both directions so scrolling either tree moves the other.
        syncTreeScrolling(sourceDocsView, targetDocsView);
        syncTreeScrolling(targetDocsView, sourceDocsView);
        createLineDrawingListeners();
    }

    /**
     * Adds sync menu states for the given view on top of the states the view computed. With one
     * item it enables the document or field actions for that item and, when the item's sync type
     * is in SyncType.ONE_SIDE_OTHER_SIDE_ONLY, switches off every editing action listed below.
     * With several items it enables only the sync-selected action for this view, and only when
     * canSyncSelected accepts all of them. With nothing selected the states stay as they were.
     */
    public void determineSyncMenuItemStates(DocsView.MenuItemStates states, DocsView docsView) {
        List<Field> selectedFields = docsView.getDocsTreeView().getSelectedFields();
        if (selectedFields.size() == 0)
        {
            return;
        }
        if (selectedFields.size() == 1) {
            Field selectedField = selectedFields.get(0);
            if (selectedField instanceof Document) {
                determineCopyDocumentMenuItemStates(selectedField, states);
            }
            else {
                determineCopyFieldMenuItemStates(selectedField, states);
            }

            if (SyncType.ONE_SIDE_OTHER_SIDE_ONLY.contains(selectedField.getSyncType())) {
                states.mnCollectionAddDoc = false;
                states.mnCollectionEditJSON = false;
                states.mnCollectionDeleteDoc = false;
                states.mnCollectionAddKey = false;
                states.mnCollectionAddColumn = false;
                states.mnCollectionAddElement = false;
                states.mnCollectionRemoveField = false;
                states.mnCollectionRemoveElement = false;
                states.mnCollectionRenameKey = false;
                states.mnCollectionEditValue = false;
                states.mnCollectionAddNewValue = false;
                states.mnCollectionStepInto = false;
                states.mnCollectionStepIntoIndividually = false;
                states.mnCollectionStepOut = false;
                states.mnCollectionCopyValue = false;
                states.mnCollectionFind = false;
            }
        } else if (docsView == sourceDocsView && canSyncSelected(SyncLocation.SOURCE)) {
            states.mnSyncSelectedToTarget = true;
        } else if (docsView == targetDocsView && canSyncSelected(SyncLocation.TARGET)) {
            states.mnSyncSelectedToSource = true;
        }
    }

    /**
     * Chooses how a non-document field may be copied. For the four one-sided types, a field whose
     * document root has the same type enables the whole-document action, an element of an array
     * whose own type is identical or differing enables the additional-elements action, and
     * anything else the single-field action; a field without a document root enables nothing.
     * Differing fields enable both field actions named for their side, e.g. DIFFERING_SOURCE_SIDE
     * sets field-from-target and field-to-target. Other types enable nothing.
     */
    private void determineCopyFieldMenuItemStates(Field selectedField, DocsView.MenuItemStates states) {
        if( sourceDocsView.ignoredFields.contains(selectedField) )
            return;

        if (SyncType.SOURCE_ONLY_SOURCE_SIDE.equals(selectedField.getSyncType())) {
            if (selectedField.getDocRoot() != null) {
                if (SyncType.SOURCE_ONLY_SOURCE_SIDE.equals(selectedField.getDocRoot().getSyncType())) {
                    states.mnSyncDocumentToTarget = true;
                } else if (selectedField.getParent() instanceof ArrayField &&
                        SyncType.IDENTICAL_OR_DIFFERING.contains(selectedField.getParent().getSyncType())) {
                    states.mnSyncAdditionalElementsToTarget = true;
                } else {
                    states.mnSyncFieldToTarget = true;
                }
            }
        } else if (SyncType.SOURCE_ONLY_TARGET_SIDE.equals(selectedField.getSyncType())) {
            if (selectedField.getDocRoot() != null) {
                if (SyncType.SOURCE_ONLY_TARGET_SIDE.equals(selectedField.getDocRoot().getSyncType())) {
                    states.mnSyncDocumentFromSource = true;
                } else if (selectedField.getParent() instanceof ArrayField &&
                        SyncType.IDENTICAL_OR_DIFFERING.contains(selectedField.getParent().getSyncType())) {
                    states.mnSyncAdditionalElementsFromSource = true;
                } else {
                    states.mnSyncFieldFromSource = true;
                }
            }
        } else if (SyncType.TARGET_ONLY_TARGET_SIDE.equals(selectedField.getSyncType())) {
            if (selectedField.getDocRoot() != null) {
                if (SyncType.TARGET_ONLY_TARGET_SIDE.equals(selectedField.getDocRoot().getSyncType())) {
                    states.mnSyncDocumentToSource = true;
                } else if (selectedField.getParent() instanceof ArrayField &&
                        SyncType.IDENTICAL_OR_DIFFERING.contains(selectedField.getParent().getSyncType())) {
                    states.mnSyncAdditionalElementsToSource = true;
                } else {
                    states.mnSyncFieldToSource = true;
                }
            }
        } else if (SyncType.TARGET_ONLY_SOURCE_SIDE.equals(selectedField.getSyncType())) {
            if (selectedField.getDocRoot() != null) {
                if (SyncType.TARGET_ONLY_SOURCE_SIDE.equals(selectedField.getDocRoot().getSyncType())) {
                    states.mnSyncDocumentFromTarget = true;
                } else if (selectedField.getParent() instanceof ArrayField &&
                        SyncType.IDENTICAL_OR_DIFFERING.contains(selectedField.getParent().getSyncType())) {
                    states.mnSyncAdditionalElementsFromTarget = true;
                } else {
                    states.mnSyncFieldFromTarget = true;
                }
            }
        } else if (SyncType.DIFFERING_SOURCE_SIDE.equals(selectedField.getSyncType())) {
            states.mnSyncFieldFromTarget = true;
            states.mnSyncFieldToTarget = true;
        } else if (SyncType.DIFFERING_TARGET_SIDE.equals(selectedField.getSyncType())) {
            states.mnSyncFieldFromSource = true;
            states.mnSyncFieldToSource = true;
        }
    }

    /**
     * Same choice for a selected document: a one-sided document enables the single document action
     * matching its side type, and a differing document enables both document actions named for its
     * side.
     */
    private void determineCopyDocumentMenuItemStates(Field selectedField, DocsView.MenuItemStates states) {
        if( sourceDocsView.ignoredFields.contains(selectedField) )
            return;

        if (SyncType.SOURCE_ONLY_SOURCE_SIDE.equals(selectedField.getSyncType())) {
            states.mnSyncDocumentToTarget = true;
        } else if (SyncType.SOURCE_ONLY_TARGET_SIDE.equals(selectedField.getSyncType())) {
            states.mnSyncDocumentFromSource = true;
        } else if (SyncType.TARGET_ONLY_TARGET_SIDE.equals(selectedField.getSyncType())) {
            states.mnSyncDocumentToSource = true;
        } else if (SyncType.TARGET_ONLY_SOURCE_SIDE.equals(selectedField.getSyncType())) {
            states.mnSyncDocumentFromTarget = true;
        } else if (SyncType.DIFFERING_SOURCE_SIDE.equals(selectedField.getSyncType())) {
            states.mnSyncDocumentFromTarget = true;
            states.mnSyncDocumentToTarget = true;
        } else if (SyncType.DIFFERING_TARGET_SIDE.equals(selectedField.getSyncType())) {
            states.mnSyncDocumentFromSource = true;
            states.mnSyncDocumentToSource = true;
        }
    }

    /**
     * True when every selected field in the given side's view may be copied to the other side,
     * judged by the same rules as the popup menu: documents need the document action toward the
     * other side, other fields the field or additional-elements action. An empty selection yields
     * true, since the loop has nothing to reject.
     */
    private boolean canSyncSelected(SyncLocation syncSource) {
        DocsView docsView = syncSource == SyncLocation.SOURCE ? sourceDocsView : targetDocsView;
        List<Field> selFields = docsView.getSelectedFields();
        for(Field selField : selFields) {
            DocsView.MenuItemStates states = new DocsView.MenuItemStates();
            if (selField instanceof Document) {
                determineCopyDocumentMenuItemStates(selField, states);
                if (syncSource == SyncLocation.SOURCE && !states.mnSyncDocumentToTarget)
                    return false;
                if (syncSource == SyncLocation.TARGET && !states.mnSyncDocumentToSource)
                    return false;
            } else {
                determineCopyFieldMenuItemStates(selField, states);
                if (syncSource == SyncLocation.SOURCE && !states.mnSyncFieldToTarget && !states.mnSyncAdditionalElementsToTarget)
                    return false;
                if (syncSource == SyncLocation.TARGET && !states.mnSyncFieldToSource && !states.mnSyncAdditionalElementsToSource)
                    return false;
            }
        }
        return true;
    }

    private void processKeyShortcuts(KeyEvent e, DocsView docsView) {
        DocsView.MenuItemStates states = docsView.determineMenuItemStates();
        determineSyncMenuItemStates(states, docsView);
        docsView.getDocsTreeView().processKeyShortcuts(e, states);
        if (e.keyCode == 'u' && (e.stateMask & SWT.MOD1) > 0)
        {
            if (states.mnSyncDocumentFromTarget)
            {
                e.doit = false;
                syncDocumentFrom(SyncLocation.TARGET);
            }
            if (states.mnSyncDocumentToSource)
            {
                e.doit = false;
                syncDocumentTo(SyncLocation.SOURCE);
            }
            if (states.mnSyncFieldFromTarget)
            {
                e.doit = false;
                syncFieldFrom(SyncLocation.TARGET);
            }
            if (states.mnSyncFieldToSource)
            {
                e.doit = false;
                syncFieldTo(SyncLocation.SOURCE);
            }
            if (states.mnSyncAdditionalElementsFromTarget)
            {
                e.doit = false;
                syncAdditionalElementsFrom(SyncLocation.TARGET);
            }
            if (states.mnSyncAdditionalElementsToSource)
            {
                e.doit = false;
                syncAdditionalElementsTo(SyncLocation.SOURCE);
            }
            if (states.mnSyncSelectedToSource)
            {
                e.doit = false;
                syncSelected(SyncLocation.TARGET);
            }
        }
        else if (e.keyCode == 'i' && (e.stateMask & SWT.MOD1) > 0)
        {
            if (states.mnSyncDocumentToTarget)
            {
                e.doit = false;
                syncDocumentTo(SyncLocation.TARGET);
            }
            if (states.mnSyncDocumentFromSource)
            {
                e.doit = false;
                syncDocumentFrom(SyncLocation.SOURCE);
            }
            if (states.mnSyncFieldToTarget)
            {
                e.doit = false;
                syncFieldTo(SyncLocation.TARGET);
            }
            if (states.mnSyncFieldFromSource)
            {
                e.doit = false;
                syncFieldFrom(SyncLocation.SOURCE);
            }
            if (states.mnSyncAdditionalElementsToTarget)
            {
                e.doit = false;
                syncAdditionalElementsTo(SyncLocation.TARGET);
            }
            if (states.mnSyncAdditionalElementsFromSource)
            {
                e.doit = false;
                syncAdditionalElementsFrom(SyncLocation.SOURCE);
            }
            if (states.mnSyncSelectedToTarget)
            {
                e.doit = false;
                syncSelected(SyncLocation.SOURCE);
            }
        }
    }

    /**
     * On any scroll of one tree, aligns the other tree so the partner of the first visible item
     * becomes its top item. The partner is found through the item's corresponding field or, when
     * there is none, by the document's _id value and, for fields, also the path name. Nothing
     * moves when no partner item is found.
     */
    private void syncTreeScrolling(DocsView scrolledView, DocsView viewToUpdate) {
        Tree scrolledTree = scrolledView.getDocsTreeView().getTree();
        Tree treeToUpdate = viewToUpdate.getDocsTreeView().getTree();
        ScrollBar verticalBar = scrolledTree.getVerticalBar();
        ScrollBar horizontalBar = scrolledTree.getHorizontalBar();

        SelectionListener scrollListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                TreeItem treeItem = scrolledTree.getTopItem();
                if( treeItem == null )
                    return;
                if( treeItem.getData() instanceof Document ) {
                    Document document = (Document)treeItem.getData();
                    Document correspondingDocument = (Document)document.getCorrespondingField();
                    if( correspondingDocument != null ) {
                        TreeItem correspondingItem = TreeScanner.find(treeToUpdate.getItems(), correspondingDocument);
                        if (correspondingItem != null)
                            treeToUpdate.setTopItem(correspondingItem);
                    } else {
                        TreeItem correspondingItem = TreeScanner.findDocument(treeToUpdate.getItems(), document.getIdValue());
                        if( correspondingItem != null )
                            treeToUpdate.setTopItem(correspondingItem);
                    }
                } else if( treeItem.getData() instanceof Field ) {
                    Field field = (Field)treeItem.getData();
                    Field correspondingField = field.getCorrespondingField();
                    if( correspondingField != null ) {
                        TreeItem correspondingItem = TreeScanner.find(treeToUpdate.getItems(), correspondingField);
                        if( correspondingItem != null )
                            treeToUpdate.setTopItem(correspondingItem);
                    } else {
                        TreeItem correspondingItem = TreeScanner.findField(treeToUpdate.getItems(), field.getDocRoot().getIdValue(), field.getPathName());
                        if( correspondingItem != null )
                            treeToUpdate.setTopItem(correspondingItem);
                    }
                }
            }
        };
        verticalBar.addSelectionListener(scrollListener);
        horizontalBar.addSelectionListener(scrollListener);
    }

    /**
     * For every syncable source row whose partner field is currently shown in the target tree and
     * whose path is not in the ignored fields, draws a line from the source view's right edge to
     * the target view's left edge at each row's vertical centre. Each line is drawn twice, 5
     * pixels wide in grey and then 3 pixels wide in the field's sync colour, which leaves a grey
     * border around the coloured line.
     */
    private void createLineDrawingListeners() {
        linesComposite.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                List<TreeItem> sourceSyncableTreeItems = TreeScanner.getSyncableTreeItems(sourceDocsView.getDocsTreeView().getTree().getItems());
                Map<Field, TreeItem> targetSyncableFields = TreeScanner.getSyncableFields(targetDocsView.getDocsTreeView().getTree().getItems());
                for(TreeItem sourceTreeItem : sourceSyncableTreeItems) {
                    Field sourceField = (Field)sourceTreeItem.getData();
                    Field targetField = sourceField.getCorrespondingField();
                    if( targetField == null )
                        continue;

                    TreeItem targetTreeItem = targetSyncableFields.get(targetField);
                    if( targetTreeItem == null )
                        continue;

                    if( sourceDocsView.ignoredFields.contains(sourceField.getPathName()) )
                        continue;

                    Rectangle sourceTreeItemBounds = sourceTreeItem.getBounds();
                    Rectangle targetTreeItemBounds = targetTreeItem.getBounds();
                    Rectangle sourceDocsViewBounds = sourceDocsView.getBounds();
                    Rectangle targetDocsViewBounds = targetDocsView.getBounds();

                    // View bounds are relative to this composite, so they go through this
                    // composite's toDisplay; the 2 pixel shift puts the source end 2 pixels inside
                    // the source view's right edge.
                    Point sourceCompDisplayLocation = toDisplay(sourceDocsViewBounds.x - 2, sourceDocsViewBounds.y);
                    Point targetCompDisplayLocation = toDisplay(targetDocsViewBounds.x, targetDocsViewBounds.y);

                    // Vertical centre of each row in tree coordinates, e.g. an item at y = 40 with
                    // height 20 joins at y = 50; the tree's toDisplay and the strip's toControl
                    // then carry that point into the strip's own coordinates.
                    int sourceJoinPointY = sourceTreeItemBounds.y+sourceTreeItemBounds.height/2;
                    int targetJoinPointY = targetTreeItemBounds.y+targetTreeItemBounds.height/2;

                    Point sourceDisplayJoinPoint = sourceDocsView.getDocsTreeView().getTree().toDisplay(0, sourceJoinPointY);
                    Point targetDisplayJoinPoint = targetDocsView.getDocsTreeView().getTree().toDisplay(0, targetJoinPointY);
                    Point sourceCompPoint = linesComposite.toControl(sourceCompDisplayLocation.x + sourceDocsViewBounds.width, sourceDisplayJoinPoint.y);
                    Point targetCompPoint = linesComposite.toControl(targetCompDisplayLocation.x, targetDisplayJoinPoint.y);

                    e.gc.setAntialias(SWT.ON);
                    e.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
                    e.gc.setLineWidth(5);
                    e.gc.drawLine(sourceCompPoint.x, sourceCompPoint.y, targetCompPoint.x, targetCompPoint.y);
                    e.gc.setForeground(sourceField.getSyncType().getSyncColour());
                    e.gc.setLineWidth(3);
                    e.gc.drawLine(sourceCompPoint.x, sourceCompPoint.y, targetCompPoint.x, targetCompPoint.y);
                }
            }
        });

        // Item positions change on scrolling and on expanding or collapsing in either tree, so
        // each of these repaints the strip.
        SelectionAdapter treeScrollListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                linesComposite.redraw();
            }
        };
        sourceDocsView.getDocsTreeView().getTree().getVerticalBar().addSelectionListener(treeScrollListener);
        sourceDocsView.getDocsTreeView().getTree().getHorizontalBar().addSelectionListener(treeScrollListener);
        targetDocsView.getDocsTreeView().getTree().getVerticalBar().addSelectionListener(treeScrollListener);
        targetDocsView.getDocsTreeView().getTree().getHorizontalBar().addSelectionListener(treeScrollListener);

        ITreeViewerListener treeListener = new ITreeViewerListener() {
            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                linesComposite.redraw();
            }

            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                linesComposite.redraw();
            }
        };
        sourceDocsView.getDocsTreeView().getTreeViewer().addTreeListener(treeListener);
        targetDocsView.getDocsTreeView().getTreeViewer().addTreeListener(treeListener);
    }

    /**
     * Eight-column row spanning all three main columns: navigation controls, a spacer label, the
     * 'Show:' label, three filter check boxes, and a filler that takes the spare width and so
     * pushes the legend link to the right edge.
     */
    protected void createToolBar(Composite parent)
    {
        toolBarRow = new Composite(parent, SWT.NONE);
        toolBarRow.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(8).equalWidth(false).spacing(5,0).margins(0,0).extendedMargins(0, 0, 0, 0).create());
        toolBarRow.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).hint(SWT.DEFAULT, 30).span(3,1).grab(true,false).create());

        createNavigationControls();

        new Label(toolBarRow, SWT.NONE);

        Label lblShowFilters = new Label(toolBarRow, SWT.NONE);
        lblShowFilters.setText("Show:");
        lblShowFilters.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).create());

        // The check boxes start selected to match the initial set of displayed types; each change
        // rebuilds the set through updateTypesFilterToDisplay.
        filterDifferingDocs = new Button(toolBarRow, SWT.CHECK);
        filterDifferingDocs.setText("Differing documents");
        filterDifferingDocs.setSelection(true);
        filterDifferingDocs.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateTypesFilterToDisplay();
            }
        });
        filterSourceOnlyDocs = new Button(toolBarRow, SWT.CHECK);
        filterSourceOnlyDocs.setText("No target matched");
        filterSourceOnlyDocs.setSelection(true);
        filterSourceOnlyDocs.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateTypesFilterToDisplay();
            }
        });
        filterTargetOnlyDocs = new Button(toolBarRow, SWT.CHECK);
        filterTargetOnlyDocs.setText("No source matched");
        filterTargetOnlyDocs.setSelection(true);
        filterTargetOnlyDocs.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateTypesFilterToDisplay();
            }
        });

        Label filler = new Label(toolBarRow, SWT.NONE);
        filler.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,false).create());

        Link btnShowLegend = new Link(toolBarRow, SWT.PUSH);
        btnShowLegend.setText("<a>Show Legend</a>");
        btnShowLegend.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).create());
        btnShowLegend.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                new DiffLegendDialog(getShell()).open();
            }
        });
    }

    /**
     * 'Differing documents' covers both IDENTICAL and DIFFERING rows, 'No target matched' covers
     * SOURCE_ONLY and 'No source matched' covers TARGET_ONLY. The page restarts at 0 because the
     * old start index refers to the previous filtered list and may lie beyond the new one.
     */
    private void updateTypesFilterToDisplay() {
        differenceTypesToDisplay.clear();
        if( filterDifferingDocs.getSelection() ) {
            differenceTypesToDisplay.add(SyncType.IDENTICAL);
            differenceTypesToDisplay.add(SyncType.DIFFERING);
        }
        if( filterSourceOnlyDocs.getSelection() )
        {
            differenceTypesToDisplay.add(SyncType.SOURCE_ONLY);
        }
        if( filterTargetOnlyDocs.getSelection() )
        {
            differenceTypesToDisplay.add(SyncType.TARGET_ONLY);
        }
        getDocuments(0, currentPageSize);
    }

    /**
     * Six-column group: the page toolbar, a separator, the page size combo, a separator, the page
     * range label and a final separator.
     */
    private void createNavigationControls() {
        Composite toolbarContainer = new Composite(toolBarRow, SWT.NONE);
        toolbarContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).span(1,1).grab(false, false).create());
        toolbarContainer.setLayout(Components.zeroMarginGridLayout(6));

        ToolBar navigationToolBar = new ToolBar(toolbarContainer, SWT.FLAT);
        navigationToolBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
        tbitFirstPage = new ToolItem(navigationToolBar,SWT.PUSH);
        tbitFirstPage.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/rewind_tz.png"));
        tbitFirstPage.setToolTipText("Show first page of results");
        tbitFirstPage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                getDocuments(0, currentPageSize);
            }
        });
        tbitPrevPage = new ToolItem(navigationToolBar,SWT.PUSH);
        tbitPrevPage.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/arrow_left_tz.png"));
        tbitPrevPage.setToolTipText("Show previous page of results");
        tbitPrevPage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Steps back one page size, clamped at 0, so a start of 30 with size 50 goes to 0.
                // On the first page it does nothing.
                if (currentPageStartIndex == 0)
                    return;
                int pageStartIndex = Math.max(0, currentPageStartIndex - currentPageSize);
                getDocuments(pageStartIndex, currentPageSize);
            }
        });
        tbitNextPage = new ToolItem(navigationToolBar,SWT.PUSH);
        tbitNextPage.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/arrow_right_tz.png"));
        tbitNextPage.setToolTipText("Show next page of results");
        tbitNextPage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Advances by the number of documents actually shown rather than the page size, so
                // a start of 100 with 50 shown moves to 150. When that reaches or passes the end
                // of the filtered rows, getDocuments shows an empty page.
                getDocuments(currentPageStartIndex + sourceDocsContainer.size(), currentPageSize);
            }
        });
        tbitRefreshPage = new ToolItem(navigationToolBar,SWT.PUSH);
        tbitRefreshPage.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_refresh.png"));
        tbitRefreshPage.setToolTipText("Refresh current page of results");
        tbitRefreshPage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                refresh();
            }
        });

        Label lblSep = new Label(toolbarContainer, SWT.SEPARATOR|SWT.VERTICAL);
        lblSep.setLayoutData(DpiGridDataFactory.fillDefaults().hint(8,16).align(SWT.CENTER, SWT.CENTER).grab(false, false).create());

        comboDocsPerPage = new Combo(toolbarContainer,SWT.DROP_DOWN|SWT.FLAT);
        for( int sz : PageCache.availablePageSizes) {
            comboDocsPerPage.add("" + sz);
        }
        comboDocsPerPage.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).hint(3*comboDocsPerPage.getTextHeight(),SWT.DEFAULT).create());
        comboDocsPerPage.setText("" + currentPageSize);
        comboDocsPerPage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The list index maps into PageCache.availablePageSizes; it is -1 when no list
                // item is selected, e.g. after typing, and the previous size is then kept.
                int selIndex = comboDocsPerPage.getSelectionIndex();
                if( selIndex >= 0 )
                    currentPageSize = PageCache.availablePageSizes[selIndex];
                getDocuments(currentPageStartIndex, currentPageSize);
            }
        });
        comboDocsPerPage.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Leaving the combo only validates and stores typed text; the page is reloaded on
                // Enter or on a list selection.
                currentPageSize = checkPageSize();
            }
        });
        comboDocsPerPage.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if( e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR ) {
                    currentPageSize = checkPageSize();
                    getDocuments(currentPageStartIndex, currentPageSize);
                }
            }
        });

        lblSep = new Label(toolbarContainer, SWT.SEPARATOR|SWT.VERTICAL);
        lblSep.setLayoutData(DpiGridDataFactory.fillDefaults().hint(8,16).align(SWT.CENTER, SWT.CENTER).grab(false,false).create());

        lblPage = new Label(toolbarContainer, SWT.NONE);
        lblPage.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());

        lblSep = new Label(toolbarContainer, SWT.SEPARATOR|SWT.VERTICAL);
        lblSep.setLayoutData(DpiGridDataFactory.fillDefaults().hint(8,16).align(SWT.CENTER, SWT.CENTER).grab(false, false).create());
    }

    /**
     * Shows the 1-based range of the documents on screen, counted from the source container: a
     * start of 100 with 50 documents gives 'Documents 101 to 150', and US grouping turns 1000 into
     * '1,000'. With no documents it reads 'Documents -- to --'. The toolbar row is laid out again
     * because the label width changes.
     */
    protected void updatePageInfo(int pageStartIndex) {
        if( SwtUtils.isNullOrDisposed(lblPage) )
            return;
        int pageSize = sourceDocsContainer.size();
        StrBuilder sb = new StrBuilder();
        sb.append("Documents ");
        if( pageSize > 0 ) {
            sb.append(NumberFormat.getNumberInstance(Locale.US).format(pageStartIndex+1)).append(" to ").append(NumberFormat.getNumberInstance(Locale.US).format(pageStartIndex+pageSize));
        } else
            sb.append("-- to --");
        lblPage.setText(sb.toString());
        toolBarRow.layout(true,true);
    }

    /**
     * Parses the combo text. Non-numeric text yields the application's initial page size and
     * leaves the text unchanged; values below 1 become 1 and above 1000 become 1000, and the
     * clamped value is written back, e.g. '5000' becomes 1000.
     */
    protected int checkPageSize() {
        int val;
        try {
            val = Integer.parseInt(comboDocsPerPage.getText());
        } catch( NumberFormatException ex ) {
            return AppProperties.INSTANCE.getInitNumDocsInDocsView();
        }
        if( val < 1 ) {
            val = 1;
            comboDocsPerPage.setText("" + val);
        } else if( val > 1000 ) {
            val = 1000;
            comboDocsPerPage.setText("" + val);
        }
        return val;
    }

    /**
     * First and previous need a page before the current one. Next and refresh depend on isEOF,
     * which returns false in this class, so here they follow the enabled flag alone. Missing or
     * disposed items are skipped.
     */
    public void enableNavigation(boolean enabled) {
        if( !SwtUtils.isNullOrDisposed(tbitFirstPage) )
            tbitFirstPage.setEnabled(enabled && currentPageStartIndex > 0);
        if( !SwtUtils.isNullOrDisposed(tbitPrevPage) )
            tbitPrevPage.setEnabled(enabled && currentPageStartIndex > 0);
        if( !SwtUtils.isNullOrDisposed(tbitNextPage) )
            tbitNextPage.setEnabled(enabled && !isEOF());
        if( !SwtUtils.isNullOrDisposed(tbitRefreshPage) )
            tbitRefreshPage.setEnabled(enabled && !isEOF());
        if( !SwtUtils.isNullOrDisposed(comboDocsPerPage) )
            comboDocsPerPage.setEnabled(enabled);
    }

    /**
     * lblCount is never assigned in this class, so this does nothing unless lblCount gets set elsewhere.
     */
    public void setCount(String countText) {
        if( toolBarRow != null && !SwtUtils.isNullOrDisposed(lblCount) ) {
            lblCount.setText(countText);
            toolBarRow.layout(true, true);
        }
    }

    /**
     * Each tree gets a menu listener bound to its own view, so popup menu states are computed for
     * the tree that was clicked.
     */
    protected void addPopupHandlers() {
        sourceDocsView.getDocsTreeView().registerPopupMenuListener(new SyncViewPopupMenuListener(sourceDocsView, this));
        targetDocsView.getDocsTreeView().registerPopupMenuListener(new SyncViewPopupMenuListener(targetDocsView, this));
    }

    /**
     * Status bar with a cancel button, a progress bar and the status text; the button and bar stay
     * hidden until a delayed status presenter reveals them, and operationDone hides them again.
     */
    protected Composite createBottomStatusBar()
    {
        bottomStatusBar = new Composite(this, SWT.BORDER);
        bottomStatusBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(21,1).grab(true, false).create());
        bottomStatusBar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).spacing(5,0).margins(0,0).extendedMargins(3, 3, 2, 2).create());

        cancelToolBar = new ToolBar(bottomStatusBar, SWT.FLAT);
        cancelToolBar.setVisible(false);
        ToolItem itm = new ToolItem(cancelToolBar, SWT.PUSH);
        itm.setImage(iconCancel16x16);
        itm.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if ("exited".equals(e.widget.getData())) {
                    return;
                }

                // cancelTask stops page retrieval, drops queued batch steps and asks the
                // controller to cancel its current task.
                cancelTask();
            }
        });
        progressBar = new ProgressBar(bottomStatusBar, SWT.HORIZONTAL);
        progressBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1,1).grab(false,false).create());
        progressBar.setVisible(false);
        lblStatus = new Label(bottomStatusBar, SWT.NONE);
        lblStatus.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).span(1, 1).grab(false, false).create());

        return bottomStatusBar;
    }

    /**
     * Ignores updates unless an operation is running. The percentage is an integer capped at 100,
     * and 0 when the target is not positive; e.g. 37 of 200 gives 3700 / 200 = 18.
     */
    public void updateProgress(long count, long target)
    {
        if (this.isDisposed())
        {
            return;
        }
        if (!this.isBusy)
        {
            return;
        }

        long percentage = 0;
        if (target > 0)
        {
            percentage = (count * 100) / target;
        }

        percentage = Math.min(100, percentage);

        progressBar.setSelection((int) percentage);
    }

    public void selectionChanged() {}

    /**
     * View switching is not offered in this container; each activate method returns false.
     */
    public boolean activateTreeView() {
        return false;
    }

    public boolean activateTableView() {
        return false;
    }

    public boolean activateJsonView() {
        return false;
    }

    protected void showOperationStatus(String status) {
        showOperationStatus(status, true);
    }

    /**
     * Marks the container busy at once and starts a daemon thread that, after 500 ms when delayed,
     * posts to the UI thread to show the text, a 250-pixel progress bar and the cancel button. The
     * post is skipped if operationDone or a newer status has changed currDelayedStatusId, so an
     * operation ending within the delay never shows the bar. A previous presenter is interrupted,
     * which ends its sleep.
     */
    protected void showOperationStatus(String status, boolean isDelayed) {
        if( currDelayedStatusPresenter != null )
            currDelayedStatusPresenter.interrupt();
        Display display = getDisplay();
        int myId = ++currDelayedStatusId;
        Runnable statusPresenter = new Runnable() {
            @Override
            public void run() {
                if( isDelayed ) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        return;
                    }
                    // An interrupt during the sleep ends the presenter through the exception; this
                    // check covers an interrupt that arrives after the sleep returned.
                    if( Thread.currentThread().isInterrupted() )
                        return;
                }
                if( display.isDisposed() )
                    return;
                display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if( isDisposed() )
                            return;
                        if( currDelayedStatusId == myId ) {
                            lblStatus.setText(status);

                            GridData gridData = (GridData)progressBar.getLayoutData();
                            // 250 logical pixels converted to physical pixels for the current
                            // display scaling.
                            gridData.widthHint = SwtUtils.logical2PhysicalX(250);
                            progressBar.setLayoutData(gridData);
                            progressBar.setVisible(true);

                            gridData = (GridData)cancelToolBar.getLayoutData();
                            gridData.widthHint = SWT.DEFAULT;
                            cancelToolBar.setLayoutData(gridData);
                            cancelToolBar.setVisible(true);

                            bottomStatusBar.layout(true);
                        }
                    }
                });
            }
        };
        // Set on the calling thread before the presenter starts, so a second action sees the busy
        // state even before the status text appears.
        isBusy = true;
        currDelayedStatusPresenter = new Daemon3TThread(statusPresenter, "DelayedStatusPresenter " + myId);
        currDelayedStatusPresenter.start();
    }

    /**
     * Keeps the given list itself, not a copy, and rebuilds both id maps; when an id repeats on
     * one side, the last row wins in that map. Nothing is displayed until getDocuments is called.
     */
    public void setRows(List<DocumentRow> rows) {
        this.rows = rows;
        rowsBySourceId = new HashMap<>();
        rowsByTargetId = new HashMap<>();
        for(DocumentRow row : this.rows ) {
            if( row.getSourceDocumentId() != null )
                rowsBySourceId.put(row.getSourceDocumentId(), row);
            if( row.getTargetDocumentId() != null )
                rowsByTargetId.put(row.getTargetDocumentId(), row);
        }
    }

    /**
     * Each label reads '<short connection> <database>.<collection> (<connection name>)', repeated
     * as the tooltip so the full text stays readable when the label is cut off.
     */
    public void setDataProvenance(CollectionConfigData sourceCollectionConfigData, CollectionConfigData targetCollectionConfigData) {
        if( txtProvenanceSource.isDisposed() )
            return;
        txtProvenanceSource.setText(sourceCollectionConfigData.getConnectionInfo().toShortString() + " " + sourceCollectionConfigData.getDatabaseName() + "." + sourceCollectionConfigData.getCollectionName() + " (" + sourceCollectionConfigData.getConnectionInfo().getName() + ")");
        txtProvenanceSource.setToolTipText(txtProvenanceSource.getText());
        if( txtProvenanceTarget.isDisposed() )
            return;
        txtProvenanceTarget.setText(targetCollectionConfigData.getConnectionInfo().toShortString() + " " + targetCollectionConfigData.getDatabaseName() + "." + targetCollectionConfigData.getCollectionName() + " (" + targetCollectionConfigData.getConnectionInfo().getName() + ")");
        txtProvenanceTarget.setToolTipText(txtProvenanceTarget.getText());
    }

    /**
     * Settings go to both views so the two sides are displayed and compared alike;
     * createDifferingOrIdenticalSourceTargetDocumentPair compares using the source view's ignored
     * fields.
     */
    public void setMatchFields(MatchFields matchFields) {
        sourceDocsView.setMatchFields(matchFields);
        targetDocsView.setMatchFields(matchFields);
    }

    public void setCompareFields(MatchFields matchFields) {
        sourceDocsView.setCompareFields(matchFields);
        targetDocsView.setCompareFields(matchFields);
    }

    public void setIgnoredFields(MatchFields ignoredFields) {
        sourceDocsView.setIgnoredFields(ignoredFields);
        targetDocsView.setIgnoredFields(ignoredFields);
    }

    public void setCompareMode(ComparisonConfigData.CompareMode compareMode) {
        sourceDocsView.setCompareMode(compareMode);
        targetDocsView.setCompareMode(compareMode);
    }

    /**
     * Expanding or collapsing a container in one tree calls these, which apply the same state to
     * its partner in the other tree.
     */
    public void expandDocument(Document document, TreeViewer source) {
        setCorrespondingFieldExpanded(document, source, true);
    }

    public void expandObject(ObjectField objectField, TreeViewer source) {
        setCorrespondingFieldExpanded(objectField, source, true);
    }

    public void expandArray(ArrayField arrayField, TreeViewer source) {
        setCorrespondingFieldExpanded(arrayField, source, true);
    }

    public void collapseDocument(Document document, TreeViewer source) {
        setCorrespondingFieldExpanded(document, source, false);
    }

    public void collapseObject(ObjectField objectField, TreeViewer source) {
        setCorrespondingFieldExpanded(objectField, source, false);
    }

    public void collapseArray(ArrayField arrayField, TreeViewer source) {
        setCorrespondingFieldExpanded(arrayField, source, false);
    }

    /**
     * Finds a field by document _id and path instead of by object, for use after the document
     * objects have been rebuilt; the raw database id is first converted with
     * MongoConverter.convertDBValueToFieldValue before the tree is searched.
     */
    private void setFieldExpanded(Field field, Object rawDocumentId, TreeViewer treeViewer, boolean expanded) {
        Object documentId = MongoConverter.convertDBValueToFieldValue(rawDocumentId);
        TreeItem fieldTreeItem = TreeScanner.findField(treeViewer.getTree().getItems(), documentId, field.getPathName());
        if( fieldTreeItem != null ) {
            fieldTreeItem.setExpanded(expanded);
            treeViewer.refresh();
        }
    }

    /**
     * The other viewer is chosen by identity with the source viewer. A field without a partner, or
     * whose partner is not in the other tree, changes nothing; otherwise both viewers refresh so
     * row positions and the lines stay in step.
     */
    private void setCorrespondingFieldExpanded(Field field, TreeViewer source, boolean expanded) {
        // Expand/collapse the corresponding field in the other viewer
        Field correspondingField = field.getCorrespondingField();
        if( correspondingField == null )
            return;
        TreeViewer otherTreeViewer = source == sourceDocsView.getDocsTreeView().getTreeViewer() ? targetDocsView.getDocsTreeView().getTreeViewer() : sourceDocsView.getDocsTreeView().getTreeViewer();
        TreeItem fieldTreeItem = TreeScanner.find(otherTreeViewer.getTree().getItems(), correspondingField);
        if( fieldTreeItem == null )
            return;
        fieldTreeItem.setExpanded(expanded);
        otherTreeViewer.refresh();
        source.refresh();
    }

    @Override
    public CollectionConfigData getCollectionConfigData(Field field) {
        // Source-side fields resolve through rowsBySourceId to the source collection; every other
        // field, including one without a location, resolves through rowsByTargetId to the target
        // collection.
        return SyncLocation.SOURCE.equals(field.getSyncLocation()) ? getSourceCollectionConfigData(field, true) : getTargetCollectionConfigData(field, false);
    }

    @Override
    public Connection getConnection(Field field) {
        return SyncLocation.SOURCE.equals(field.getSyncLocation()) ? sourceConnection : targetConnection;
    }

    /**
     * isSourceField picks the map in which the field's raw document _id is looked up; the matched
     * row then supplies the source collection, whichever side the field is on. Null when the
     * field, its raw document _id or the row is missing.
     */
    @Override
    public CollectionConfigData getSourceCollectionConfigData(Field field, boolean isSourceField) {
        Map<Object, DocumentRow> rowsById = isSourceField ? rowsBySourceId : rowsByTargetId;
        if( field != null ) {
            Object id = field.getRawDocIdValue(mongoConverter);
            if( id != null ) {
                DocumentRow row = rowsById.get(id);
                if( row != null )
                    return row.getSourceCollectionConfigData();
            }
        }
        return null;
    }

    /**
     * Same lookup as getSourceCollectionConfigData, returning the row's target collection instead.
     */
    @Override
    public CollectionConfigData getTargetCollectionConfigData(Field field, boolean isSourceField) {
        Map<Object, DocumentRow> rowsById = isSourceField ? rowsBySourceId : rowsByTargetId;
        if( field != null ) {
            Object id = field.getRawDocIdValue(mongoConverter);
            if( id != null ) {
                DocumentRow row = rowsById.get(id);
                if( row != null )
                    return row.getTargetCollectionConfigData();
            }
        }
        return null;
    }

    /**
     * Writes go to the collection and connection of the field's own side; the status appears only
     * when the controller reports that it started the update.
     */
    @Override
    public void updateFieldValue(Field field, FieldType newType, Object newValue) {
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        CollectionConfigData ccd = getCollectionConfigData(field);
        Connection connection = getConnection(field);
        if (ccd == null)
            return;

        if( docsViewController.updateFieldValue(connection, ccd.getDatabaseName(), ccd.getCollectionName(), this, field, newType, newValue) )
            showOperationStatus("Setting value of '" + field.getPathName() + "'");
    }

    @Override
    public void editDocumentJson() {
        // don't do anything
    }

    @Override
    public void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type, Object value, MultiWriteOption multiWriteOption) {
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        Field field = new Field(fieldName, type, value);
        CollectionConfigData ccd = getCollectionConfigData(field);
        Connection connection = getConnection(field);
        if (ccd == null)
            return;

        if( docsViewController.addNewValue(connection, ccd.getDatabaseName(), ccd.getCollectionName(), this, root, fieldPath, pathOffset, field, MultiWriteOption.CURRENT_DOCUMENT, null, DocsViewContainer.createOverwriteConfirmCallback(getShell())) )
            showOperationStatus("Adding new key and value");
    }

    @Override
    public void updateFieldName(Field field, String newName) {
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        // Renaming to the same name, null included, starts nothing.
        if( Objects.equals(field.getName(), newName) )
            return;

        CollectionConfigData ccd = getCollectionConfigData(field);
        Connection connection = getConnection(field);
        if (ccd == null)
            return;

        if( docsViewController.updateFieldName(connection, ccd.getDatabaseName(), ccd.getCollectionName(), this, field, newName) )
            showOperationStatus("Adding new key and value");
    }

    /**
     * The update is applied to activeDocsView, so the edit must have come from that view.
     */
    @Override
    public void fieldValueUpdated(Field field) {
        if (isDisposed())
            return;

        activeDocsView.updateField(field);
    }

    /**
     * Removes the field locally only when its parent is an ObjectField, then reports the change so
     * the document is compared again; array elements and fields without a parent are left as they
     * are.
     */
    @Override
    public void removeField(Field field) {
        if (isDisposed())
            return;
        Field parentField = field.getParent();
        if( parentField != null && parentField instanceof ObjectField ) {
            ObjectField parent = (ObjectField)parentField;
            parent.removeField(field);
            fieldChanged(parent, DocsViewControllerCallback.FieldChangeType.FIELD_REMOVED);
            return;
        }
    }

    @Override
    public void fieldChanged(Field field, DocsViewControllerCallback.FieldChangeType changeType) {
        if (isDisposed())
            return;

        // After the view update, the whole document is re-read from both collections and compared
        // again, so colours and lines reflect the new state.
        activeDocsView.fieldChanged(field, changeType);
        refreshDifferenceForField(field);
    }

    /**
     * Posts to the UI thread unless the widget or display is gone, so controller results arriving
     * after close are dropped.
     */
    @Override
    public void asyncExecOnUiThread(Runnable runnable) {
        if(isDisposed() )
            return;
        if( getDisplay().isDisposed() )
            return;
        getDisplay().asyncExec(runnable);
    }

    @Override
    public boolean isCurrentTask(int taskId) {
        return currentTaskId == taskId;
    }

    /**
     * Ends the current operation on the UI thread: invalidates any pending status presenter, hides
     * the status bar, clears busy and the task id, then runs at most one queued batch step. A step
     * that starts a controller operation gets its own operationDone later, which runs the next
     * step, so a batch advances one completion at a time.
     */
    @Override
    public void operationDone() {
        if (isDisposed())
            return;

        if (currDelayedStatusPresenter != null) {
            currDelayedStatusPresenter.interrupt();
        }
        currDelayedStatusId++;
        lblStatus.setText("");
        progressBar.setVisible(false);
        cancelToolBar.setVisible(false);
        bottomStatusBar.layout(true);
        isBusy = false;
        currentTaskId = -1;

        // Execute any batch operations
        if( batchOps.size() > 0 ) {
            Runnable batchOp = batchOps.remove(0);
            batchOp.run();
        }
    }

    @Override
    public void operationDone(String title, String msg) {
        if (isDisposed())
            return;

        operationDone();
        if (!Strings.isNullOrEmpty(msg)) {
            MessageDialog.openInformation(getShell(), title, msg);
        }
    }

    @Override
    public void operationFailed(String title, String errMsg) {
        if (isDisposed())
            return;

        // The queue is emptied before operationDone so no later batch step runs after a failure.
        // The error dialog offers Close and 'Refresh View'; button index 1 reloads the current
        // page.
        batchOps.clear();
        operationDone();
        if( !Strings.isNullOrEmpty(errMsg) ) {
            int buttonIndex = MessageDialogs.openDialog(getShell(), title, errMsg, MessageDialog.ERROR, IDialogConstants.CLOSE_LABEL, "Refresh View", false);
            if (buttonIndex == 1) {
                refresh();
            }
        }
    }

    @Override
    public void refreshDocument(Document document) {
        if (activeDocsView == null)
            return;

        refreshDifferenceForDocument(document);
    }

    /**
     * Rolls the model and view back to the old value after showing the error, then ends the
     * operation so the busy state is cleared.
     */
    @Override
    public void fieldValueUpdateFailed(Field field, Object oldValue, String errMsg) {
        if (isDisposed())
            return;

        errMsg = "Couldn't store value in field '" + field.getPathName() + "'!\n" + errMsg;
        MessageDialog.openError(getShell(), "Update error", errMsg);
        field.setValue(oldValue);
        activeDocsView.updateField(field);
        operationDone();
    }

    @Override
    public void fieldNameUpdateFailed(Field field, String oldName, String errMsg) {
        if (isDisposed())
            return;

        // The displayed name is rolled back to oldName after the error is shown.
        errMsg = "Couldn't rename field to '" + field.getPathName() + "'!\n" + errMsg;
        MessageDialog.openError(getShell(), "Rename error", errMsg);
        field.setName(oldName);
        activeDocsView.updateField(field);
    }

    /**
     * Document names are set from the _id string when documents are built, so the refreshed
     * document takes over the old name before it replaces the old one in the active view.
     */
    @Override
    public void documentRefreshed(Document doc, Document refreshedDoc) {
        refreshedDoc.setName(doc.getName());
        activeDocsView.refreshDocument(doc, refreshedDoc);
    }

    @Override
    public void docsContainerChanged(Document focus) {
        activeDocsView.docsContainerChanged(focus);
    }

    /**
     * Documents are held in two containers here, so no single container is returned.
     */
    @Override
    public DocsContainer getContainer() {
        return null;
    }

    @Override
    public SyncViewContainer getSyncViewContainer() {
        return this;
    }

    /**
     * Reloads the current page from the database with the current size and filter.
     */
    @Override
    public void refresh() {
        getDocuments(currentPageStartIndex, currentPageSize);
    }

    @Override
    public void addDocument() {
        throw new UnsupportedOperationException("Add document not supported in SyncViewContainer.");
    }

    /**
     * Re-reads and recompares the selected document, or the document holding the selected field,
     * then restores expansion and selection.
     */
    @Override
    public void refreshDocument() {
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        if (activeDocsView == null)
            return;

        Field field = activeDocsView.getSelectedField();
        if (field == null)
            return;

        if( field instanceof Document )
            refreshDifferenceForDocument((Document)field);
        else
            refreshDifferenceForField(field);
    }

    /**
     * Deletes the root document of the selected object from its own side's collection. The
     * callback runs on the UI thread: on success removeDocument drops a one-sided document with
     * its partner placeholder or recompares the pair, on failure the error is shown, and in both
     * cases the operation ends. Objects without a side or a root document are ignored.
     */
    @Override
    public void deleteDocument() {
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        Field field = activeDocsView.getSelectedObject();
        if( field != null ) {
            if( field.getSyncLocation() == null || field.getDocRoot() == null )
                return;
            CollectionConfigData ccd = getCollectionConfigData(field);
            Connection connection = getConnection(field);
            if (ccd == null)
                return;

            Document document = field.getDocRoot();
            if( DocsViewContainer.deleteDocument(connection, ccd.getDatabaseName(), ccd.getCollectionName(), this, document, docsViewController, mongoConverter, getShell(), errMsg -> {
                if( isDisposed() )
                    return;
                asyncExecOnUiThread(() -> {
                    if( Strings.isNullOrEmpty(errMsg) ) {
                        removeDocument(document);
                        docsContainerChanged(null);
                    } else {
                        showErrorMessage("Failed to delete document", errMsg);
                    }
                    operationDone();
                });
            }) )
                showOperationStatus("Deleting document");
            return;
        }
    }

    /**
     * Opens the value editor for the selected field; the status appears only if the dialog led to
     * a write being started.
     */
    @Override
    public void editValue() {
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        Field field = activeDocsView.getSelectedField();
        if( field == null )
            return;
        CollectionConfigData ccd = getCollectionConfigData(field);
        Connection connection = getConnection(field);
        if (ccd == null)
            return;

        if( DocsViewContainer.editValue(connection, ccd.getDatabaseName(), ccd.getCollectionName(), this, field, null, getShell(), docsViewController, mongoConverter, docsViewController.getCellEditorProvider()) )
            showOperationStatus("Editing value of '" + field.getPathName() + "'");
    }

    /**
     * location is the side whose data is copied. The selection is read from the other view, e.g.
     * for TARGET from the source view, and the partner document on the location side, or the root
     * of the partner field, is copied to the opposite side. Nothing happens without a partner.
     */
    @Override
    public void syncDocumentFrom(SyncLocation location) {
        if( location == null ) {
            Logger.debug("Location is null.");
            return;
        }
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        DocsView selectedDocsView = SyncLocation.TARGET.equals(location) ? sourceDocsView : targetDocsView;

        Document document = null;
        if( selectedDocsView.getSelectedField() instanceof Document ) {
            if( selectedDocsView.getSelectedField().getCorrespondingField() instanceof Document )
                document = (Document)selectedDocsView.getSelectedField().getCorrespondingField();
        } else if( selectedDocsView.getSelectedField() != null && selectedDocsView.getSelectedField().getCorrespondingField() != null )
            document = selectedDocsView.getSelectedField().getCorrespondingField().getDocRoot();
        if( document == null )
            return;

        doSyncDocument(document, location.getOppositeLocation(), true, true);
    }

    /**
     * destination is the side written to; the selected document, or the root of the selected
     * field, is read from the other view and copied there.
     */
    @Override
    public void syncDocumentTo(SyncLocation destination) {
        if( destination == null ) {
            Logger.debug("Destination is null.");
            return;
        }
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        DocsView selectedDocsView = SyncLocation.TARGET.equals(destination) ? sourceDocsView : targetDocsView;

        Document document = null;
        if( selectedDocsView.getSelectedField() instanceof Document )
            document = (Document)selectedDocsView.getSelectedField();
        else if( selectedDocsView.getSelectedField() != null )
            document = selectedDocsView.getSelectedField().getDocRoot();
        if( document == null )
            return;
        doSyncDocument(document, destination, true, true);
    }

    /**
     * Scans all rows, not only the page, and honours the type filter. Differing rows give
     * source-target pairs; with syncSource SOURCE, SOURCE_ONLY rows give source ids to copy and
     * TARGET_ONLY rows give target ids to remove, and with TARGET the roles swap. IDENTICAL rows
     * are never included.
     */
    private Triple<List<SyncPair>, List<Object>, List<Object>> determineSyncPairs(SyncLocation syncSource) {
        List<SyncPair> syncPairs = new ArrayList<>();
        List<Object> sourceOnlyDocs = new ArrayList<>();
        List<Object> removeDocs = new ArrayList<>();
        for (DocumentRow row : rows) {
            if (row.getType() == SyncType.DIFFERING && differenceTypesToDisplay.contains(SyncType.DIFFERING)) {
                syncPairs.add(new SyncPair(row.getSourceDocumentId(), row.getTargetDocumentId()));
            }
            else if( syncSource == SyncLocation.SOURCE ) {
                if( row.getType() == SyncType.SOURCE_ONLY && differenceTypesToDisplay.contains(SyncType.SOURCE_ONLY) )
                {
                    sourceOnlyDocs.add(row.getSourceDocumentId());
                }
                else if( row.getType() == SyncType.TARGET_ONLY && differenceTypesToDisplay.contains(SyncType.TARGET_ONLY) )
                {
                    removeDocs.add(row.getTargetDocumentId());
                }
            } else if( syncSource == SyncLocation.TARGET ) {
                if( row.getType() == SyncType.TARGET_ONLY && differenceTypesToDisplay.contains(SyncType.TARGET_ONLY) )
                {
                    sourceOnlyDocs.add(row.getTargetDocumentId());
                }
                else if( row.getType() == SyncType.SOURCE_ONLY && differenceTypesToDisplay.contains(SyncType.SOURCE_ONLY) )
                {
                    removeDocs.add(row.getSourceDocumentId());
                }
            }
        }
        return new Triple<>(syncPairs, sourceOnlyDocs, removeDocs);
    }

    /**
     * syncSource is the side holding the selection, and data goes to the opposite side. Several
     * items get one confirmation, then one queued step per item running without dialog or UI
     * update, then a step that recompares all shown documents, so three selected fields queue four
     * steps. A single item's step asks its own confirmation. Documents use doSyncDocument, array
     * elements doSyncAdditionalElements, other fields doSyncField.
     */
    public void syncSelected(SyncLocation syncSource) {
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        DocsView docsView = syncSource == SyncLocation.SOURCE ? sourceDocsView : targetDocsView;
        List<Field> selFields = docsView.getSelectedFields();
        if (selFields.size() == 0)
            return;

        boolean isMultiSel = selFields.size() > 1;
        if( isMultiSel ) {
            SyncDocumentMessageBox dlg = new SyncDocumentMessageBox(getShell(), "Copy Selected Items",
                    null, "Copy selected items from " + (syncSource == SyncLocation.SOURCE ? "source to target?" : "target to source?"),
                    MessageDialog.QUESTION,
                    new String[] {"Copy", "Cancel"}, 0, syncSource.getOppositeLocation());
            int res = dlg.open();
            if( res != 0 )
                return;
        }

        for(final Field selField : selFields) {
            if (selField instanceof Document) {
                batchOps.add(() -> doSyncDocument((Document)selField, syncSource.getOppositeLocation(), !isMultiSel, !isMultiSel));
            } else if( selField.getParent() instanceof ArrayField ) {
                batchOps.add(() -> doSyncAdditionalElements(selField, syncSource.getOppositeLocation(), !isMultiSel, !isMultiSel));
            } else {
                batchOps.add(() -> doSyncField(selField, syncSource.getOppositeLocation(), !isMultiSel, !isMultiSel));
            }
        }
        if( batchOps.size() == 0 )
            return;
        if( isMultiSel )
            batchOps.add(() -> {
                refreshDifferenceForAllDocuments();
                docsContainerChanged(null);
            });
        // Starts the queue: operationDone runs the first queued step.
        operationDone();
    }

    /**
     * Copies all eligible rows in one controller task after SyncAllDialog chooses what to include:
     * differing pairs, one-sided documents sent as pairs with null on the missing side, and
     * removal of documents that exist only on the receiving side. Connections follow syncSource;
     * database and collection names come from the first row.
     */
    private void syncAll(SyncLocation syncSource) {
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        // Get differing document keys
        Triple<List<SyncPair>, List<Object>, List<Object>> retVals = determineSyncPairs(syncSource);
        List<SyncPair> syncPairs = retVals.first;
        List<Object> sourceOnlyDocs = retVals.second;
        List<Object> removeDocs = retVals.third;

        if( syncPairs.size() == 0 && sourceOnlyDocs.size() == 0 && removeDocs.size() == 0) {
            MessageDialog.openInformation(getShell(), "Copy All", "There is nothing to synchronize.");
            return;
        }

        SyncAllDialog dlg = new SyncAllDialog(getShell(), syncSource, syncPairs.size(), sourceOnlyDocs.size(), removeDocs.size());
        int res = dlg.open();
        if (res != Window.OK)
            return;		// User clicked "Cancel"

        boolean isRetainDocId = dlg.isRetainDocId();

        if( !dlg.isSyncDiffering() )
            syncPairs.clear();

        if( dlg.isSyncSourceOnly() ) {
            for(Object sourceOnlyDocId : sourceOnlyDocs ) {
                // SyncPair takes the source id first, so the missing side's position holds null.
                if (syncSource == SyncLocation.SOURCE)
                    syncPairs.add(new SyncPair(sourceOnlyDocId, null));
                else
                    syncPairs.add(new SyncPair(null, sourceOnlyDocId));
            }
        }

        if( !dlg.isRemoveTargetOnly() )
            removeDocs.clear();

        Connection fromConnection;
        Connection toConnection;
        CollectionConfigData fromCollectionConfigData;
        CollectionConfigData toCollectionConfigData;
        if (SyncLocation.SOURCE.equals(syncSource)) {
            fromConnection = sourceConnection;
            toConnection = targetConnection;
            // rows cannot be empty here: at least one of the three lists had an entry, and every
            // entry came from a row.
            fromCollectionConfigData = rows.get(0).getSourceCollectionConfigData();
            toCollectionConfigData = rows.get(0).getTargetCollectionConfigData();
        }
        else {
            fromConnection = targetConnection;
            toConnection = sourceConnection;
            fromCollectionConfigData = rows.get(0).getTargetCollectionConfigData();
            toCollectionConfigData = rows.get(0).getSourceCollectionConfigData();
        }

        // syncSource is passed as the side data comes from; the returned task id is kept so
        // cancelTask can cancel it.
        currentTaskId = docsViewController.syncDocumentsTo(syncPairs, removeDocs, syncSource, isRetainDocId, fromConnection, fromCollectionConfigData.getDatabaseName(), fromCollectionConfigData.getCollectionName(), toConnection, toCollectionConfigData.getDatabaseName(), toCollectionConfigData.getCollectionName(), this, true, true);
        // The count is pairs plus removals, e.g. 3 differing, 2 one-sided and 1 removal give
        // 'Copying 6 documents'.
        showOperationStatus("Copying " + (syncPairs.size()+removeDocs.size()) + " documents from " + (SyncLocation.SOURCE.equals(syncSource) ? "source to target" : "target to source"));
    }

    /**
     * destination TARGET means the document is on the source side, so its row is looked up by
     * source id, and the reverse for SOURCE. The pair carries both ids from the row, with null for
     * a missing partner. With confirmation the dialog also decides whether the _id is kept;
     * without it defaultRetainDocId applies. The status is shown without delay.
     */
    private void doSyncDocument(Document document, SyncLocation destination, boolean askForConfirmation, boolean isUpdateUI) {
        CollectionConfigData sccd = getSourceCollectionConfigData(document, SyncLocation.TARGET.equals(destination));
        if( sccd == null )
            return;
        CollectionConfigData tccd = getTargetCollectionConfigData(document, SyncLocation.TARGET.equals(destination));
        if( tccd == null )
            return;
        Map<Object, DocumentRow> rowsById = SyncLocation.TARGET.equals(destination) ? rowsBySourceId : rowsByTargetId;
        DocumentRow documentRow = rowsById.get(document.getRawIdValue(mongoConverter));
        if( documentRow == null ) {
            return;
        }
        SyncPair syncPair = new SyncPair(documentRow.getSourceDocumentId(), documentRow.getTargetDocumentId());

        CollectionConfigData fromCollectionConfigData;
        CollectionConfigData toCollectionConfigData;
        Connection fromConnection;
        Connection toConnection;

        if (SyncLocation.TARGET.equals(destination)) {
            fromCollectionConfigData = sccd;
            toCollectionConfigData = tccd;
            fromConnection = sourceConnection;
            toConnection = targetConnection;
        }
        else {
            fromCollectionConfigData = tccd;
            toCollectionConfigData = sccd;
            fromConnection = targetConnection;
            toConnection = sourceConnection;
        }

        Object docId = document.getRawIdValue(mongoConverter);
        if( docId == null ) {
            if( askForConfirmation )
                MessageDialog.openError(getShell(), "Failed to copy document", "_id field is currently excluded.");
            return;
        }

        boolean isRetainDocId = defaultRetainDocId;

        if( askForConfirmation ) {
            String msg = "Copy document with _id '" + mongoConverter.convertValueToString(docId) + "'\n" +
                    "from " + (SyncLocation.TARGET.equals(destination) ? "source" : "target") + " " +
                    "'" + fromCollectionConfigData.getDatabaseName() + "." +
                    fromCollectionConfigData.getCollectionName() + "'\n" +
                    "to " +
                    (SyncLocation.TARGET.equals(destination) ? "target" : "source") + " " +
                    "'" + toCollectionConfigData.getDatabaseName() + "." +
                    toCollectionConfigData.getCollectionName() + "' ?";
            SyncDocumentMessageBox dlg = new SyncDocumentMessageBox(getShell(), "Copy Document",
                    null, msg,
                    MessageDialog.QUESTION,
                    new String[] {"Copy", "Cancel"}, 0, destination);
            int res = dlg.open();
            if (res != 0)
                return;		// Cancel
            isRetainDocId = dlg.isRetainDocId();
        }
        List<SyncPair> syncPairs = new ArrayList<>();
        syncPairs.add(syncPair);

        // The controller receives the side data comes from, the opposite of destination, and
        // isUpdateUI, which batch steps pass as false.
        currentTaskId = docsViewController.syncDocumentsTo(syncPairs, null, destination.getOppositeLocation(), isRetainDocId, fromConnection, fromCollectionConfigData.getDatabaseName(), fromCollectionConfigData.getCollectionName(), toConnection, toCollectionConfigData.getDatabaseName(), toCollectionConfigData.getCollectionName(), this, false, isUpdateUI);
        showOperationStatus("Synchronizing document '" + document.getRawDocIdValue(mongoConverter) + "' from " + (SyncLocation.TARGET.equals(destination) ? "source to target" : "target to source"), false);
    }

    /**
     * location is the side whose data is copied: the selection comes from the other view and its
     * partner field is copied. A field whose type is in SyncType.ONE_SIDE_ONLY is replaced by the
     * field getTopMostOneSideOnlyField returns before copying.
     */
    @Override
    public void syncFieldFrom(SyncLocation location) {
        if( location == null ) {
            Logger.debug("Location is null.");
            return;
        }
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        DocsView selectedDocsView = SyncLocation.TARGET.equals(location) ? sourceDocsView : targetDocsView;
        Field field = selectedDocsView.getSelectedField();
        if (field == null)
            return;
        field = field.getCorrespondingField();
        if (field == null)
            return;
        if (SyncType.ONE_SIDE_ONLY.contains(field.getSyncType())) {
            field = field.getTopMostOneSideOnlyField();
        }
        doSyncField(field, location.getOppositeLocation(), true, true);
    }

    /**
     * destination is the side written to and the selection comes from the other view; one-sided
     * fields are widened the same way as in syncFieldFrom.
     */
    @Override
    public void syncFieldTo(SyncLocation destination) {
        if( destination == null ) {
            Logger.debug("Destination is null.");
            return;
        }
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        DocsView selectedDocsView = SyncLocation.TARGET.equals(destination) ? sourceDocsView : targetDocsView;
        Field field = selectedDocsView.getSelectedField();
        if (field == null)
            return;
        if( SyncType.ONE_SIDE_ONLY.contains(field.getSyncType()) )
            field = field.getTopMostOneSideOnlyField();
        doSyncField(field, destination, true, true);
    }

    /**
     * otherSide is the side whose id is wanted: for TARGET the id is looked up among source ids
     * and the row's target id is returned, for SOURCE the reverse. Null when no row matches or the
     * row has no partner.
     */
    private Object getPartnerDocId(Object docId, SyncLocation otherSide) {
        Object destinationDocId = null;
        if( SyncLocation.TARGET.equals(otherSide) ) {
            DocumentRow row = rowsBySourceId.get(docId);
            if( row != null )
                destinationDocId = row.getTargetDocumentId();
        } else {
            DocumentRow row = rowsByTargetId.get(docId);
            if( row != null )
                destinationDocId = row.getSourceDocumentId();
        }
        return destinationDocId;
    }

    /**
     * Copies a field into the partner document on the destination side. It needs the field's
     * document root, that document's raw _id and a partner _id from the rows; without any of them
     * it stops, showing an error only when confirmation was requested, so batch steps stop
     * silently. The confirmation names both documents by _id and both collections.
     */
    private void doSyncField(Field field, SyncLocation destination, boolean askForConfirmation, boolean isUpdateUI) {
        CollectionConfigData sccd = getSourceCollectionConfigData(field, SyncLocation.TARGET.equals(destination));
        if( sccd == null )
            return;
        CollectionConfigData tccd = getTargetCollectionConfigData(field, SyncLocation.TARGET.equals(destination));
        if( tccd == null )
            return;
        CollectionConfigData fromCollectionConfigData;
        CollectionConfigData toCollectionConfigData;
        Connection fromConnection;
        Connection toConnection;

        if (SyncLocation.TARGET.equals(destination)) {
            fromCollectionConfigData = sccd;
            toCollectionConfigData = tccd;
            fromConnection = sourceConnection;
            toConnection = targetConnection;
        }
        else {
            fromCollectionConfigData = tccd;
            toCollectionConfigData = sccd;
            fromConnection = targetConnection;
            toConnection = sourceConnection;
        }

        Document document = field.getDocRoot();
        if( document == null ) {
            if( askForConfirmation )
                MessageDialog.openError(getShell(), "Failed to copy field", "The field's document is currently excluded.");
            return;
        }

        Object id = document.getRawIdValue(mongoConverter);
        if( id == null ) {
            if( askForConfirmation )
                MessageDialog.openError(getShell(), "Failed to copy field", "_id field of the field's document is currently excluded.");
            return;
        }
        Object destinationDocId = getPartnerDocId(id, destination);

        if( destinationDocId == null ) {
            if( askForConfirmation )
                MessageDialog.openError(getShell(), "Failed to copy field", "Couldn't determine _id of destination document.");
            return;
        }

        if( askForConfirmation ) {
            int res = MessageDialogs.openDialog(getShell(), "Copy Field",
                    "Copy field '" + field.getPathName() + "'\n" +
                            "in " + (SyncLocation.TARGET.equals(destination) ? "source" : "target") + " document with _id '" + mongoConverter.convertValueToString(id) + "'\n" +
                            "in " + fromCollectionConfigData.getDatabaseName() + "." + fromCollectionConfigData.getCollectionName() + "\n" +
                            "to " + (SyncLocation.TARGET.equals(destination) ? "target" : "source") + " document with _id '" + mongoConverter.convertValueToString(destinationDocId) + "'\n" +
                            "in " + toCollectionConfigData.getDatabaseName() + "." + toCollectionConfigData.getCollectionName() + " ?",
                    MessageDialog.QUESTION,
                    "Copy &Field", "&Cancel", true);
            if( res != 0 )
                return;
        }

        // The status appears only when the controller reports that it started the copy.
        if( docsViewController.syncFieldTo(field, destination, destinationDocId, fromConnection, fromCollectionConfigData.getDatabaseName(), fromCollectionConfigData.getCollectionName(), toConnection, toCollectionConfigData.getDatabaseName(), toCollectionConfigData.getCollectionName(), this, isUpdateUI) )
            showOperationStatus("Copying field '" + field.getPathName() + "' from " + (SyncLocation.TARGET.equals(destination) ? "Source to Target" : "Target to Source"));
    }

    /**
     * Array-element variant of syncFieldFrom: the partner of the selected field must be an array
     * element, and the trailing elements of that partner's array are copied to the opposite side.
     */
    @Override
    public void syncAdditionalElementsFrom(SyncLocation location) {
        if( location == null ) {
            Logger.debug("Location is null.");
            return;
        }
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        DocsView selectedDocsView = SyncLocation.TARGET.equals(location) ? sourceDocsView : targetDocsView;
        Field field = selectedDocsView.getSelectedField();
        if (field == null)
            return;
        field = field.getCorrespondingField();
        if( field == null )
            return;
        if( !(field.getParent() instanceof ArrayField) )
            return;			// Selected field is no corresponding array element

        doSyncAdditionalElements(field, location.getOppositeLocation(), true, true);
    }

    /**
     * Array-element variant of syncFieldTo: the selected field itself must be an array element.
     */
    @Override
    public void syncAdditionalElementsTo(SyncLocation destination) {
        if( destination == null ) {
            Logger.debug("Destination is null.");
            return;
        }
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        DocsView selectedDocsView = SyncLocation.TARGET.equals(destination) ? sourceDocsView : targetDocsView;
        Field field = selectedDocsView.getSelectedField();
        if (field == null)
            return;

        if( !(field.getParent() instanceof ArrayField) )
            return;		// Selected field is no array element

        doSyncAdditionalElements(field, destination, true, true);
    }

    /**
     * Both the element's array and that array's partner must be arrays. The elements copied are
     * the trailing ones getAdditionalElements returns; their document _id and partner _id are
     * resolved as in doSyncField, and the dialog names the first and last element when there are
     * several.
     */
    private void doSyncAdditionalElements(Field field, SyncLocation destination, boolean askForConfirmation, boolean isUpdateUI) {
        if( !(field.getParent() instanceof ArrayField) || !(field.getParent().getCorrespondingField() instanceof ArrayField) )
            return;
        ArrayField arrayFieldParent = (ArrayField)field.getParent();

        List<Field> additionalElements = getAdditionalElements(arrayFieldParent);
        if( additionalElements.isEmpty() )
            return;

        CollectionConfigData sccd = getSourceCollectionConfigData(arrayFieldParent, SyncLocation.TARGET.equals(destination));
        if( sccd == null )
            return;
        CollectionConfigData tccd = getTargetCollectionConfigData(arrayFieldParent, SyncLocation.TARGET.equals(destination));
        if( tccd == null )
            return;
        CollectionConfigData fromCollectionConfigData;
        CollectionConfigData toCollectionConfigData;
        Connection fromConnection;
        Connection toConnection;

        if (SyncLocation.TARGET.equals(destination)) {
            fromCollectionConfigData = sccd;
            toCollectionConfigData = tccd;
            fromConnection = sourceConnection;
            toConnection = targetConnection;
        }
        else {
            fromCollectionConfigData = tccd;
            toCollectionConfigData = sccd;
            fromConnection = targetConnection;
            toConnection = sourceConnection;
        }

        if( additionalElements.isEmpty() )
            return;
        Document document = additionalElements.get(0).getDocRoot();
        if( document == null ) {
            if( askForConfirmation )
                MessageDialog.openError(getShell(), "Failed to copy array elements", "The elements' document is currently excluded.");
            return;
        }

        Object id = document.getRawIdValue(mongoConverter);
        if( id == null ) {
            if( askForConfirmation )
                MessageDialog.openError(getShell(), "Failed to copy array elements", "_id field of the elements' document is currently excluded.");
            return;
        }

        Object destinationDocId = getPartnerDocId(id, destination);
        if( destinationDocId == null ) {
            if( askForConfirmation )
                MessageDialog.openError(getShell(), "Failed to copy array elements", "Couldn't determine _id of destination document.");
            return;
        }

        if( askForConfirmation ) {
            int res = MessageDialogs.openDialog(getShell(), "Copy Array Elements",
                    (additionalElements.size() > 1 ? "Copy elements '" + additionalElements.get(0).getPathName() + "' through '" + additionalElements.get(additionalElements.size() - 1).getPathName() + "'\n" :
                            "Copy element '" + additionalElements.get(0).getPathName() + "'\n") +
                            "in " + (SyncLocation.TARGET.equals(destination) ? "source" : "target") + " document with _id '" + mongoConverter.convertValueToString(id) + "'\n" +
                            "in " + fromCollectionConfigData.getDatabaseName() + "." + fromCollectionConfigData.getCollectionName() + "\n" +
                            "to " + (SyncLocation.TARGET.equals(destination) ? "target" : "source") + " " +
                            " document with _id '" + mongoConverter.convertValueToString(destinationDocId) + "'\n" +
                            "in " + toCollectionConfigData.getDatabaseName() + "." + toCollectionConfigData.getCollectionName() + "' ?",
                    MessageDialog.QUESTION,
                    "Copy &Elements", "&Cancel", true);
            if( res != 0 )
                return;
        }
        if( docsViewController.syncArrayElementsTo(additionalElements, destination, destinationDocId, fromConnection, fromCollectionConfigData.getDatabaseName(), fromCollectionConfigData.getCollectionName(), toConnection, toCollectionConfigData.getDatabaseName(), toCollectionConfigData.getCollectionName(), this, isUpdateUI) )
            showOperationStatus("Copying " + additionalElements.size() + " additional elements from " + (SyncLocation.TARGET.equals(destination) ? "Source to Target" : "Target to Source"));
    }

    /**
     * Walks the partner array backwards past elements whose sync type is in
     * SyncType.ONE_SIDE_ONLY, to the index just after the last other element, and returns this
     * array's elements from that index on. E.g. a partner of 5 elements whose last 2 are
     * one-side-only gives start 3, so elements 3 and 4 are returned; if none are one-side-only the
     * start equals the partner's size.
     */
    private List<Field> getAdditionalElements(ArrayField arrayFieldParent) {
        ArrayField correspondingArrayFieldParent = (ArrayField)arrayFieldParent.getCorrespondingField();
        int additionalElementsStartIdx;
        for(additionalElementsStartIdx = correspondingArrayFieldParent.getNumChildren(); additionalElementsStartIdx > 0; additionalElementsStartIdx--) {
            if( !SyncType.ONE_SIDE_ONLY.contains(correspondingArrayFieldParent.getElement(additionalElementsStartIdx-1).getSyncType()) )
                break;
        }
        List<Field> additionalElements = new ArrayList<>(arrayFieldParent.getNumChildren() - correspondingArrayFieldParent.getNumChildren());
        for(int i = additionalElementsStartIdx; i < arrayFieldParent.getNumChildren(); i++) {
            additionalElements.add(arrayFieldParent.getElement(i));
        }
        return additionalElements;
    }

    /**
     * Recompares every document in the active view's container, each with fresh reads from both
     * collections, then restores the selection by document _id and path, because the rebuilt
     * documents are new objects and the old one can no longer be found by identity.
     */
    public void refreshDifferenceForAllDocuments() {
        Document selectedDocument = activeDocsView.getSelectedDocument();
        for(Document document : activeDocsView.getDocsContainer().getDocuments()) {
            refreshDifferenceForDocument(document);
        }
        if( selectedDocument != null ) {
            selectField(sourceDocsView.getDocsTreeView().getTree().getItems(), selectedDocument, sourceDocsView.getDocsTreeView().getTree());
            selectField(targetDocsView.getDocsTreeView().getTree().getItems(), selectedDocument, targetDocsView.getDocsTreeView().getTree());
        }
        linesComposite.redraw();
    }

    /**
     * Rebuilds the pair holding the document and selects both rebuilt documents; the side is taken
     * from the document's location.
     */
    public void refreshDifferenceForDocument(Document document) {
        SourceTargetDocumentPair sourceTargetDocumentPair = doRefreshDifferenceForDocument(document, SyncLocation.SOURCE.equals(document.getSyncLocation()));
        if( sourceTargetDocumentPair == null )
            return;
        setSelection(sourceDocsView.getDocsTreeView().getTree().getItems(), sourceTargetDocumentPair.getSourceDocument(), sourceDocsView.getDocsTreeView().getTree());
        setSelection(targetDocsView.getDocsTreeView().getTree().getItems(), sourceTargetDocumentPair.getTargetDocument(), targetDocsView.getDocsTreeView().getTree());
        linesComposite.redraw();
    }

    /**
     * Resolves a raw _id within the given side's container; ids not on the current page are
     * ignored.
     */
    @Override
    public void refreshDifferenceForDocument(Object rawDocumentId, SyncLocation syncLocation) {
        DocsContainer docsContainer = syncLocation == SyncLocation.SOURCE ? sourceDocsView.getDocsContainer() : targetDocsView.getDocsContainer();
        Document doc = docsContainer.getDocumentByRawId(rawDocumentId, mongoConverter);
        if (doc != null)
            refreshDifferenceForDocument(doc);
    }

    private void setSelection(TreeItem[] roots, Object data, Tree tree) {
        TreeItem treeItem = TreeScanner.find(roots, data);
        if( treeItem != null ) {
            tree.setSelection(treeItem);
        }
    }

    /**
     * Records a new partner for a row after a copy: the other-side id is replaced, the row becomes
     * IDENTICAL, and the partner map drops the old key and gains the new one. E.g. a SOURCE_ONLY
     * row with source id 7 and no target, given partner 7, ends as (7, 7) IDENTICAL and becomes
     * reachable through rowsByTargetId.
     */
    public void replacePartnerDocument(Object docId, SyncLocation syncLocation, Object newRawPartnerId) {
        boolean isSourceDocument = SyncLocation.SOURCE.equals(syncLocation);
        Map<Object, DocumentRow> rowsById = isSourceDocument ? rowsBySourceId : rowsByTargetId;
        Map<Object, DocumentRow> partnerRowsById = isSourceDocument ? rowsByTargetId : rowsBySourceId;

        DocumentRow row = rowsById.get(docId);
        if( row == null )
            return;

        Object oldPartnerRawId;
        if( isSourceDocument ) {
            oldPartnerRawId = row.getTargetDocumentId();
            row.setTargetDocumentId(newRawPartnerId);
        } else {
            oldPartnerRawId = row.getSourceDocumentId();
            row.setSourceDocumentId(newRawPartnerId);
        }
        row.setType(SyncType.IDENTICAL);
        if( oldPartnerRawId != null )
            partnerRowsById.remove(oldPartnerRawId);
        if( newRawPartnerId != null )
            partnerRowsById.put(newRawPartnerId, row);
    }

    /**
     * Removes the row found by the given side's id from the list and from both maps.
     */
    public void removeRow(Object docId, SyncLocation syncLocation) {
        boolean isSourceDocument = SyncLocation.SOURCE.equals(syncLocation);
        Map<Object, DocumentRow> rowsById = isSourceDocument ? rowsBySourceId : rowsByTargetId;
        DocumentRow row = rowsById.get(docId);
        if( row == null )
            return;
        rows.remove(row);
        if( row.getSourceDocumentId() != null )
            rowsBySourceId.remove(row.getSourceDocumentId());
        if( row.getTargetDocumentId() != null )
            rowsByTargetId.remove(row.getTargetDocumentId());
    }

    /**
     * Rebuilds one document pair from the database in place. The document must be in its side's
     * container, have a row and be visible in its tree, or null is returned. Expanded containers
     * under it are recorded first, the new pair replaces both documents at the same index, both
     * viewers refresh, and the recorded containers are expanded again by path.
     */
    private SourceTargetDocumentPair doRefreshDifferenceForDocument(Document document, boolean isSourceDocument) {
        Map<Object, DocumentRow> rowsById = isSourceDocument ? rowsBySourceId : rowsByTargetId;

        if( document == null ) {
            Logger.debug("Document is null.");
            return null;
        }
        if( document.getSyncLocation() == null ) {
            // Processing continues with a null location, in which case the document is looked up
            // on the target side.
            Logger.debug("Document location is null.");
        }
        DocsContainer docsContainer = SyncLocation.SOURCE.equals(document.getSyncLocation()) ? sourceDocsContainer : targetDocsContainer;
        int documentIdx = docsContainer.getDocumentIndex(document);
        if (documentIdx < 0)
            return null;

        DocumentRow documentRow = rowsById.get(document.getRawIdValue(mongoConverter));
        if (documentRow == null)
            return null;

        // Get expanded fields
        DocsView docsView = SyncLocation.SOURCE.equals(document.getSyncLocation()) ? sourceDocsView : targetDocsView;
        TreeItem documentTreeItem = TreeScanner.find(docsView.getDocsTreeView().getTree().getItems(), document);
        if( documentTreeItem == null )
            return null;
        List<ContainerField> expandedFields = TreeScanner.getExpandedFields(new TreeItem[]{documentTreeItem});

        // Replace document in both the source and target docs container and update views
        SourceTargetDocumentPair result = replaceRefreshedDocuments(documentIdx, documentRow);
        sourceDocsView.getDocsTreeView().getTreeViewer().refresh();
        targetDocsView.getDocsTreeView().getTreeViewer().refresh();

        // Restore expanded fields
        expandFields(expandedFields, documentRow);

        return result;
    }

    /**
     * Expands each recorded path in both trees. A one-sided row has no id on its missing side, so
     * the existing document's id is used for both trees; e.g. a TARGET_ONLY row searches the
     * source tree with its target id.
     */
    private void expandFields(List<ContainerField> expandedFields, DocumentRow documentRow) {
        for(ContainerField field : expandedFields) {
            Object srcId = documentRow.getType() == SyncType.TARGET_ONLY ? documentRow.getTargetDocumentId() : documentRow.getSourceDocumentId();
            setFieldExpanded(field, srcId, sourceDocsView.getDocsTreeView().getTreeViewer(), true);
            Object trgId = documentRow.getType() == SyncType.SOURCE_ONLY ? documentRow.getSourceDocumentId() : documentRow.getTargetDocumentId();
            setFieldExpanded(field, trgId, targetDocsView.getDocsTreeView().getTreeViewer(), true);
        }
    }

    /**
     * Recompares the field's document, then selects the field in both trees by document _id and
     * path, since the rebuild replaced the field objects.
     */
    public void refreshDifferenceForField(Field field) {
        if( field == null ) {
            Logger.debug("Field is null.");
            return;
        }
        Document document = field.getDocRoot();
        if( document == null )
            return;
        doRefreshDifferenceForDocument(document, SyncLocation.SOURCE.equals(document.getSyncLocation()));
        selectField(sourceDocsView.getDocsTreeView().getTree().getItems(), field, sourceDocsView.getDocsTreeView().getTree());
        selectField(targetDocsView.getDocsTreeView().getTree().getItems(), field, targetDocsView.getDocsTreeView().getTree());
        linesComposite.redraw();
    }

    private void selectField(TreeItem[] roots, Field field, Tree tree) {
        TreeItem fieldTreeItem = TreeScanner.findField(roots, field.getDocIdValue(), field.getPathName());
        if( fieldTreeItem != null ) {
            tree.setSelection(fieldTreeItem);
        }
    }

    /**
     * Opens the rename dialog for the selected field and writes to its own side's collection.
     */
    @Override
    public void renameKey() {
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        Field field = activeDocsView.getSelectedField();
        if( field == null )
            return;
        CollectionConfigData ccd = getCollectionConfigData(field);
        Connection connection = getConnection(field);
        if (ccd == null)
            return;

        if( DocsViewContainer.renameField(connection, ccd.getDatabaseName(), ccd.getCollectionName(), this, field, null, getShell(), docsViewController, mongoConverter, docsViewController.getCellEditorProvider()) )
            showOperationStatus("Renaming key '" + field.getPathName() + "'");
    }

    /**
     * Adds a key to a selected object or an element to a selected array; other field types do
     * nothing.
     */
    @Override
    public void addKey() {
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        Field field = activeDocsView.getSelectedField();
        if( field == null )
            return;
        CollectionConfigData ccd = getCollectionConfigData(field);
        Connection connection = getConnection(field);
        if (ccd == null)
            return;

        if( field instanceof ObjectField ) {
            String newPathName = DocsViewContainer.addKey(connection, ccd.getDatabaseName(), ccd.getCollectionName(), this, (ObjectField)field, null, getShell(), docsViewController, mongoConverter, docsViewController.getCellEditorProvider());
            if( newPathName != null )
                showOperationStatus("Adding field '" + newPathName + "'");
        }
        else if( field instanceof ArrayField ) {
            if( DocsViewContainer.addElement(connection, ccd.getDatabaseName(), ccd.getCollectionName(), this, (ArrayField)field, getShell(), docsViewController, mongoConverter, docsViewController.getCellEditorProvider()) )
                showOperationStatus("Adding element to '" + field.getPathName() + "'");
        }
    }

    @Override
    public void addElementInTableView() {
        throw new UnsupportedOperationException("addElementInTableView not supported in SyncViewContainer.");
    }

    /**
     * Removes the selected field from its side's collection; documents are not removed here. A
     * middle array element is removed by name, while the first or last uses the end form with true
     * for the last; e.g. in a 3-element array index 1 goes by name and index 0 passes false. A
     * single-element array counts its element as the last.
     */
    @Override
    public void removeField() {
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        Field field = activeDocsView.getSelectedField();
        if( field == null || field instanceof Document )
            return;

        CollectionConfigData ccd = getCollectionConfigData(field);
        Connection connection = getConnection(field);
        if (ccd == null)
            return;

        if( field.isArrayElement() ) {
            Field parent = field.getParent();
            if( parent != null && parent instanceof ArrayField ) {
                ArrayField array = (ArrayField)parent;
                boolean started;
                if( array.getFirstElement() != field && array.getLastElement() != field ) {
                    if( !DocsViewContainer.confirmRemoveElement(getShell(), field.getName()) )
                        return;
                    started = docsViewController.removeElement(connection, ccd.getDatabaseName(), ccd.getCollectionName(), this, array, field.getName());
                } else {
                    if( !DocsViewContainer.confirmRemoveElement(getShell(), array.getLastElement() == field) )
                        return;
                    started = docsViewController.removeElement(connection, ccd.getDatabaseName(), ccd.getCollectionName(), this, array, array.getLastElement() == field);
                }
                if( started )
                    showOperationStatus("Removing element " + field.getName() + " from '" + array.getPathName() + "'");
            }
        }
        else {
            if (DocsViewContainer.removeField(connection, ccd.getDatabaseName(), ccd.getCollectionName(), this, field, getShell(), docsViewController))
                showOperationStatus("Removing key '" + field.getPathName() + "'");
        }
    }

    @Override
    public void showErrorMessage(String title, String errMsg) {
        if( isDisposed() )
            return;
        MessageDialog.openError(getShell(), title, errMsg);
    }

    @Override
    public void showInfoMessage(String title, String infoMsg) {
        if( isDisposed() )
            return;
        MessageDialog.openInformation(getShell(), title, infoMsg);
    }

    @Override
    public void removeMultipleItems() {
        // Don't do anything
    }

    /**
     * One selected field is copied in the requested format; several are copied by
     * copyMultipleItemsToClipboard without the format. The clipboard is disposed after use and any
     * failure is only logged.
     */
    @Override
    public void copySelectionToClipboard(CopyFormat copyFormat) {
        List<Field> selFields = activeDocsView.getSelectedFields();
        if (selFields != null && !selFields.isEmpty()) {
            String text;
            if (selFields.size() == 1) {
                text = docsViewController.copySelectedFieldToClipboard(this, selFields.get(0), copyFormat);
            } else {
                text = docsViewController.copyMultipleItemsToClipboard(this, selFields);
            }
            if (text != null) {
                try {

                    TextTransfer textTransfer = TextTransfer.getInstance();
                    Clipboard cb = new Clipboard(getDisplay());
                    try {
                        cb.setContents(new Object[]{text}, new Transfer[]{textTransfer});
                    } finally {
                        cb.dispose();
                    }

                } catch (Throwable t) {
                    Logger.error("Failed to serialize to clipboard from tree: " + t.getMessage());
                }
            }
        }
    }

    @Override
    public void copyDocumentsToClipboard() {

    }

    @Override
    public void pasteDocuments() {
        // Don't do anything
    }

    /**
     * Adds a value through an empty table cell: it needs a selected row object, no field under the
     * cell and a non-empty column name. The dialog path is the view levels from the current offset
     * joined with dots plus the column, e.g. levels a and b at offset 0 with column c give
     * 'a.b.c'.
     */
    @Override
    public void addNewValue() {
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        DocsTableView tableView = activeDocsView.getDocsTableView();
        Field field = tableView.getSelectedField();
        Field root = tableView.getSelectedObject();
        String colName = tableView.getSelectedColumnName();
        if( !(field == null && root != null && !colName.isEmpty()) )
            return;
        FieldType colType = tableView.getColumnType(colName);
        List<Field> viewLevels = tableView.getViewLevels();
        int offset = tableView.getCurrentFieldPathOffset();
        StringBuilder pathName = new StringBuilder();
        int sz = viewLevels.size();
        for(int i = offset; i < sz; i++) {
            pathName.append(viewLevels.get(i).getName()).append('.');
        }
        pathName.append(colName);
        EditValueDialog dlg = new EditValueDialog(getShell(), mongoConverter, docsViewController.getCellEditorProvider());
        int res = dlg.open(root, pathName.toString(), null, colType, false, root.getParentArray() == null);
        if( res != Window.OK )
            return;
        addNewValue(root, viewLevels, offset, colName, dlg.getFieldType(), dlg.getValue(), dlg.getMultiWriteOption());
    }

    /**
     * Adds the column in the table view only; no database write happens until a value is added
     * under it.
     */
    @Override
    public void addTableColumn() {
        if( isBusy ) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        InputDialog dlg = new InputDialog(getShell(), "Add Table Column", "Column Name", "new_key", null);
        int res = dlg.open();
        if( res != Window.OK )
            return;
        String colName = dlg.getValue();
        if( colName == null || colName.isEmpty() )
            return;
        DocsTableView tableView = activeDocsView.getDocsTableView();
        tableView.addColumn(colName);
    }

    @Override
    public boolean validateJson(String json) throws JsonParseException {
        return docsViewController.validateJson(json);
    }

    /**
     * Starts loading a page: the query id is bumped, any running retriever is told to stop, and
     * rows are filtered into a new list for the next retriever. A start at or beyond the filtered
     * size ends the operation and shows empty containers, e.g. start 120 with 120 filtered rows.
     * Otherwise the status appears without delay, navigation is disabled and the retriever runs on
     * a daemon thread.
     */
    @Override
    public void getDocuments(int pageStartIndex, int pageSize) {
        currQueryId++;
        if( docPairsRetriever != null )
            docPairsRetriever.interrupt();
        List<DocumentRow> filteredRows = new ArrayList<>(Collections2.filter(rows, new Predicate<DocumentRow>() {
            @Override
            public boolean apply(DocumentRow row) {
                return differenceTypesToDisplay.contains(row.getType());
            }
        }));
        if( pageStartIndex >= filteredRows.size() ) {
            operationDone();
            // Posted through asyncExec, so the empty containers are shown after the current event
            // has been handled.
            getDisplay().asyncExec(() -> {
                sourceDocsContainer = new DocsContainer("empty");
                targetDocsContainer = new DocsContainer("empty");
                showSourceAndTargetDocs(pageStartIndex);
            });
            return;
        }
        showOperationStatus("Retrieving documents...", false);
        enableNavigation(false);
        docPairsRetriever = new DocPairsRetriever(filteredRows, pageStartIndex, pageSize, currQueryId);
        new Daemon3TThread(docPairsRetriever, "DefaultSyncViewContainer::getDocuments").start();
    }

    protected boolean isEOF() {
        return false;
    }

    /**
     * The start index is stored only here, once a page is displayed, so a superseded load leaves
     * the previous page's index.
     */
    protected void showSourceAndTargetDocs(int pageStartIndex) {
        currentPageStartIndex = pageStartIndex;
        sourceDocsView.showDocuments(sourceDocsContainer);
        targetDocsView.showDocuments(targetDocsContainer);
        linesComposite.redraw();
        enableNavigation(true);
        updatePageInfo(pageStartIndex);
    }

    /**
     * Two database reads, one per side; a missing or unreadable document comes back as null.
     * Called from the retriever thread and, when a pair is refreshed, from the UI thread.
     */
    private SourceTargetObjectPair createSourceTargetObjectPair(DocumentRow row) {
        DBObject sourceObject = findDocument(row.getSourceDocumentId(), row.getSourceCollectionConfigData(), sourceConnection);
        DBObject targetObject = findDocument(row.getTargetDocumentId(), row.getTargetCollectionConfigData(), targetConnection);
        return new SourceTargetObjectPair(sourceObject, targetObject);
    }

    /**
     * Classifies the row from what the reads found and updates its type: both present gives
     * IDENTICAL or DIFFERING from the comparison, only source gives SOURCE_ONLY, only target
     * TARGET_ONLY. When neither was found it returns null and leaves the row type unchanged. Built
     * pairs are padded and given their locations.
     */
    private SourceTargetDocumentPair createSourceTargetDocumentPair(SourceTargetObjectPair sourceTargetObjectPair, DocumentRow row) {
        SourceTargetDocumentPair result = null;
        if( sourceTargetObjectPair.hasSourceAndTargetObjects() ) {
            result = createDifferingOrIdenticalSourceTargetDocumentPair(row.getSourceDocumentId(), row.getTargetDocumentId(), sourceTargetObjectPair);
            if( result.getSourceDocument() == null ) {
                row.setType(SyncType.DIFFERING);
            } else if( result.getSourceDocument().getSyncType() == SyncType.IDENTICAL )
                row.setType(SyncType.IDENTICAL);
            else
                row.setType(SyncType.DIFFERING);
        } else if( sourceTargetObjectPair.hasOnlySourceObject() ) {
            result = createOneSideOnlySourceTargetDocumentPair(row.getSourceDocumentId(), sourceTargetObjectPair.getSourceObject(), SyncType.SOURCE_ONLY_SOURCE_SIDE, SyncType.SOURCE_ONLY_TARGET_SIDE, "No target matched");
            row.setType(SyncType.SOURCE_ONLY);
        } else if( sourceTargetObjectPair.hasOnlyTargetObject() ) {
            result = createOneSideOnlySourceTargetDocumentPair(row.getTargetDocumentId(), sourceTargetObjectPair.getTargetObject(), SyncType.TARGET_ONLY_TARGET_SIDE, SyncType.TARGET_ONLY_SOURCE_SIDE, "No source matched");
            row.setType(SyncType.TARGET_ONLY);
        }
        if( result != null ) {
            result.padDocuments();
            result.setLocations();
        }
        return result;
    }

    /**
     * Links the two documents to each other and compares them, skipping the source view's ignored
     * fields; the comparison sets the sync types that decide the row type.
     */
    private SourceTargetDocumentPair createDifferingOrIdenticalSourceTargetDocumentPair(Object sourceId, Object targetId, SourceTargetObjectPair sourceTargetObjectPair) {
        Document sourceDocument = createDocument(sourceId, sourceTargetObjectPair.getSourceObject());
        Document targetDocument = createDocument(targetId, sourceTargetObjectPair.getTargetObject());
        sourceDocument.setCorrespondingField(targetDocument);
        targetDocument.setCorrespondingField(sourceDocument);
        DocumentComparator.compare(sourceDocument, targetDocument, sourceDocsView.ignoredFields);
        return new SourceTargetDocumentPair(sourceDocument, targetDocument);
    }

    /**
     * Both new documents go to the same index so the containers stay aligned.
     */
    private SourceTargetDocumentPair replaceRefreshedDocuments(int documentIndex, DocumentRow row) {
        SourceTargetObjectPair sourceTargetObjectPair = createSourceTargetObjectPair(row);
        SourceTargetDocumentPair sourceTargetDocumentPair = createSourceTargetDocumentPair(sourceTargetObjectPair, row);
        sourceDocsContainer.replaceDocument(documentIndex, sourceTargetDocumentPair.getSourceDocument());
        targetDocsContainer.replaceDocument(documentIndex, sourceTargetDocumentPair.getTargetDocument());
        return sourceTargetDocumentPair;
    }

    /**
     * Reads one document by _id within the collection's filter query, so a document that no longer
     * matches the filter counts as missing. A filter that fails to parse or a database error is
     * logged and returns null, the same result as a document findOne does not find.
     */
    private DBObject findDocument(Object documentId, CollectionConfigData collectionConfigData, Connection connection) {
        BasicDBObject query;
        try {
            query = new JsonParserMongoDB().parse(collectionConfigData.getFilterQuery());
        } catch (JsonParseException e) {
            Logger.warn(e, "Unable to parse filter query '" + collectionConfigData.getFilterQuery());
            return null;
        }
        query.put("_id", documentId);
        MongoClient mongoClient = connection.getClient();
        try {
            return mongoClient.getDB(collectionConfigData.getDatabaseName()).getCollection(collectionConfigData.getCollectionName()).findOne(query);
        } catch(Exception ex) {
            Logger.warn(ex, "Unable to read document from db:\n" + collectionConfigData.getFilterQuery());
            return null;
        }
    }

    /**
     * A missing document becomes a placeholder named after the quoted id plus ' not present'; an
     * existing one is converted with its id string as its name.
     */
    private Document createDocument(Object documentId, DBObject dbo) {
        Document result;
        if (dbo == null) {
            result = new Document("'" + documentId + "' not present", "_id");
        } else {
            result = MongoConverter.convertToDocument(dbo, mongoConverter.convertValueToString(documentId));
        }
        return result;
    }

    /**
     * Marks every field of the existing document with its own side's type, creates a named
     * document for the missing side with the other type, links the two, and orders the pair source
     * first.
     */
    private SourceTargetDocumentPair createOneSideOnlySourceTargetDocumentPair(Object documentId, DBObject dbo, SyncType containingSideSyncType, SyncType emptySideSyncType, String emptyDocName) {
        Document document = createDocument(documentId, dbo);
        document.setSyncTypeForAll(containingSideSyncType);
        Document emptyDocument = new Document(emptyDocName, "_id");
        emptyDocument.setSyncTypeForAll(emptySideSyncType);
        document.setCorrespondingField(emptyDocument);
        emptyDocument.setCorrespondingField(document);

        if( SyncType.SOURCE_ONLY_SOURCE_SIDE.equals(containingSideSyncType) )
            return new SourceTargetDocumentPair(document, emptyDocument);
        else
            return new SourceTargetDocumentPair(emptyDocument, document);
    }

    /**
     * Queued batch steps mean a batch was cut short, so after clearing the queue and cancelling
     * the controller task the operation is reported as cancelled and the page reloaded to show the
     * partial result. Otherwise the operation simply ends. A running page retrieval is stopped
     * first.
     */
    protected void cancelTask() {
        boolean doRefresh = batchOps.size() > 0;
        if( docPairsRetriever != null ) {
            docPairsRetriever.interrupt();
            docPairsRetriever = null;
            operationDone();
        }
        batchOps.clear();
        docsViewController.cancelTask(currentTaskId);
        if( doRefresh ) {
            operationFailed("Operation cancelled", "Operation cancelled");
            refresh();
        } else
            operationDone();
    }

    public boolean isBusy() {
        return isBusy;
    }

    public DocsView getSourceDocsView() {
        return sourceDocsView;
    }

    public DocsView getTargetDocsView() {
        return targetDocsView;
    }

    public void setActiveDocsView(DocsView activeDocsView) {
        this.activeDocsView = activeDocsView;
    }

    /**
     * A document that exists only on its side is removed together with its placeholder partner and
     * its row. Any other document is recompared, so after deleting one side of a differing pair
     * the remaining document shows as one-sided. The page label is updated because the count may
     * change.
     */
    public void removeDocument(Document document) {
        if( document == null )
            return;
        if (SyncLocation.SOURCE.equals(document.getSyncLocation()) && SyncType.SOURCE_ONLY_SOURCE_SIDE.equals(document.getSyncType()) )
        {
            Document correspondingDocument = (Document)document.getCorrespondingField();
            sourceDocsContainer.removeDocument(document);
            targetDocsContainer.removeDocument(correspondingDocument);
            removeRow(document.getRawIdValue(mongoConverter), document.getSyncLocation());
            sourceDocsView.getDocsTreeView().getTreeViewer().refresh();
            targetDocsView.getDocsTreeView().getTreeViewer().refresh();
        }
        else if (SyncLocation.TARGET.equals(document.getSyncLocation()) && SyncType.TARGET_ONLY_TARGET_SIDE.equals(document.getSyncType()) )
        {
            Document correspondingDocument = (Document)document.getCorrespondingField();
            targetDocsContainer.removeDocument(document);
            sourceDocsContainer.removeDocument(correspondingDocument);
            removeRow(document.getRawIdValue(mongoConverter), document.getSyncLocation());
            sourceDocsView.getDocsTreeView().getTreeViewer().refresh();
            targetDocsView.getDocsTreeView().getTreeViewer().refresh();
        }
        else
        {
            refreshDifferenceForDocument(document);
        }
        updatePageInfo(currentPageStartIndex);
    }

    /**
     * Reads the database for a page of rows on a background thread and builds the documents on the
     * UI thread. The volatile flag is checked between rows, so a stop takes effect after the
     * current row's reads.
     */
    private class DocPairsRetriever implements Runnable  {
        private volatile boolean isInterrupted = false;
        private final List<DocumentRow> filteredRows;
        private final int from;
        private final int nRowsToRead;
        private final int queryId;
        private final Display display;

        public DocPairsRetriever(List<DocumentRow> filteredRows, int from, int nRowsToRead, int queryId) {
            this.display = DefaultSyncViewContainer.this.getDisplay();
            this.filteredRows = filteredRows;
            this.from = from;
            this.nRowsToRead = nRowsToRead;
            this.queryId = queryId;
        }
        public void interrupt() {
            isInterrupted = true;
        }
        public void run() {

            List<Pair<SourceTargetObjectPair, DocumentRow>> docPairs = new ArrayList<>();
            // getDocuments guarantees that from lies inside the list; the end is clamped, so from
            // 50 with 50 rows to read in a list of 70 covers rows 50 to 69.
            for(DocumentRow row : filteredRows.subList(from, Math.min(from+nRowsToRead, filteredRows.size())) ) {
                if( isInterrupted ) {
                    Logger.debug("DocPairRetriever interrupted");
                    break;
                }

                SourceTargetObjectPair sourceTargetObjectPair = createSourceTargetObjectPair(row);
                docPairs.add(new Pair<>(sourceTargetObjectPair, row));
            }

            // Results collected before a stop are still posted; the UI side drops them if the
            // widget is disposed or a newer getDocuments call changed currQueryId. A retriever
            // stopped by cancelTask keeps the query id, so its partial page is still displayed.
            if( !display.isDisposed() && !DefaultSyncViewContainer.this.isDisposed() ) {
                display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if( DefaultSyncViewContainer.this.isDisposed() )
                            return;
                        if( queryId != currQueryId )
                            return;
                        // Cleared only when this retriever is still the current one.
                        if( DefaultSyncViewContainer.this.docPairsRetriever == DocPairsRetriever.this )
                            docPairsRetriever = null;
                        operationDone();
                        sourceDocsContainer = new DocsContainer("Source");
                        targetDocsContainer = new DocsContainer("Target");
                        for(Pair<SourceTargetObjectPair, DocumentRow> pair : docPairs) {
                            SourceTargetObjectPair sourceTargetObjectPair = pair.getFirst();
                            DocumentRow row = pair.getSecond();
                            // Skip pairs whose row ids no longer match the retrieved objects
                            if( !Objects.equals(row.getSourceDocumentId(), sourceTargetObjectPair.getSourceDocumentId()) || !Objects.equals(row.getTargetDocumentId(), sourceTargetObjectPair.getTargetDocumentId()) )
                                continue;
                            // Documents are built here on the UI thread, where row types are
                            // changed and the source view's ignored fields are read.
                            SourceTargetDocumentPair sourceTargetDocumentPair = createSourceTargetDocumentPair(sourceTargetObjectPair, row);
                            if( sourceTargetDocumentPair != null ) {
                                sourceDocsContainer.addDocument(sourceTargetDocumentPair.getSourceDocument());
                                targetDocsContainer.addDocument(sourceTargetDocumentPair.getTargetDocument());
                            }
                        }
                        // Displays the page at the start index this retriever was given, which
                        // also stores it as the current page start.
                        showSourceAndTargetDocs(from);
                    }
                });
            }
            Logger.debug("DocPairRetriever finished");
        }
    }
}
