package t3.utils.document;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import t3.utils.DBValueConverter;

/**
 * The ordered documents that one docs view shows (one page).
 */
public class DocsContainer {
	private final String name;
	private final List<Document> documents = new ArrayList<>();

	public DocsContainer(String name) {
		this.name = name;
	}

	public List<Document> getDocuments() {
		return documents;
	}

	public int size() {
		return documents.size();
	}

	public Document getDocument(int index) {
		return documents.get(index);
	}

	public void addDocument(Document document) {
		documents.add(document);
	}

	public void replaceDocument(int index, Document document) {
		documents.set(index, document);
	}

	public void removeDocument(Document document) {
		documents.remove(document);
	}

	/** The position of this very document object; -1 if it is not here. */
	public int getDocumentIndex(Document document) {
		// Compares with ==, so an equal-looking document object, e.g. one read again from the
		// database, is not found.
		for (int i = 0; i < documents.size(); i++)
			if (documents.get(i) == document)
				return i;
		return -1;
	}

	/** The first document whose database id equals rawId; null if none. */
	public Document getDocumentByRawId(Object rawId, DBValueConverter converter) {
		for (Document document : documents)
			if (Objects.equals(document.getRawIdValue(converter), rawId))
				return document;
		return null;
	}
}
