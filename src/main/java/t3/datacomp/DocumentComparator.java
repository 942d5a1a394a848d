package t3.datacomp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.MatchFields;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.SyncType;

/**
 * Compares a source and a target document field by field. Object fields pair by name, array
 * elements by index. Every field gets its partner (setCorrespondingField) and a SyncType:
 * IDENTICAL, DIFFERING_SOURCE_SIDE/DIFFERING_TARGET_SIDE (also for containers and the documents
 * holding a difference), or SOURCE_ONLY_SOURCE_SIDE/TARGET_ONLY_TARGET_SIDE with no partner, for
 * the whole subtree of a field present on one side only (padding adds the partners later).
 */
public class DocumentComparator {

	/** fields whose subtrees alone count (SPECIFIC_FIELDS), or null when all count */
	private final MatchFields compareFields;
	/** fields whose subtrees do not count, or null */
	private final MatchFields ignoredFields;

	private DocumentComparator(MatchFields compareFields, MatchFields ignoredFields) {
		this.compareFields = compareFields;
		this.ignoredFields = ignoredFields;
	}

	/**
	 * Marks both documents. Ignored fields are marked too, but their differences do not make their
	 * parents or the documents differ. Returns true when the documents are identical.
	 */
	public static boolean compare(Document sourceDocument, Document targetDocument, MatchFields ignoredFields) {
		// mark returns whether a difference that counts exists, so its result is negated. all is
		// true because, without compare fields, every field counts except ignored ones.
		return !new DocumentComparator(null, ignoredFields).mark(sourceDocument, targetDocument, true);
	}

	/**
	 * Like compare with ignored fields, honouring the configuration's compare mode: all fields, only
	 * the compare fields (with everything below them) or all but the ignored fields.
	 */
	static boolean compare(Document sourceDocument, Document targetDocument, ComparisonConfigData config) {
		switch (config.getCompareMode()) {
		case SPECIFIC_FIELDS:
			// all is false here, so only differences at or below a compare field count.
			// hasCompareField searches the subtree because compareFields is not null.
			return !new DocumentComparator(config.getComparisonFields(), null).mark(sourceDocument, targetDocument, false);
		case IGNORE_FIELDS:
			return compare(sourceDocument, targetDocument, config.getIgnoredFields());
		default:
			return compare(sourceDocument, targetDocument, (MatchFields)null);
		}
	}

	/**
	 * Marks a pair of partner fields and everything below; returns whether they differ in a field
	 * that counts. all: every field below counts (but ignored ones).
	 */
	private boolean mark(Field source, Field target, boolean all) {
		source.setCorrespondingField(target);
		target.setCorrespondingField(source);
		boolean differs;
		boolean counted;
		// Only containers of the same class recurse. An object paired with an array, or a
		// container paired with a plain value, differs as a whole.
		if (source instanceof ContainerField && source.getClass() == target.getClass()) {
			// containers differ only by the differences that count below them
			differs = counted = markChildren((ContainerField)source, (ContainerField)target, all);
		} else {
			// Type and value are compared only for leaf pairs. Any container left in this branch
			// has a partner of another class, so the pair always differs.
			differs = source instanceof ContainerField || target instanceof ContainerField
					|| source.getType() != target.getType() || !sameValue(source.getValue(), target.getValue());
			if (differs) {
				// The children of a mismatched pair have no partners, so they are marked one-sided
				// down their whole subtrees.
				markChildrenOneSided(source, SyncType.SOURCE_ONLY_SOURCE_SIDE);
				markChildrenOneSided(target, SyncType.TARGET_ONLY_TARGET_SIDE);
			}
			// A differing pair counts when all is set, or when either side is or holds a compare
			// field.
			counted = differs && (all || hasCompareField(source) || hasCompareField(target));
		}
		// A container is IDENTICAL when no counted difference lies below it. A differing ignored
		// child therefore leaves its parent IDENTICAL.
		source.setSyncType(differs ? SyncType.DIFFERING_SOURCE_SIDE : SyncType.IDENTICAL);
		target.setSyncType(differs ? SyncType.DIFFERING_TARGET_SIDE : SyncType.IDENTICAL);
		return counted;
	}

	/** Value equality; a regex (Pattern has no equals of its own) by its pattern and flags. */
	private static boolean sameValue(Object source, Object target) {
		if (source instanceof Pattern && target instanceof Pattern)
			return ((Pattern)source).pattern().equals(((Pattern)target).pattern()) && ((Pattern)source).flags() == ((Pattern)target).flags();
		// deepEquals compares arrays, such as byte[] values, by their content.
		return Objects.deepEquals(source, target);
	}

	private boolean markChildren(ContainerField source, ContainerField target, boolean all) {
		boolean differs = false;
		List<Field> sourceFields = source.getFields();
		List<Field> targetFields = target.getFields();
		if (source instanceof ArrayField) {
			// Elements pair by index. For example, source [a, b, c] against target [a, x] pairs
			// indexes 0 and 1 and leaves index 2 source-only.
			for (int i = 0; i < Math.max(sourceFields.size(), targetFields.size()); i++) {
				if (i >= targetFields.size())
					differs |= markChild(sourceFields.get(i), null, all, SyncType.SOURCE_ONLY_SOURCE_SIDE);
				else if (i >= sourceFields.size())
					differs |= markChild(targetFields.get(i), null, all, SyncType.TARGET_ONLY_TARGET_SIDE);
				else
					differs |= markChild(sourceFields.get(i), targetFields.get(i), all, null);
			}
		} else {
			// The map keeps target order for the target-only fields marked after the source pass.
			// When target names repeat, a later field replaces an earlier one.
			Map<String, Field> targetsByName = new LinkedHashMap<>();
			for (Field field : targetFields)
				targetsByName.put(field.getName(), field);
			for (Field field : sourceFields)
				differs |= markChild(field, targetsByName.remove(field.getName()), all, SyncType.SOURCE_ONLY_SOURCE_SIDE);
			for (Field field : targetsByName.values())
				differs |= markChild(field, null, all, SyncType.TARGET_ONLY_TARGET_SIDE);
		}
		return differs;
	}

	/**
	 * Marks a child with its partner, or alone with oneSidedType; returns whether it makes its
	 * parent differ.
	 */
	private boolean markChild(Field field, Field partner, boolean all, SyncType oneSidedType) {
		// Once a compare field is reached, everything below it counts.
		boolean childAll = all || (compareFields != null && compareFields.contains(field));
		boolean differs;
		if (partner == null) {
			markOneSided(field, oneSidedType);
			// A one-sided field counts when it lies in counted scope or holds a compare field.
			differs = childAll || hasCompareField(field);
		} else {
			differs = mark(field, partner, childAll);
		}
		// The ignore check is applied at every level. An ignored field keeps its own marks but
		// never passes its difference up to its parent.
		return differs && (ignoredFields == null || !ignoredFields.contains(field));
	}

	private static void markOneSided(Field field, SyncType syncType) {
		// The field has no partner yet; padding supplies the partner later.
		field.setCorrespondingField(null);
		field.setSyncTypeForAll(syncType);
	}

	private static void markChildrenOneSided(Field field, SyncType syncType) {
		if (field instanceof ContainerField)
			for (Field child : ((ContainerField)field).getFields())
				markOneSided(child, syncType);
	}

	/** Whether the field or a field below it is a compare field (always true when all fields count). */
	private boolean hasCompareField(Field field) {
		// This walks the whole subtree when no compare field is found, so it costs one visit per
		// field below.
		if (compareFields == null || compareFields.contains(field))
			return true;
		if (field instanceof ContainerField)
			for (Field child : ((ContainerField)field).getFields())
				if (hasCompareField(child))
					return true;
		return false;
	}
}
