package t3.utils.document;

import com.mongodb.BasicDBObject;

/**
 * An embedded object: children with their own names.
 */
public class ObjectField extends ContainerField {

	public ObjectField(Field parent, String name) {
		super(parent, name, FieldType.OBJECT);
	}

	/** The child with this name; null if there is none. */
	public Field getField(String name) {
		// Linear search; if two children share a name, the first one wins.
		for (Field field : fields)
			if (field.getName().equals(name))
				return field;
		return null;
	}

	/**
	 * The object as the driver holds it: a BasicDBObject of the children's values, padding left out.
	 */
	@Override
	public Object getValue() {
		// Children keep their order. With duplicate names, the later child's value replaces the
		// earlier one.
		BasicDBObject result = new BasicDBObject();
		for (Field field : fields)
			if (!field.isPadding())
				result.put(field.getName(), field.getValue());
		return result;
	}
}
