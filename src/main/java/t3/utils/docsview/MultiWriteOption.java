package t3.utils.docsview;

/**
 * Which documents a write of a new value goes to.
 */
public enum MultiWriteOption {
	/** Only the document holding the field. */
	CURRENT_DOCUMENT,
	/** Every document that the given query matches. */
	ALL_MATCHING_DOCUMENTS
}
