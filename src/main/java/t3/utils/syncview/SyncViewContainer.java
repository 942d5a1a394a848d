package t3.utils.syncview;

import java.util.List;

import t3.datacomp.data.CollectionConfigData;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewControllerCallback;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.json.JsonParseException;

/**
 * A container showing source and target documents side by side: the actions of both docs views,
 * the controller's callback and the sync commands.
 */
public interface SyncViewContainer extends DocsView.ActionHandler, DocsViewControllerCallback {
	/** The collection of the field's own side. */
	CollectionConfigData getCollectionConfigData(Field field);

	/** The connection of the field's own side. */
	Connection getConnection(Field field);

	/** The source collection of the row holding the field's document; isSourceField tells the side whose id the field carries. */
	CollectionConfigData getSourceCollectionConfigData(Field field, boolean isSourceField);

	/** The target collection of the row holding the field's document; isSourceField as above. */
	CollectionConfigData getTargetCollectionConfigData(Field field, boolean isSourceField);

	void updateFieldName(Field field, String newName);

	void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type, Object value, MultiWriteOption multiWriteOption);

	void editDocumentJson();

	void documentRefreshed(Document doc, Document refreshedDoc);

	void docsContainerChanged(Document focus);

	DocsContainer getContainer();

	void getDocuments(int pageStartIndex, int pageSize);

	void addDocument();

	void removeMultipleItems();

	void showErrorMessage(String title, String errMsg);

	void showInfoMessage(String title, String infoMsg);

	void copyDocumentsToClipboard();

	void pasteDocuments();

	/**
	 * Besides returning false, a parse failure can come as a JsonParseException, which callers
	 * must handle.
	 */
	boolean validateJson(String json) throws JsonParseException;

	/**
	 * Each sync action comes in two forms: From takes the side copied from, To the destination
	 * side, as the parameter names tell.
	 */
	void syncDocumentFrom(SyncLocation location);

	void syncDocumentTo(SyncLocation destination);

	void syncFieldFrom(SyncLocation location);

	void syncFieldTo(SyncLocation destination);

	void syncAdditionalElementsFrom(SyncLocation location);

	void syncAdditionalElementsTo(SyncLocation destination);

	/** Reads the document with this raw _id on the given side, and its partner, again and shows their difference. */
	void refreshDifferenceForDocument(Object rawDocumentId, SyncLocation syncLocation);

	/** Points the row of the document docId on syncLocation's side at a new partner id after a copy. */
	void replacePartnerDocument(Object docId, SyncLocation syncLocation, Object newRawPartnerId);

	/** Drops the row of the document docId on syncLocation's side. */
	void removeRow(Object docId, SyncLocation syncLocation);
}
