package t3.utils.syncview;

/**
 * The raw _id values of a source document and its target partner; an id is null on the side where
 * the document is missing.
 */
public class SyncPair {
	private final Object sourceId;
	private final Object targetId;

	public SyncPair(Object sourceId, Object targetId) {
		this.sourceId = sourceId;
		this.targetId = targetId;
	}

	/**
	 * The id on the given side.
	 */
	public Object getId(SyncLocation location) {
		// Any location other than SOURCE, null included, gives the target id.
		return location == SyncLocation.SOURCE ? sourceId : targetId;
	}
}
