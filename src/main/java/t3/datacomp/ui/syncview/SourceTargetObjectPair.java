package t3.datacomp.ui.syncview;

import com.mongodb.DBObject;

import t3.utils.mongodb.MongoConverter;

/**
 * Class to encapsulate a source database record and target database record
 * (for comparison)
 */
public class SourceTargetObjectPair {
	private final DBObject sourceObject;
	private final DBObject targetObject;
	
	public SourceTargetObjectPair(DBObject sourceObject, DBObject targetObject) {
		this.sourceObject = sourceObject;
		this.targetObject = targetObject;
	}

	public DBObject getSourceObject() {
		return sourceObject;
	}

	public DBObject getTargetObject() {
		return targetObject;
	}
	
	public boolean hasSourceAndTargetObjects() {
		return sourceObject != null && targetObject != null;
	}
	
	public boolean hasOnlySourceObject() {
		return sourceObject != null && targetObject == null;
	}
	
	public boolean hasOnlyTargetObject() {
		return sourceObject == null && targetObject != null;
	}
	
	/**
	 * Null when there is no source object; otherwise the record's "_id" value (byte[] as Binary, as
	 * the comparison's rows hold it).
	 */
	public Object getSourceDocumentId() {
		if (sourceObject == null)
			return null;
		else
			return MongoConverter.convertDBValueToFieldValue(sourceObject.get("_id"));
	}
	
	public Object getTargetDocumentId() {
		if (targetObject == null)
			return null;
		else
			return MongoConverter.convertDBValueToFieldValue(targetObject.get("_id"));
	}
}
