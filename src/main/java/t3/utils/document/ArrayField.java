package t3.utils.document;

import com.mongodb.BasicDBList;

/**
 * An array: its elements are named by their index ("0", "1", ...).
 */
public class ArrayField extends ContainerField {

	public ArrayField(Field parent, String name) {
		super(parent, name, FieldType.ARRAY);
	}

	public Field getElement(int index) {
		return fields.get(index);
	}

	/** The first element; null for an empty array. */
	public Field getFirstElement() {
		return fields.isEmpty() ? null : fields.get(0);
	}

	/** The last element; null for an empty array. */
	public Field getLastElement() {
		return fields.isEmpty() ? null : fields.get(fields.size() - 1);
	}

	/**
	 * Removes an element and renames the ones after it to their new index.
	 */
	@Override
	public void removeField(Field field) {
		super.removeField(field);
		// Keeps each element's name equal to its index, as paths rely on: removing "1" of three
		// elements renames "2" to "1".
		for (int i = 0; i < fields.size(); i++)
			fields.get(i).setName(String.valueOf(i));
	}

	/**
	 * The array as the driver holds it: a BasicDBList of the elements' values, padding left out.
	 */
	@Override
	public Object getValue() {
		BasicDBList result = new BasicDBList();
		// Padding is left out, so with padding present an element's position in this list can be
		// lower than its index in the tree.
		for (Field field : fields)
			if (!field.isPadding())
				result.add(field.getValue());
		return result;
	}
}
