/*
 * Keeps the comparisons between source and target collections that the UI edits, along with the
 * two chosen connections, the file they belong to and a palette of row colours. Rows are added
 * from tree items, looked up by tree node or path, removed with their tree highlights reset, and
 * sorted into a table viewer. Persistence goes through toMap and fromMap, and rows built from a
 * map carry only config data. restoreComparisons then expands the named databases, waits on a
 * separate thread for their collections to load, and rebuilds each row with its tree items on the
 * UI thread. The pending monitor is kept in a field so stopRestoreMonitor and clear can kill it.
 */
package t3.datacomp.ui;

import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.datacomp.data.CollectionConfigData;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.MatchFields;
import t3.datacomp.ui.tablemodel.ComparisonRow;
import t3.utils.Daemon3TThread;
import t3.utils.TreeScanner;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.properties.FieldChecker;

public class ComparisonSet {

    /**
     * Written as the "VERSION" entry by toMap; fromMap marks a loaded set as saved only when the
     * stored entry equals this value.
     */
    private static final String VERSION = "2.0.0";
    /**
     * Name reported by getName and getFullName while no file is set.
     */
    public static final String NEW_COMPARISON = "New comparison";
    /**
     * Palette handed to every new row. The list is final, so clear() refills the same object
     * rather than replacing it.
     */
    private final List<Color> colours = new ArrayList<>();
    private List<ComparisonRow> comparisons = new ArrayList<>();
    /**
     * restoreComparisons does nothing while either connection is null, and keeps only rows whose
     * configs name the ids of these two connections.
     */
    private Connection sourceConnection = null;
    private Connection targetConnection = null;

    /**
     * Null for a set that is not yet tied to a file.
     */
    private Path file = null;
    /**
     * Not written by toMap; fromMap sets it from its version check.
     */
    private transient boolean saved = true;

    private transient RestoreMonitor restoreMonitor = null;

    public ComparisonSet() {
        initColours();
    }

    public Connection getSourceConnection() {
        return sourceConnection;
    }

    public void setSourceConnection(Connection sourceConnection) {
        this.sourceConnection = sourceConnection;
    }

    public Connection getTargetConnection() {
        return targetConnection;
    }

    public void setTargetConnection(Connection targetConnection) {
        this.targetConnection = targetConnection;
    }

    /**
     * Builds the palette on the current thread's display, and Display.getCurrent() is null off the
     * UI thread. Each channel gets an offset of 0, +25 (minor) or +50 (major), which gives 27
     * combinations. The skips below drop the three with equal offsets on all channels, leaving 24
     * colours. The highest values, 238, 232 and 220, stay within 255.
     */
    public final void initColours() {
        colours.clear();
        Device device = Display.getCurrent();
        int red = 188;
        int redMajAdj = 50;
        int redMinAdj = 25;
        int green = 182;
        int greenMajAdj = 50;
        int greenMinAdj = 25;
        int blue = 170;
        int blueMajAdj = 50;
        int blueMinAdj = 25;

        for (int redMinAdjOn = 0; redMinAdjOn <= 1; redMinAdjOn++) {
            for (int greenMinAdjOn = 0; greenMinAdjOn <= 1; greenMinAdjOn++) {
                for (int blueMinAdjOn = 0; blueMinAdjOn <= 1; blueMinAdjOn++) {
                    for (int redMajAdjOn = 1; redMajAdjOn >= 0; redMajAdjOn--) {
                        for (int greenMajAdjOn = 1; greenMajAdjOn >= 0; greenMajAdjOn--) {
                            for (int blueMajAdjOn = 1; blueMajAdjOn >= 0; blueMajAdjOn--) {
                                // A channel takes either its major or its minor step, never both,
                                // so its offset is 0, 25 or 50.
                                if ((redMajAdjOn == 1) && (redMinAdjOn == 1)) {
                                    continue;
                                }
                                if ((greenMajAdjOn == 1) && (greenMinAdjOn == 1)) {
                                    continue;
                                }
                                if ((blueMajAdjOn == 1) && (blueMinAdjOn == 1)) {
                                    continue;
                                }
                                // Equal flags on all three channels would give an even grey shift
                                // of (0,0,0), (25,25,25) or (50,50,50), and these are left out. So
                                // the first colour kept has major red and green and a plain blue
                                // channel: (238, 232, 170).
                                if (((redMajAdjOn == greenMajAdjOn) && (greenMajAdjOn == blueMajAdjOn))
                                        && ((redMinAdjOn == greenMinAdjOn) && (greenMinAdjOn == blueMinAdjOn))) {
                                    continue;
                                }
                                colours.add(new Color(
                                        device,
                                        red + redMajAdjOn * redMajAdj + redMinAdjOn * redMinAdj,
                                        green + greenMajAdjOn * greenMajAdj + greenMinAdjOn * greenMinAdj,
                                        blue + blueMajAdjOn * blueMajAdj + blueMinAdjOn * blueMinAdj)
                                );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only if each collection of the database is the node of some row's source tree item. A
     * database with no collections gives true. Example: with collections a and b where only a is a
     * source, the result is false as soon as b is reached.
     */
    public boolean getAllCollectionsAreAlreadyComparisonSources(DatabaseNode databaseTreeItem) {
        boolean result = true;
        for (CollectionNode collectionTreeItem : databaseTreeItem.getCollections()) {
            boolean alreadyCompared = false;
            for (ComparisonRow comparison : comparisons) {
                // A restored row whose collection was not found has no tree items.
                if (comparison.getSourceTreeItem() != null && collectionTreeItem.equals(comparison.getSourceTreeItem().getData())) {
                    alreadyCompared = true;
                    break;
                }
            }
            if (!alreadyCompared) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Compares nodes by equality with the data of each row's source tree item and returns on the
     * first match, unlike isAlreadyIncludedInComparison, which compares absolute paths.
     */
    public boolean isAlreadyComparisonSource(CollectionNode collectionTreeItem) {
        for (ComparisonRow comparisonRow : comparisons) {
            if (collectionTreeItem.equals(comparisonRow.getSourceTreeItem().getData())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by absolute path rather than node equality, on either side, so an equal-path node
     * from a refreshed tree still counts. Rows without tree items (collection not found on restore)
     * are passed over.
     */
    public boolean isAlreadyIncludedInComparison(CollectionNode collectionTreeItem) {
        String absolutePath = collectionTreeItem.getAbsolutePath();

        for (ComparisonRow comparisonRow : comparisons) {
            if (comparisonRow.getSourceTreeItem() == null) {
                continue;
            }
            if (absolutePath.equals(((CollectionNode) comparisonRow.getSourceTreeItem().getData()).getAbsolutePath())) {
                return true;
            }
            // The target item is read without a null check, on the basis that a row with a source
            // item also has a target item; restore keeps both or neither.
            if (absolutePath.equals(((CollectionNode) comparisonRow.getTargetTreeItem().getData()).getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the target database's collections whose name equals that of some source collection,
     * then requires each of them to be the target of some row. No common names gives true.
     * Example: source {a, b} and target {b, c} leave only b, so the answer depends on whether b's
     * target node is in a row.
     */
    public boolean getAllCommonCollectionsAreAlreadyComparisonTargets(DatabaseNode sourceDatabaseTreeItem,
            DatabaseNode targetDatabaseTreeItem) {
        List<CollectionNode> commonTargetCollectionTreeItems = new ArrayList<>();
        for (CollectionNode sourceCollectionTreeItem : sourceDatabaseTreeItem.getCollections()) {
            for (CollectionNode targetCollectionTreeItem : targetDatabaseTreeItem.getCollections()) {
                // Objects.equals lets two null names match without throwing.
                if (Objects.equals(sourceCollectionTreeItem.getName(), targetCollectionTreeItem.getName())) {
                    commonTargetCollectionTreeItems.add(targetCollectionTreeItem);
                }
            }
        }

        boolean result = true;
        for (CollectionNode collectionTreeItem : commonTargetCollectionTreeItems) {
            boolean collectionIsAlreadyCompared = false;
            for (ComparisonRow comparisonRow : comparisons) {
                if (comparisonRow.getTargetTreeItem() != null && collectionTreeItem.equals(comparisonRow.getTargetTreeItem().getData())) {
                    collectionIsAlreadyCompared = true;
                    break;
                }
            }
            if (!collectionIsAlreadyCompared) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Node-equality check on the target side; the first match wins.
     */
    public boolean isAlreadyComparisonTarget(CollectionNode targetCollectionTreeItem) {
        for (ComparisonRow comparison : comparisons) {
            if (targetCollectionTreeItem.equals(comparison.getTargetTreeItem().getData())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a row for a pair of dropped tree items unless a row already holds the same source and
     * target items. The same source paired with a different target becomes a second row. The
     * source item must not be null, as equals is called on it.
     */
    public void add(TreeItem sourceCollectionTreeItem, String sourceFilterQuery,
            TreeItem targetCollectionTreeItem, String targetFilterQuery,
            boolean isMatchOnId, MatchFields matchFields,
            ComparisonConfigData.CompareMode compareMode,
            MatchFields compareFields, MatchFields ignoreFields) {

        // Asked of the dropped items, as restored rows may have none.
        for (ComparisonRow comparison : comparisons) {
            // A row with no tree items never matches here, since equals of a non-null item with
            // null is false.
            if (sourceCollectionTreeItem.equals(comparison.getSourceTreeItem())
                    && targetCollectionTreeItem.equals(comparison.getTargetTreeItem())) {
                return;
            }
        }
        comparisons.add(new ComparisonRow(sourceCollectionTreeItem, sourceFilterQuery,
                targetCollectionTreeItem, targetFilterQuery,
                isMatchOnId, matchFields, compareMode, compareFields, ignoreFields,
                colours));
    }

    /**
     * Variant used by restore. It takes whole collection configs instead of filter queries and
     * accepts null tree items.
     */
    private void add(TreeItem sourceCollectionTreeItem, CollectionConfigData sourceCollectionConfigData,
            TreeItem targetCollectionTreeItem, CollectionConfigData targetCollectionConfigData,
            boolean isMatchOnId, MatchFields matchFields,
            ComparisonConfigData.CompareMode compareMode,
            MatchFields compareFields, MatchFields ignoreFields) {

        // Rows without tree items (restore keeps both or neither) are never the same row: each keeps
        // its own configs.
        for (ComparisonRow comparison : comparisons) {
            if (sourceCollectionTreeItem != null && sourceCollectionTreeItem.equals(comparison.getSourceTreeItem())
                    && targetCollectionTreeItem.equals(comparison.getTargetTreeItem())) {
                return;
            }
        }
        comparisons.add(new ComparisonRow(sourceCollectionTreeItem, sourceCollectionConfigData,
                targetCollectionTreeItem, targetCollectionConfigData,
                isMatchOnId, matchFields, compareMode, compareFields, ignoreFields,
                colours));
    }

    /**
     * Sorts the live list in place, so callers of getComparisons see the new order too. It then
     * binds the list to the viewer and paints each table row with its row's colour.
     */
    public void fillComparisonsTable(TableViewer collectionSelectionTableViewer) {
        Collections.sort(comparisons, new Comparator<ComparisonRow>() {
            @Override
            public int compare(ComparisonRow lhs, ComparisonRow rhs) {
                // Keys in order: source connection name, database and collection, then the same
                // three for the target. String.compareTo is case-sensitive, so "Zeta" sorts before
                // "alpha". Rows equal on all six keys keep their order, as Collections.sort is
                // stable.
                int srcConnCmp = lhs.getSourceConfig().getConnectionInfo().getName()
                        .compareTo(rhs.getSourceConfig().getConnectionInfo().getName());
                if (srcConnCmp != 0) {
                    return srcConnCmp;
                }
                int srcDbCmp = lhs.getSourceConfig().getDatabaseName().
                        compareTo(rhs.getSourceConfig().getDatabaseName());
                if (srcDbCmp != 0) {
                    return srcDbCmp;
                }
                int srcCollCmp = lhs.getSourceConfig().getCollectionName().
                        compareTo(rhs.getSourceConfig().getCollectionName());
                if (srcCollCmp != 0) {
                    return srcCollCmp;
                }
                int trgConnCmp = lhs.getTargetConfig().getConnectionInfo().getName()
                        .compareTo(rhs.getTargetConfig().getConnectionInfo().getName());
                if (trgConnCmp != 0) {
                    return trgConnCmp;
                }
                int trgDbCmp = lhs.getTargetConfig().getDatabaseName().
                        compareTo(rhs.getTargetConfig().getDatabaseName());
                if (trgDbCmp != 0) {
                    return trgDbCmp;
                }
                int trgCollCmp = lhs.getTargetConfig().getCollectionName().
                        compareTo(rhs.getTargetConfig().getCollectionName());
                if (trgCollCmp != 0) {
                    return trgCollCmp;
                }
                return 0;
            }
        });
        // Painting by index below assumes table item i shows comparisons.get(i). That holds while
        // the viewer applies no sorter or filter of its own.
        collectionSelectionTableViewer.setInput(null);
        collectionSelectionTableViewer.setInput(comparisons);

        for (int i = 0; i < comparisons.size(); i++) {
            ComparisonRow comparisonRow = comparisons.get(i);
            TableItem tableItem = collectionSelectionTableViewer.getTable().getItem(i);
            tableItem.setBackground(comparisonRow.getColour());
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this set.
     */
    public List<ComparisonRow> getComparisons() {
        return comparisons;
    }

    /**
     * Returns the first row whose source tree item holds this node, or null for a null node or
     * when nothing matches.
     */
    public ComparisonRow getComparisonWithSource(CollectionNode collectionTreeItem) {
        if (collectionTreeItem != null) {
            for (ComparisonRow comparisonRow : comparisons) {
                if (collectionTreeItem.equals(comparisonRow.getSourceTreeItem().getData())) {
                    return comparisonRow;
                }
            }
        }
        return null;
    }

    /**
     * Target-side counterpart of getComparisonWithSource; null when nothing matches.
     */
    public ComparisonRow getComparisonWithTarget(CollectionNode collectionTreeItem) {
        if (collectionTreeItem != null) {
            for (ComparisonRow comparisonRow : comparisons) {
                if (collectionTreeItem.equals(comparisonRow.getTargetTreeItem().getData())) {
                    return comparisonRow;
                }
            }
        }
        return null;
    }

    /**
     * Removes at most one row: the first whose source node equals the given one. Both of its tree
     * items are first reset to the list background. Rows missing either tree item are passed over,
     * and a null node does nothing.
     */
    public void removeComparisonWithSource(CollectionNode collectionTreeItem) {
        if (collectionTreeItem == null) {
            return;
        }
        // The iterator's remove lets the list shrink during the loop without a
        // ConcurrentModificationException.
        for (Iterator<ComparisonRow> itr = comparisons.iterator(); itr.hasNext();) {
            ComparisonRow comparisonRow = itr.next();
            if ((comparisonRow.getSourceTreeItem() != null) && (comparisonRow.getTargetTreeItem() != null)) {
                if (collectionTreeItem.equals(comparisonRow.getSourceTreeItem().getData())) {
                    comparisonRow.getSourceTreeItem().setBackground(comparisonRow.getSourceTreeItem().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
                    comparisonRow.getTargetTreeItem().setBackground(comparisonRow.getTargetTreeItem().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
                    itr.remove();
                    break;
                }
            }
        }
    }

    /**
     * Same as removeComparisonWithSource, but matches on the row's target node.
     */
    public void removeComparisonWithTarget(CollectionNode collectionTreeItem) {
        if (collectionTreeItem == null) {
            return;
        }
        for (Iterator<ComparisonRow> itr = comparisons.iterator(); itr.hasNext();) {
            ComparisonRow comparisonRow = itr.next();
            if ((comparisonRow.getSourceTreeItem() != null) && (comparisonRow.getTargetTreeItem() != null)) {
                if (collectionTreeItem.equals(comparisonRow.getTargetTreeItem().getData())) {
                    comparisonRow.getSourceTreeItem().setBackground(comparisonRow.getSourceTreeItem().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
                    comparisonRow.getTargetTreeItem().setBackground(comparisonRow.getTargetTreeItem().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
                    itr.remove();
                    break;
                }
            }
        }
    }

    /**
     * Resets whichever tree items the row has, then drops the first list element equal to it. A
     * row not in the list only has its highlights reset.
     */
    public void remove(ComparisonRow comparisonRow) {
        if (comparisonRow.getSourceTreeItem() != null) {
            comparisonRow.getSourceTreeItem().setBackground(comparisonRow.getSourceTreeItem().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        }
        if (comparisonRow.getTargetTreeItem() != null) {
            comparisonRow.getTargetTreeItem().setBackground(comparisonRow.getTargetTreeItem().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        }
        comparisons.remove(comparisonRow);
    }

    /**
     * kill only sets a flag. The monitor thread sees it at its next poll, at most about 500 ms
     * later, and skips its completion task if it has not posted it yet. The field is nulled, so a
     * second call does nothing.
     */
    public void stopRestoreMonitor() {
        if (restoreMonitor != null) {
            restoreMonitor.kill();
            restoreMonitor = null;
        }
    }

    /**
     * Kills any pending restore first, so a monitor still polling will not post a task that
     * rebuilds rows.
     */
    public void clear() {
        stopRestoreMonitor();
        // Iterates over a copy because remove() takes rows out of comparisons.
        for (ComparisonRow comparisonRow : new ArrayList<>(comparisons)) {
            remove(comparisonRow);
        }

        // No row holds the old palette any more, so its colours are released before it is refilled.
        colours.forEach(Color::dispose);
        initColours();
    }

    /**
     * Waits on a background thread until the database nodes found during restore report loaded
     * collections, then posts the completion task to the UI thread. The node lists and the task
     * are set before the thread starts.
     */
    private static class RestoreMonitor implements Runnable {

        /**
         * Volatile because kill() writes it from another thread than the one that polls it.
         */
        private volatile boolean isInterrupted = false;
        private List<DatabaseNode> leftDatabaseNodes;
        private List<DatabaseNode> rightDatabaseNodes;
        private final Display display;
        private Runnable completionTask = null;

        public RestoreMonitor(Display display) {
            this.display = display;
        }

        public void kill() {
            isInterrupted = true;
        }

        public void setLeftDatabaseNodes(List<DatabaseNode> leftDatabaseNodes) {
            this.leftDatabaseNodes = leftDatabaseNodes;
        }

        public void setRightDatabaseNodes(List<DatabaseNode> rightDatabaseNodes) {
            this.rightDatabaseNodes = rightDatabaseNodes;
        }

        // Polls until every database node on both sides has loaded its collections, or until killed.
        public synchronized void monitorProgress() {
            // An interrupt of the polling thread ends the loop without setting isInterrupted, so
            // run() still posts the completion task.
            try {
                while (!isInterrupted) {
                    boolean isAllLoaded = true;
                    // The right side is checked only once all left nodes are loaded. Empty lists
                    // on both sides count as loaded, so the loop then ends on its first pass.
                    for (DatabaseNode databaseNode : leftDatabaseNodes) {
                        if (!databaseNode.hasLoadedCollections()) {
                            isAllLoaded = false;
                            break;
                        }
                    }
                    if (isAllLoaded) {
                        for (DatabaseNode databaseNode : rightDatabaseNodes) {
                            if (!databaseNode.hasLoadedCollections()) {
                                isAllLoaded = false;
                                break;
                            }
                        }
                    }
                    if (isAllLoaded) {
                        break;
                    }
                    // Polls every 500 ms.
                    Thread.currentThread().sleep(500);
                }
            } catch (InterruptedException ex) {
            }
        }

        public void setCompletionTask(Runnable completionTask) {
            this.completionTask = completionTask;
        }

        @Override
        public void run() {
            // monitorProgress returns when all nodes are loaded or when killed; the flag tells
            // which.
            monitorProgress();
            // The task goes through asyncExec so it runs on the UI thread, where the trees and
            // table may be touched. It is not posted when killed or when the display is gone.
            if (!isInterrupted && !display.isDisposed()) {
                display.asyncExec(() -> {
                    if (completionTask != null) {
                        completionTask.run();
                    }
                });
            }
            if (isInterrupted) {
                Logger.debug("RestoreMonitor was killed");
            } else {
                Logger.debug("RestoreMonitor has finished");
            }
        }
    }

    /**
     * Does nothing unless both connections are set. Expands every source and target database that
     * a row names and hands those nodes to a new monitor. The monitor polls on its own thread, so
     * the UI thread is not blocked, and the completion task then rebuilds the rows.
     */
    public void restoreComparisons(TreeViewer sourceSelectionTreeViewer, TreeViewer targetSelectionTreeViewer,
            TableViewer collectionSelectionTableViewer, Composite linesComposite) {

        if ((sourceConnection == null) || (targetConnection == null)) {
            return;
        }

        // Kept in the field, so that stopRestoreMonitor() and clear() can kill it.
        restoreMonitor = new RestoreMonitor(sourceSelectionTreeViewer.getTree().getDisplay());
        List<DatabaseNode> leftDatabaseNodes = new ArrayList<>();
        List<DatabaseNode> rightDatabaseNodes = new ArrayList<>();

        // Databases are found by the current connection's id and the row's database name. One not
        // found in the tree is not waited on. A database named by several rows is listed several
        // times, which only repeats its check.
        for (ComparisonRow row : comparisons) {
            TreeItem sourceDatabaseTreeItem = TreeScanner.findDatabaseTreeItem(
                    sourceSelectionTreeViewer.getTree().getItems(),
                    sourceConnection.getConnectionInfo().getId(),
                    row.getSourceConfig().getDatabaseName());
            if ((sourceDatabaseTreeItem != null) && (sourceDatabaseTreeItem.getData() instanceof DatabaseNode)) {
                DatabaseNode databaseNode = (DatabaseNode) sourceDatabaseTreeItem.getData();
                sourceSelectionTreeViewer.setExpandedState(databaseNode, true);
                leftDatabaseNodes.add(databaseNode);
            }

            TreeItem targetDatabaseTreeItem = TreeScanner.findDatabaseTreeItem(
                    targetSelectionTreeViewer.getTree().getItems(),
                    targetConnection.getConnectionInfo().getId(),
                    row.getTargetConfig().getDatabaseName());
            if ((targetDatabaseTreeItem != null) && (targetDatabaseTreeItem.getData() instanceof DatabaseNode)) {
                DatabaseNode databaseNode = (DatabaseNode) targetDatabaseTreeItem.getData();
                targetSelectionTreeViewer.setExpandedState(databaseNode, true);
                rightDatabaseNodes.add(databaseNode);
            }
        }
        sourceSelectionTreeViewer.refresh();
        targetSelectionTreeViewer.refresh();
        restoreMonitor.setLeftDatabaseNodes(leftDatabaseNodes);
        restoreMonitor.setRightDatabaseNodes(rightDatabaseNodes);
        // Runs later on the UI thread, so the tree and both connections are checked again, as they
        // may have been disposed or unset in the meantime.
        restoreMonitor.setCompletionTask(() -> {
            if (sourceSelectionTreeViewer.getTree().isDisposed()) {
                return;
            }
            if ((sourceConnection == null) || (targetConnection == null)) {
                return;
            }

            // The rows are copied out and the list emptied. Each row whose source and target
            // connection ids match the current connections is added back as a new row with the
            // tree items found now; the others are dropped. ComparisonRow is a
            // ComparisonConfigData, so the rows themselves serve as configs.
            List<ComparisonConfigData> oldConfigs = new ArrayList<>();
            oldConfigs.addAll(comparisons);
            comparisons.clear();
            for (ComparisonConfigData comparisonConfig : oldConfigs) {
                CollectionConfigData sourceCollectionConfig = comparisonConfig.getSourceConfig();
                CollectionConfigData targetCollectionConfig = comparisonConfig.getTargetConfig();
                if (sourceConnection.getConnectionInfo().getId()
                        .equals(sourceCollectionConfig.getConnectionInfo().getId())
                        && targetConnection.getConnectionInfo().getId()
                                .equals(targetCollectionConfig.getConnectionInfo().getId())) {
                    TreeItem sourceCollectionTreeItem = TreeScanner.findCollectionTreeItem(
                            sourceSelectionTreeViewer.getTree().getItems(),
                            sourceCollectionConfig.getConnectionInfo().getId(),
                            sourceCollectionConfig.getDatabaseName(),
                            sourceCollectionConfig.getCollectionName());
                    TreeItem targetCollectionTreeItem = TreeScanner.findCollectionTreeItem(
                            targetSelectionTreeViewer.getTree().getItems(),
                            targetCollectionConfig.getConnectionInfo().getId(),
                            targetCollectionConfig.getDatabaseName(),
                            targetCollectionConfig.getCollectionName());
                    // If either side is missing, keep neither tree item
                    if (sourceCollectionTreeItem == null) {
                        // Example: the source collection is found but the target is not. Both
                        // items become null and the row is kept with its configs only, so the
                        // tree-item checks in this class pass it over.
                        targetCollectionTreeItem = null;
                    }
                    if (targetCollectionTreeItem == null) {
                        sourceCollectionTreeItem = null;
                    }
                    // The private add keeps rows without tree items; two such rows are never
                    // merged.
                    add(sourceCollectionTreeItem, sourceCollectionConfig,
                            targetCollectionTreeItem, targetCollectionConfig,
                            comparisonConfig.isMatchOnId(),
                            comparisonConfig.getRawMatchFields(),
                            comparisonConfig.getCompareMode(),
                            comparisonConfig.getComparisonFields(),
                            comparisonConfig.getIgnoredFields());
                }
            }
            // Collapses each source database that holds no collection used as a source by a
            // rebuilt row. Rows without tree items match nothing, since equals with null is false.
            for (TreeItem connectionTreeItem : sourceSelectionTreeViewer.getTree().getItems()) {
                for (TreeItem databaseTreeItem : connectionTreeItem.getItems()) {
                    boolean dbHasCollectionInComparison = false;
                    for (TreeItem collectionTreeItem : databaseTreeItem.getItems()) {
                        for (ComparisonRow comparisonRow : comparisons) {
                            if (collectionTreeItem.equals(comparisonRow.getSourceTreeItem())) {
                                dbHasCollectionInComparison = true;
                                break;
                            }
                        }
                    }
                    if (!dbHasCollectionInComparison) {
                        sourceSelectionTreeViewer.collapseToLevel(databaseTreeItem.getData(), 1);
                    }
                }
            }
            // Same collapse on the target tree, using the rows' target items.
            for (TreeItem connectionTreeItem : targetSelectionTreeViewer.getTree().getItems()) {
                for (TreeItem databaseTreeItem : connectionTreeItem.getItems()) {
                    boolean dbHasCollectionInComparison = false;
                    for (TreeItem collectionTreeItem : databaseTreeItem.getItems()) {
                        for (ComparisonRow comparisonRow : comparisons) {
                            if (collectionTreeItem.equals(comparisonRow.getTargetTreeItem())) {
                                dbHasCollectionInComparison = true;
                                break;
                            }
                        }
                    }
                    if (!dbHasCollectionInComparison) {
                        targetSelectionTreeViewer.collapseToLevel(databaseTreeItem.getData(), 1);
                    }
                }
            }
            // The rebuilt rows are sorted into the table, and the composite is redrawn.
            fillComparisonsTable(collectionSelectionTableViewer);
            linesComposite.redraw();
        });

        (new Daemon3TThread(restoreMonitor, "ComparisonSet::restoreComparisons")).start();
    }

    public Path getFile() {
        return file;
    }

    public void setFile(Path file) {
        this.file = file;
    }

    /**
     * Only the last path element; getFullName gives the absolute path.
     */
    public String getName() {
        return file == null ? NEW_COMPARISON : file.toFile().getName();
    }

    public String getFullName() {
        return file == null ? NEW_COMPARISON : file.toAbsolutePath().toString();
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * The LinkedHashMap keeps VERSION ahead of comparisonConfigs, and each row is written by its
     * ComparisonConfigData.toMap. Tree items, connections, file and saved flag are not included.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("VERSION", VERSION);
        List<Map<String, Object>> comparisonConfigs = new ArrayList<>();
        for (ComparisonConfigData comparison : comparisons) {
            comparisonConfigs.add(comparison.toMap());
        }
        result.put("comparisonConfigs", comparisonConfigs);
        return result;
    }

    /**
     * Rebuilds a set from a map made by toMap. Both keys must be present, or an
     * IllegalStateException lists the missing ones. Entries for which ComparisonConfigData.fromMap
     * returns null are skipped. Connections are not set here, and restoreComparisons needs both.
     */
    public static ComparisonSet fromMap(Map<String, Object> map) throws IllegalStateException {
        Set<String> missingFields = FieldChecker.getMissingFields(
                Sets.newHashSet("VERSION", "comparisonConfigs"), map);
        if (!missingFields.isEmpty()) {
            throw new IllegalStateException("Configuration data has missing fields: " + missingFields);
        }
        ComparisonSet result = new ComparisonSet();
        List<ComparisonRow> comparisons = new ArrayList<>();
        // The value is cast unchecked, so a stored value of another type fails here with a
        // ClassCastException.
        for (Map<String, Object> comparisonConfigMap : (List<Map<String, Object>>) map.get("comparisonConfigs")) {
            ComparisonConfigData comparisonConfigData = ComparisonConfigData.fromMap(comparisonConfigMap);
            if (comparisonConfigData == null) {
                continue;
            }
            comparisons.add(new ComparisonRow(comparisonConfigData));
        }
        result.comparisons = comparisons;
        // A matching version counts as saved. Any other stored value still loads its rows, but the
        // set is marked unsaved and is not tied to a file.
        if (map.get("VERSION").equals(VERSION)) {
            result.setSaved(true);
        } else {
            result.setSaved(false);
            result.setFile(null);
        }
        return result;
    }
}
