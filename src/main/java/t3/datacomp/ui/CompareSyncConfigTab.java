/*
 * Builds a panel with a "New comparison" toolbar button above a tab folder, and opens one empty
 * comparison tab on construction. Every comparison and results tab gets the same anonymous
 * controller. Through it they reach the connection manager passed in, one connection pool owned by
 * this panel, and a callback that adds result tabs to the folder.
 */
package t3.datacomp.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.datacomp.ui.tablemodel.ComparisonRow;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionPool;
import t3.utils.document.SyncType;
import t3.utils.swt.DTabFolder;
import t3.utils.swt.DTabFolder.DTabItem;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class CompareSyncConfigTab extends Composite {
    private final ConnectionManager connectionManager;
    private ToolBar toolBar;
    private final ToolItem tiNewComparison;
    private final DTabFolder tabFolder;
    /**
     * One pool per panel, shared by all of its tabs through the controller.
     */
    private final ConnectionPool connectionPool = new ConnectionPool();

    private final CompareSyncController controller = new CompareSyncController() {

        @Override
        public ConnectionManager getConnectionManager() {
            return connectionManager;
        }

        @Override
        public ConnectionPool getConnectionPool() {
            return connectionPool;
        }

        @Override
        public void createResultsTabs(ComparisonSet comparisonSet) {
            // Adds one closable tab per comparison row and selects each as it is made, so the last
            // row's tab ends up selected.
            for (ComparisonRow row : comparisonSet.getComparisons()) {
                DTabItem item = new DTabItem(tabFolder, SWT.CLOSE);
                // A row from collection "a" to "b" gets the title "a → b".
                item.setText(row.getSourceConfig().getCollectionName() + " \u2192 " + row.getTargetConfig().getCollectionName());
                item.setControl(new ResultsTab(tabFolder, row, comparisonSet.getName(),
                        comparisonSet.getSourceConnection(), comparisonSet.getTargetConnection(), this));
                tabFolder.setSelection(item);
            }
        }

        @Override
        public void enableToolbarItems() {
            // Keeps the button enabled only while the tab folder has not been disposed.
            tiNewComparison.setEnabled(!tabFolder.isDisposed());
        }
    };

    public CompareSyncConfigTab(Composite parent, ConnectionManager connectionManager) {
        super(parent, SWT.NONE);

        this.connectionManager = connectionManager;

        // Sets up the colours before the tab folder and the first comparison tab are built.
        SyncType.initColours(getDisplay());

        setLayout(DpiGridLayoutFactory.fillDefaults().create());
        toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        tiNewComparison = new ToolItem(toolBar, SWT.PUSH);
        tiNewComparison.setText("New comparison");
        tiNewComparison.addListener(SWT.Selection, e -> openComparisonTab());

        tabFolder = new DTabFolder(this);
        tabFolder.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        // Runs after the tab folder is assigned, because the new tab is placed in that folder.
        openComparisonTab();
    }

    /**
     * Opens a new, empty comparison tab; closing its tab disposes it and so releases its connections.
     */
    public void openComparisonTab() {
        DTabItem item = new DTabItem(tabFolder, SWT.CLOSE);
        item.setText(ComparisonSet.NEW_COMPARISON);
        item.setControl(new ComparisonTab(tabFolder, item, null, null, null, controller));
        tabFolder.setSelection(item);
    }
}
