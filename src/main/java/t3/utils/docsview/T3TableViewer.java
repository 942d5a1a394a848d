package t3.utils.docsview;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.swt.widgets.Table;

/**
 * TableViewer on an existing table that knows the focus cell manager of its cell editing.
 */
public class T3TableViewer extends TableViewer {
	private TableViewerFocusCellManager focusCellManager;

	public T3TableViewer(Table table) {
		super(table);
	}

	/**
	 * The manager is built on this viewer, so it can only be handed over after construction.
	 */
	public void setFocusCellManager(TableViewerFocusCellManager focusCellManager) {
		this.focusCellManager = focusCellManager;
	}
}
