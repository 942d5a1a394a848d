package t3.utils.document;

import t3.utils.DBValueConverter;
import t3.utils.syncview.SyncLocation;

/**
 * One field of a document tree: name, type and value, its parent container and, in the differences
 * view, its sync type, side and partner field on the other side. Array elements are named by index.
 * Equality is identity.
 */
public class Field {
	protected String name;
	protected FieldType type;
	protected Object value;
	protected Field parent;
	private SyncType syncType;
	private SyncLocation syncLocation;
	private Field correspondingField;
	private boolean padding;

	/**
	 * A field not (yet) attached to a container.
	 */
	public Field(String name, FieldType type, Object value) {
		// The parent is left null until a container's addField sets it.
		this(null, name, type, value);
	}

	/**
	 * A field whose parent is the given container; the caller adds it to the container.
	 */
	public Field(Field parent, String name, FieldType type, Object value) {
		this.parent = parent;
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Field getParent() {
		return parent;
	}

	public void setParent(Field parent) {
		this.parent = parent;
	}

	/**
	 * The dotted path from the document root, e.g. "address.lines.0" for the first element of the
	 * array "lines" in the object "address"; "" for a document itself.
	 */
	public String getPathName() {
		// Fields directly in a document have just their name as path, e.g. "address", never the
		// document's name.
		if (parent == null || parent instanceof Document)
			return name;
		String parentPath = parent.getPathName();
		// A parent with an empty path adds no leading dot.
		return parentPath.isEmpty() ? name : parentPath + "." + name;
	}

	/** True for an element of an array. */
	public boolean isArrayElement() {
		return parent instanceof ArrayField;
	}

	/** The nearest array above this field; null if the field is not inside an array. */
	public ArrayField getParentArray() {
		Field field = parent;
		// The search starts at the parent, so an array is not its own parent array.
		while (field != null && !(field instanceof ArrayField))
			field = field.getParent();
		return (ArrayField)field;
	}

	/**
	 * The document this field belongs to (the document itself for a document); null for a field
	 * outside any document.
	 */
	public Document getDocRoot() {
		Field field = this;
		// The search starts at this field, so a document returns itself.
		while (field != null && !(field instanceof Document))
			field = field.getParent();
		return (Document)field;
	}

	/** The _id value of this field's document as the tree stores it; null without document or _id. */
	public Object getDocIdValue() {
		Document doc = getDocRoot();
		return doc == null ? null : doc.getIdValue();
	}

	/** The _id value of this field's document as the database stores it. */
	public Object getRawDocIdValue(DBValueConverter converter) {
		Document doc = getDocRoot();
		return doc == null ? null : doc.getRawIdValue(converter);
	}

	public SyncType getSyncType() {
		return syncType;
	}

	public void setSyncType(SyncType syncType) {
		this.syncType = syncType;
	}

	/**
	 * Sets the sync type of this field and of everything below it.
	 */
	public void setSyncTypeForAll(SyncType syncType) {
		// Here only this field; ContainerField overrides this to reach its children too.
		this.syncType = syncType;
	}

	public SyncLocation getSyncLocation() {
		return syncLocation;
	}

	public void setSyncLocation(SyncLocation syncLocation) {
		this.syncLocation = syncLocation;
	}

	/** The partner of this field on the other side of the comparison; null if it has none. */
	public Field getCorrespondingField() {
		return correspondingField;
	}

	public void setCorrespondingField(Field correspondingField) {
		this.correspondingField = correspondingField;
	}

	/** True for a placeholder that only lines the two sides up; it stands for nothing in the database. */
	public boolean isPadding() {
		return padding;
	}

	public void setPadding(boolean padding) {
		this.padding = padding;
	}

	/**
	 * The highest field above (or this field itself) that is still one-side-only, stopping below the
	 * document: copying it copies the whole missing branch at once.
	 */
	public Field getTopMostOneSideOnlyField() {
		Field result = this;
		// Climbs while the parent is one-side-only and is not the document: in a missing object
		// with a missing child, the child gives the object.
		while (result.parent != null && !(result.parent instanceof Document) && SyncType.ONE_SIDE_ONLY.contains(result.parent.getSyncType()))
			result = result.parent;
		return result;
	}

	@Override
	public String toString() {
		// The path is what logs and debuggers show for a field.
		return getPathName();
	}
}
