/*
 * Holds one document-level comparison result: its sync type, the configs of the source and target
 * collections, and the id of the document on each side. The display paths are built from these
 * values.
 */
package t3.datacomp.ui.tablemodel;

import t3.datacomp.data.CollectionConfigData;
import t3.utils.document.SyncType;

public class DocumentRow {

    /**
     * The type and both ids can change after construction, but the two collection configs cannot.
     */
    private SyncType type;
    private final CollectionConfigData sourceCollectionConfigData;
    private final CollectionConfigData targetCollectionConfigData;
    private Object sourceDocumentId;
    private Object targetDocumentId;

	public DocumentRow(SyncType type,
            CollectionConfigData sourceCollectionConfigData,
            CollectionConfigData targetCollectionConfigData,
            Object sourceDocumentId,
            Object targetDocumentId) {
        this.type = type;
        this.sourceCollectionConfigData = sourceCollectionConfigData;
        this.targetCollectionConfigData = targetCollectionConfigData;
        this.sourceDocumentId = sourceDocumentId;
        this.targetDocumentId = targetDocumentId;

    }

    public SyncType getType() {
        return type;
    }

    public void setType(SyncType type) {
        this.type = type;
    }

    public CollectionConfigData getSourceCollectionConfigData() {
        return sourceCollectionConfigData;
    }

    public CollectionConfigData getTargetCollectionConfigData() {
        return targetCollectionConfigData;
    }

    public Object getSourceDocumentId() {
        return sourceDocumentId;
    }

    public Object getTargetDocumentId() {
        return targetDocumentId;
    }

    public void setSourceDocumentId(Object sourceDocumentId) {
        this.sourceDocumentId = sourceDocumentId;
    }

    public void setTargetDocumentId(Object targetDocumentId) {
        this.targetDocumentId = targetDocumentId;
    }

    /**
     * Joins the parts as database.collection/id, so database shop, collection orders and id 42
     * give shop.orders/42; a null id is concatenated as the text null.
     */
    public String getFullSourcePath() {
        return this.getSourceCollectionConfigData().getDatabaseName() + "." + this.getSourceCollectionConfigData().getCollectionName() + "/" + sourceDocumentId;
    }

    /**
     * Uses the same format as the source path, built from the target config and the target id.
     */
    public String getFullTargetPath() {
        return this.getTargetCollectionConfigData().getDatabaseName() + "." + this.getTargetCollectionConfigData().getCollectionName() + "/" + targetDocumentId;
    }

}
