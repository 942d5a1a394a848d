/*
 * Collects the outcome of one comparison as MongoDataComparator runs. Counters go up by one per
 * document. The lists are handed out live, and callers append to them directly. finishedAt and
 * cancelled are set once, at the end.
 */
package t3.datacomp.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.joda.time.DateTime;

/**
 * The result of one comparison: counts, times and the raw _id values of the documents found
 * differing, on one side only or in multiple-match sets.
 */
public class ComparisonResultData {

	private final ComparisonConfigData comparisonConfig;
	/**
	 * Taken when the result is built, which MongoDataComparator does at the start of compare.
	 */
	private final DateTime startedAt = new DateTime();
	/**
	 * Stays null until compare ends, and is set after a failure as well.
	 */
	private DateTime finishedAt;
	/**
	 * Also true after a failed comparison, because compare cancels itself when it catches an
	 * exception.
	 */
	private boolean cancelled;
	/**
	 * Includes the documents that lack a match field.
	 */
	private int numSourceDocsAnalyzed;
	private int numTargetDocsAnalyzed;
	private int numIdenticalDocs;
	private int sourceDocsWithMissingMatchFields;
	private int targetDocsMissingMatchFields;
	/** (source _id, target _id) of each matched pair that differs */
	private final List<Pair<Object, Object>> differingDocuments = new ArrayList<>();
	/**
	 * Raw _id values, with byte[] converted to Binary, one entry per group that has no target
	 * document.
	 */
	private final List<Object> sourceOnlyDocuments = new ArrayList<>();
	private final List<Object> targetOnlyDocuments = new ArrayList<>();
	/**
	 * Groups where at least one side has more than one document, with neither side empty.
	 */
	private final List<MultiMatchSet> multiMatches = new ArrayList<>();

	public ComparisonResultData(ComparisonConfigData comparisonConfig) {
		this.comparisonConfig = comparisonConfig;
	}

	public ComparisonConfigData getComparisonConfig() {
		return comparisonConfig;
	}

	public DateTime getStartedAt() {
		return startedAt;
	}

	public DateTime getFinishedAt() {
		return finishedAt;
	}

	public void setFinishedAt(DateTime finishedAt) {
		this.finishedAt = finishedAt;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public int getNumSourceDocsAnalyzed() {
		return numSourceDocsAnalyzed;
	}

	public void incNumSourceDocsAnalyzed() {
		numSourceDocsAnalyzed++;
	}

	public int getNumTargetDocsAnalyzed() {
		return numTargetDocsAnalyzed;
	}

	public void incNumTargetDocsAnalyzed() {
		numTargetDocsAnalyzed++;
	}

	public int getNumIdenticalDocs() {
		return numIdenticalDocs;
	}

	public void incNumIdenticalDocs() {
		numIdenticalDocs++;
	}

	public int getSourceDocsWithMissingMatchFields() {
		return sourceDocsWithMissingMatchFields;
	}

	public void incSourceDocsWithMissingMatchFields() {
		sourceDocsWithMissingMatchFields++;
	}

	public int getTargetDocsMissingMatchFields() {
		return targetDocsMissingMatchFields;
	}

	public void incTargetDocsMissingMatchFields() {
		targetDocsMissingMatchFields++;
	}

	public List<Pair<Object, Object>> getDifferingDocuments() {
		return differingDocuments;
	}

	public List<Object> getSourceOnlyDocuments() {
		return sourceOnlyDocuments;
	}

	public List<Object> getTargetOnlyDocuments() {
		return targetOnlyDocuments;
	}

	public List<MultiMatchSet> getMultiMatches() {
		return multiMatches;
	}
}
