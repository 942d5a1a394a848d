/*
 * Holds a source and a target document tree and prepares them for side-by-side display.
 * padDocuments gives each field found on only one side a padding partner in the other document,
 * under the partner of that field's parent, and links the two fields to each other. setLocations
 * tags every field of each tree, root included, with its side. Both walks take fields from a deque
 * and append a field's children only after the field itself is handled, so a parent's partner,
 * padded or not, already exists when its children look for it.
 */
package t3.datacomp.ui.syncview;

import java.util.ArrayDeque;
import java.util.Deque;

import t3.utils.document.ContainerField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;
import t3.utils.document.SyncType;
import t3.utils.syncview.SyncLocation;

public class SourceTargetDocumentPair {
	private final Document sourceDocument;
	private final Document targetDocument;
	
	public SourceTargetDocumentPair(Document sourceDocument, Document targetDocument) {
		this.sourceDocument = sourceDocument;
		this.targetDocument = targetDocument;
	}

	public Document getSourceDocument() {
		return sourceDocument;
	}


	public Document getTargetDocument() {
		return targetDocument;
	}
	
	public void padDocuments() {
		doPadDocuments(sourceDocument, SyncType.SOURCE_ONLY_SOURCE_SIDE);
		doPadDocuments(targetDocument, SyncType.TARGET_ONLY_TARGET_SIDE);
	}
	
	private void doPadDocuments(Document document, SyncType syncType) {
		Deque<Field> stack = new ArrayDeque<>();
		stack.addAll(document.getFields());
		
		while (!stack.isEmpty()) {
			Field field = stack.pop();
			if (syncType.equals(field.getSyncType()))  {
				// Source or target only field >> needs a padding partner on the other side
				
				// Find its parent
				// (it could be the case that the parent itself is padded but it still has a corresponding partner)
				Field parent = field.getParent();
				Field correspondingParent = parent.getCorrespondingField();
				// A one-sided field whose parent's partner is not a container gets no padding.
				if (correspondingParent instanceof ContainerField) {
					ContainerField correspondingParentContainer = (ContainerField)correspondingParent;
					Field padding = createPadding(field, correspondingParentContainer, field.getName(), field.getSyncType().getOtherSideType());
					correspondingParentContainer.addPadding(padding);
					field.setCorrespondingField(padding);
					padding.setCorrespondingField(field);
				}
			}
			
			if (field instanceof ContainerField)
				stack.addAll(((ContainerField)field).getFields());
		}
	}

	private Field createPadding(Field forField, Field parent, String name, SyncType syncType) {
		// A container is mirrored by an empty ObjectField, which its own one-sided children later
		// fill; a leaf partner copies the type and value.
		Field result = forField instanceof ContainerField ? new ObjectField(parent, name) : new Field(parent, name, forField.getType(), forField.getValue());
		result.setPadding(true);
		result.setSyncType(syncType);
		return result;
	}
	
	public void setLocations() {
		doSetLocations(sourceDocument, SyncLocation.SOURCE);
		doSetLocations(targetDocument, SyncLocation.TARGET);
	}

	private void doSetLocations(Document document, SyncLocation location) {
		Deque<Field> stack = new ArrayDeque<>();
		// The document itself is pushed, not only its fields, so the root also receives the
		// location.
		stack.push(document);
		
		while (!stack.isEmpty()) {
			Field field = stack.pop();
			field.setSyncLocation(location);
			if (field instanceof ContainerField)
				stack.addAll(((ContainerField)field).getFields());
		}
	}
}
