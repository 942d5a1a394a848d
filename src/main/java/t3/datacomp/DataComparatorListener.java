package t3.datacomp;

import t3.datacomp.data.ComparisonResultData;

/**
 * Told by a DataComparator how a comparison proceeds. Calls come from the comparing thread.
 */
public interface DataComparatorListener {

	void comparisonStarted();

	void setComparisonDocsCount(int nSourceDocs, int nTargetDocs);

	void setComparisonDescription(String description);

	/**
	 * MongoDataComparator restarts the count per step: documents read from both sides out of their
	 * summed counts, then pairs compared out of the number of pairs.
	 */
	void comparisonProgressed(int comparisonNumber, int totalNumberOfComparisons);

	/**
	 * Called once, before compare returns the result.
	 */
	void comparisonFinished(ComparisonResultData resultData, boolean cancelled);
}
