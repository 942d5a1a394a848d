package t3.utils.syncview;

/**
 * The side of a comparison a document or field belongs to.
 */
public enum SyncLocation {
	SOURCE, TARGET;

	public SyncLocation getOppositeLocation() {
		// With exactly two sides, the opposite of the opposite is the original side.
		return this == SOURCE ? TARGET : SOURCE;
	}
}
