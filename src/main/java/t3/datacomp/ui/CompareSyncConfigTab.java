package t3.datacomp.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

import t3.utils.connman.ConnectionManager;
import t3.utils.document.SyncType;

public class CompareSyncConfigTab extends Composite {
    private final ConnectionManager connectionManager;
    private ToolBar toolBar;

    public CompareSyncConfigTab(Composite parent, ConnectionManager connectionManager) {
        super(parent, SWT.NONE);

        this.connectionManager = connectionManager;

        // Sync type colours are set up from this widget's display before any child can use them;
        // this needs the tab constructed on the UI thread.
        SyncType.initColours(getDisplay());
    }
}
