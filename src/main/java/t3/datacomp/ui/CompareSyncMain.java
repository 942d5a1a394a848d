/*
 * Opens one SWT window holding a CompareSyncConfigTab, which gets a new ConnectionManager. It then
 * runs the event loop until the window is closed and disposes the display.
 */
package t3.datacomp.ui;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.ConnectionManager;

/**
 * The program's start: one window holding the Compare &amp; Sync tab.
 */
public class CompareSyncMain {

    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Data Compare & Sync");
        shell.setLayout(new FillLayout());
        new CompareSyncConfigTab(shell, new ConnectionManager());
        shell.setSize(1280, 860);
        shell.open();
        // The loop dispatches queued UI events and sleeps when none are pending. It ends once the
        // user closes the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }
}
