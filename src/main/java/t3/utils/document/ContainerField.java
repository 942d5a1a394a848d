package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * A field holding other fields: an object (named children) or an array (elements named by index).
 */
public abstract class ContainerField extends Field {
	protected final List<Field> fields = new ArrayList<>();

	protected ContainerField(Field parent, String name, FieldType type) {
		// A container holds no value of its own; a subclass builds its value from the children, as
		// ArrayField does.
		super(parent, name, type, null);
	}

	/** The children in their order; the live list. */
	public List<Field> getFields() {
		// Adding to or removing from this list directly skips setting the parent and, for arrays,
		// the renumbering.
		return fields;
	}

	public int getNumChildren() {
		return fields.size();
	}

	/**
	 * Appends a child and makes this container its parent.
	 */
	public void addField(Field field) {
		// Only the parent is set; the field is not removed from a container it was in before.
		field.setParent(this);
		fields.add(field);
	}

	/**
	 * Adds a padding placeholder (see Field.isPadding) at the end.
	 */
	public void addPadding(Field padding) {
		addField(padding);
	}

	public void removeField(Field field) {
		// Field equality is identity, so only this very field object is removed; its parent stays
		// set.
		fields.remove(field);
	}

	@Override
	public void setSyncTypeForAll(SyncType syncType) {
		super.setSyncTypeForAll(syncType);
		for (Field field : fields)
			field.setSyncTypeForAll(syncType);
	}

	/**
	 * All fields below this one, depth first, each container before its children; the elements of
	 * arrays (and what lies below them) only if includeArrayElements.
	 */
	public List<Field> getEmbeddedFields(boolean includeArrayElements) {
		List<Field> result = new ArrayList<>();
		addEmbeddedFields(result, includeArrayElements);
		return result;
	}

	private void addEmbeddedFields(List<Field> result, boolean includeArrayElements) {
		// Checked on this container, so an array itself yields an empty list when array elements
		// are excluded, and arrays nested inside objects are cut off at the array.
		if (this instanceof ArrayField && !includeArrayElements)
			return;
		for (Field field : fields) {
			result.add(field);
			if (field instanceof ContainerField)
				((ContainerField)field).addEmbeddedFields(result, includeArrayElements);
		}
	}
}
