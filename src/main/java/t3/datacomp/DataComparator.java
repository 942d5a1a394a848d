package t3.datacomp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.ComparisonResultData;

/**
 * Compares the documents of a source and a target collection and tells its listeners how far it
 * got. compare blocks; cancel may be called from any thread and makes compare return early.
 */
public abstract class DataComparator {

	/**
	 * A copy-on-write list lets listeners be added from another thread while the comparing thread
	 * is iterating over it to fire an event.
	 */
	private final List<DataComparatorListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * This is volatile so that a cancel() from another thread is seen at the comparing thread's
	 * next isCancelled() check.
	 */
	private volatile boolean cancelled;

	public void addDataComparatorListener(DataComparatorListener listener) {
		listeners.add(listener);
	}

	/**
	 * Runs the comparison described by config on the two clients and returns its result, which says
	 * whether it was cancelled.
	 */
	public abstract ComparisonResultData compare(ComparisonConfigData config, Object sourceClient, Object targetClient);

	public void cancel() {
		cancelled = true;
	}

	protected boolean isCancelled() {
		return cancelled;
	}

	protected void fireStarted() {
		listeners.forEach(DataComparatorListener::comparisonStarted);
	}

	protected void fireDocsCount(int nSourceDocs, int nTargetDocs) {
		listeners.forEach(l -> l.setComparisonDocsCount(nSourceDocs, nTargetDocs));
	}

	protected void fireDescription(String description) {
		listeners.forEach(l -> l.setComparisonDescription(description));
	}

	protected void fireProgressed(int done, int total) {
		listeners.forEach(l -> l.comparisonProgressed(done, total));
	}

	protected void fireFinished(ComparisonResultData resultData) {
		// Listeners get the flag as it stands now, so a failure that calls cancel() beforehand
		// makes them see cancelled = true.
		listeners.forEach(l -> l.comparisonFinished(resultData, cancelled));
	}
}
