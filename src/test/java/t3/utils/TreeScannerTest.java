/*
 * Checks TreeScanner's searches over the items of a real SWT tree. setUp builds two documents with
 * known sync types and feeds them to a TreeViewer whose content provider treats a List input as
 * the roots and any ContainerField as a node with children. Each test expands chosen nodes, then
 * asks TreeScanner for syncable items, expanded items and lookups. Results are mapped back to item
 * data, so the assertions name model objects rather than widgets. The shell is disposed after each
 * test, so every test starts from a fresh, collapsed tree.
 */
package t3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import t3.utils.document.ContainerField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.document.SyncType;

/**
 * The differences-view searches over a tree of documents and fields as the docs tree shows them.
 */
public class TreeScannerTest {

	private Shell shell;
	private TreeViewer viewer;
	private Document doc1;
	private Document doc2;
	/**
	 * Kept in fields so tests can expand the nested object and compare against its child without
	 * looking them up by name.
	 */
	private ObjectField address;
	private Field city;

	@Before
	public void setUp() {
		// doc1 mixes differing fields with an identical _id and zip, so the syncable results show
		// which sync types are left out.
		doc1 = document(1, SyncType.DIFFERING);
		doc1.addField(field("name", SyncType.DIFFERING_SOURCE_SIDE));
		address = new ObjectField(doc1, "address");
		address.setSyncType(SyncType.DIFFERING_SOURCE_SIDE);
		doc1.addField(address);
		city = field("city", SyncType.DIFFERING_SOURCE_SIDE);
		address.addField(city);
		address.addField(field("zip", SyncType.IDENTICAL));
		// doc2 is one-sided and stays collapsed in the first test, giving a second root for the id
		// lookups.
		doc2 = document(2, SyncType.SOURCE_ONLY_SOURCE_SIDE);
		doc2.addField(field("x", SyncType.SOURCE_ONLY_SOURCE_SIDE));

		// A widget tree needs a display and a parent shell; tearDown disposes that shell after
		// each test.
		shell = new Shell(Display.getDefault());
		viewer = new TreeViewer(shell);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return ((List<?>) input).toArray();
			}

			@Override
			public Object[] getChildren(Object element) {
				// The cast holds because the viewer asks for children only of elements that
				// hasChildren accepted.
				return ((ContainerField) element).getFields().toArray();
			}

			@Override
			public Object getParent(Object element) {
				return ((Field) element).getParent();
			}

			@Override
			public boolean hasChildren(Object element) {
				return element instanceof ContainerField;
			}
		});
		// Setting the input creates the root items; child items are created as nodes are expanded,
		// so collapsed content has no items for the scanner to see.
		viewer.setInput(Arrays.asList(doc1, doc2));
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	/**
	 * The id is given to the constructor as text and stored as a number on the _id field, which
	 * findDocument later matches with an int.
	 */
	private static Document document(int id, SyncType syncType) {
		Document document = new Document(String.valueOf(id), "_id");
		document.addField(field("_id", SyncType.IDENTICAL));
		document.getIdField().setValue(id);
		document.setSyncType(syncType);
		return document;
	}

	private static Field field(String name, SyncType syncType) {
		Field field = new Field(name, FieldType.STRING, name + "-value");
		field.setSyncType(syncType);
		return field;
	}

	/**
	 * Maps the items TreeScanner reports back to their model objects, keeping its order.
	 */
	private List<Object> syncableData(Tree tree) {
		return TreeScanner.getSyncableTreeItems(tree.getItems()).stream().map(TreeItem::getData).collect(Collectors.toList());
	}

	@Test
	public void syncableItemsAreTheShownNonIdenticalOnes() {
		Tree tree = viewer.getTree();
		// Expanding doc1 creates items for its fields but not for the children of address.
		viewer.setExpandedState(doc1, true);
		// doc2 and address are collapsed, _id and zip are identical
		assertEquals(Arrays.asList(doc1, doc1.getField("name"), address, doc2), syncableData(tree));

		viewer.setExpandedState(address, true);
		// Once address is open, city follows address in tree order, while zip stays out as
		// identical.
		assertEquals(Arrays.asList(doc1, doc1.getField("name"), address, city, doc2), syncableData(tree));
		// getSyncableFields is keyed by model object and must give the very item that find returns
		// for it.
		assertSame(TreeScanner.find(tree.getItems(), city), TreeScanner.getSyncableFields(tree.getItems()).get(city));
		// Only the two expanded containers are reported, in tree order; doc2 is still collapsed.
		assertEquals(Arrays.asList(doc1, address), TreeScanner.getExpandedFields(tree.getItems()));
	}

	@Test
	public void findsDocumentsAndFieldsByIdAndPath() {
		Tree tree = viewer.getTree();
		// Expanding everything first means every item exists, so the lookups below do not depend
		// on expansion state.
		viewer.expandAll();
		assertSame(doc2, TreeScanner.findDocument(tree.getItems(), 2).getData());
		// A dotted path from the document root reaches the nested field; the empty path yields the
		// document's own item.
		assertSame(city, TreeScanner.findField(tree.getItems(), 1, "address.city").getData());
		assertSame(doc1, TreeScanner.findField(tree.getItems(), 1, "").getData());
		// Paths are resolved within the given document only: doc2 has no address.city, and id 3
		// matches no document, so both give null.
		assertNull(TreeScanner.findField(tree.getItems(), 2, "address.city"));
		assertNull(TreeScanner.findDocument(tree.getItems(), 3));
	}
}
