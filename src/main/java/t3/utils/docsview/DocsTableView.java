package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

import t3.utils.DBValueConverter;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.swt.SwtUtils;

/**
 * One level of the documents as a table: each row an object (or array element), each column a
 * key found in the rows. A click selects a row and the column under it.
 */
public class DocsTableView {
	private final TableViewer viewer;
	private final DBValueConverter valueConverter;
	private final DocsTableViewComparator colComparator;
	private final List<String> columnNames = new ArrayList<>();
	private List<Field> viewLevels = new ArrayList<>();
	/**
	 * "" stands for no column; determineMenuItemStates in DocsView tests it with isEmpty.
	 */
	private String selectedColumnName = "";

	public DocsTableView(Composite parent, DBValueConverter valueConverter, DocsTableViewComparator colComparator) {
		this.valueConverter = valueConverter;
		this.colComparator = colComparator;
		viewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.getTable().addListener(SWT.MouseDown, e -> {
			ViewerCell cell = viewer.getCell(new Point(e.x, e.y));
			// A click outside any cell clears the column, while the viewer keeps the row
			// selection. Looking up by column index works because columns are always created in
			// the order of columnNames.
			selectedColumnName = cell == null ? "" : columnNames.get(cell.getColumnIndex());
		});
	}

	public Table getTable() {
		return viewer.getTable();
	}

	/**
	 * Shows the rows with a column for each of their keys.
	 *
	 * @param viewLevels the containers from the document down to the one whose children are the rows
	 */
	public void show(List<Field> rows, List<Field> viewLevels) {
		// The list is copied, so later changes to the caller's list leave the levels unchanged.
		this.viewLevels = new ArrayList<>(viewLevels);
		// Old columns must go before new ones are created, or the column indexes would no longer
		// match columnNames.
		for (TableColumn column : viewer.getTable().getColumns())
			column.dispose();
		columnNames.clear();
		selectedColumnName = "";
		// Only object rows contribute keys, and padding never does. Keys keep their first
		// appearance: rows {a, b} and {b, c} give columns a, b, c.
		for (Field row : rows)
			if (row instanceof ObjectField)
				for (Field field : ((ObjectField)row).getFields())
					if (!field.isPadding() && !columnNames.contains(field.getName()))
						columnNames.add(field.getName());
		// Sorting happens before the columns are created, so column index and list position agree.
		if (colComparator != null)
			columnNames.sort(colComparator);
		columnNames.forEach(this::createColumn);
		viewer.setInput(rows);
	}

	private void createColumn(String name) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
		column.getColumn().setText(name);
		column.getColumn().setWidth(SwtUtils.logical2PhysicalX(150));
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Field field = getField(element, name);
				return field == null ? "" : valueConverter.convertValueToString(field.getValue());
			}
		});
	}

	private static Field getField(Object row, String name) {
		return row instanceof ObjectField ? ((ObjectField)row).getField(name) : null;
	}

	/** The object of the selected row; null without selection. */
	public Field getSelectedObject() {
		Object row = viewer.getStructuredSelection().getFirstElement();
		return row instanceof Field ? (Field)row : null;
	}

	/** The field in the selected cell; null for an empty cell. */
	public Field getSelectedField() {
		return getField(getSelectedObject(), selectedColumnName);
	}

	/** The key of the selected column; "" if none. */
	public String getSelectedColumnName() {
		return selectedColumnName;
	}

	/** The type of the column's first value; null if no row has the key. */
	public FieldType getColumnType(String colName) {
		// The first row that has the key decides; rows holding another type under the same key are
		// not looked at.
		for (Object row : (List<?>)viewer.getInput()) {
			Field field = getField(row, colName);
			if (field != null)
				return field.getType();
		}
		return null;
	}

	public List<Field> getViewLevels() {
		return viewLevels;
	}

	/**
	 * Where the path below a row object starts in getViewLevels: the rows hold the cells directly,
	 * so every level lies above them.
	 */
	public int getCurrentFieldPathOffset() {
		// Levels [a, a.b] give an offset of 2.
		return viewLevels.size();
	}

	/** Adds an empty column for a new key. */
	public void addColumn(String colName) {
		if (columnNames.contains(colName))
			return;
		// A new column is always appended, even with a comparator, so its index stays that of its
		// position in columnNames.
		columnNames.add(colName);
		createColumn(colName);
		// Refreshing gives the existing rows a label, empty, in the new column.
		viewer.refresh();
	}
}
