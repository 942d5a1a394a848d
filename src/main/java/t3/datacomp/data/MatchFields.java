package t3.datacomp.data;

import java.util.ArrayList;
import java.util.List;

import t3.utils.document.Field;

/**
 * An ordered list of match fields, with lookups by a field's dotted path.
 */
public class MatchFields extends ArrayList<MatchField> {

	/**
	 * Fixed serial version; both constructors build lists of MatchField copies made through its
	 * own constructor.
	 */
	private static final long serialVersionUID = 1L;

	public MatchFields() {
	}

	/**
	 * Copies every field; null gives an empty list.
	 */
	public MatchFields(MatchFields other) {
		if (other != null) {
			for (MatchField field : other) {
				add(new MatchField(field));
			}
		}
	}

	/**
	 * True when a field of the list names this dotted path, honouring its match type.
	 */
	public boolean contains(String path) {
		for (MatchField field : this) {
			if (field.matches(path)) {
				return true;
			}
		}
		return false;
	}

	public boolean contains(Field field) {
		// A null field is never contained.
		return field != null && contains(field.getPathName());
	}

	/**
	 * Removes that very object, not one equal to it.
	 */
	public boolean removeByIdentity(Object field) {
		// Compares by identity, so a field equal by value stays in the list; every occurrence of
		// the given object goes.
		return removeIf(f -> f == field);
	}

	public List<MatchField> toList() {
		// A plain ArrayList snapshot: later adds or removes here do not show in it.
		return new ArrayList<>(this);
	}
}
