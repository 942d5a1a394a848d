/*
 * Turns a comparison result into three lists of document rows: differing, source-only and
 * target-only. The lists stay empty until refreshDocumentRowData fills them from the result.
 * getAllDocumentsOrderedById then merges all three into one sorted list.
 */
package t3.datacomp.ui.treemodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.math3.util.Pair;

import t3.datacomp.data.ComparisonResultData;
import t3.datacomp.ui.tablemodel.DocumentRow;
import t3.utils.document.SyncType;

public class ResultsItem {

	private final ComparisonResultData data;
	/**
	 * The getters return these live lists, so a caller's edits show here and are lost on the next
	 * refresh.
	 */
	private final List<DocumentRow> differingDocuments = new ArrayList<>();
	private final List<DocumentRow> sourceOnlyDocuments = new ArrayList<>();
	private final List<DocumentRow> targetOnlyDocuments = new ArrayList<>();
	
	public ResultsItem(ComparisonResultData resultData) {
		this.data = resultData;		
	}
	
	public List<DocumentRow> getDifferingDocuments() {
		return differingDocuments;
	}

	public List<DocumentRow> getSourceOnlyDocuments() {
		return sourceOnlyDocuments;
	}

	public List<DocumentRow> getTargetOnlyDocuments() {
		return targetOnlyDocuments;
	}

	public ComparisonResultData getData() {
		return data;
	}

	public List<DocumentRow> getAllDocumentsOrderedById() {
		List<DocumentRow> result = new ArrayList<>(differingDocuments.size() + sourceOnlyDocuments.size() + targetOnlyDocuments.size());
		result.addAll(differingDocuments);
		result.addAll(sourceOnlyDocuments);
		result.addAll(targetOnlyDocuments);
		
		// Each key is the source id text followed by the target id text, with null read as empty.
		// A differing row with ids 5 and 5 gets key 55 and sorts before a source-only row with id
		// 7, because keys compare as text.
		Collections.sort(result, new Comparator<DocumentRow>() {
			@Override
			public int compare(DocumentRow lhs, DocumentRow rhs) {
				String l = (lhs.getSourceDocumentId() == null ? "" : lhs.getSourceDocumentId().toString()) + (lhs.getTargetDocumentId() == null ? "" : lhs.getTargetDocumentId().toString());
				String r = (rhs.getSourceDocumentId() == null ? "" : rhs.getSourceDocumentId().toString()) + (rhs.getTargetDocumentId() == null ? "" : rhs.getTargetDocumentId().toString());
				return l.compareTo(r);
			}
			
		});
		return result;		
	}
	
	public void refreshDocumentRowData() {
		differingDocuments.clear();
		sourceOnlyDocuments.clear();
		targetOnlyDocuments.clear();
		
		// Each pair's first value becomes the source id and its second value the target id; the
		// one-sided lists below leave the missing side null.
		for (Pair<Object, Object> ids : data.getDifferingDocuments()) {
			differingDocuments.add(new DocumentRow(SyncType.DIFFERING, data.getComparisonConfig().getSourceConfig(), data.getComparisonConfig().getTargetConfig(), ids.getFirst(), ids.getSecond()));			
		}
		for (Object id : data.getSourceOnlyDocuments()) {
			sourceOnlyDocuments.add(new DocumentRow(SyncType.SOURCE_ONLY, data.getComparisonConfig().getSourceConfig(), data.getComparisonConfig().getTargetConfig(), id, null));			
		}

		for (Object id : data.getTargetOnlyDocuments()) {
			targetOnlyDocuments.add(new DocumentRow(SyncType.TARGET_ONLY, data.getComparisonConfig().getSourceConfig(), data.getComparisonConfig().getTargetConfig(), null, id));			
		}
	}	
	
}
