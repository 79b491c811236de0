/*
 * Keeps an editable, ordered list of extension documents for a two-column Swing table (the
 * document itself and its formatted creation date), next to a read-only view of the list it
 * started from. Documents can be added, removed and moved up or down. Each change fires the
 * matching row insert or delete event and sets a changed flag. Two documents count as the same
 * when both their UUIDs and their providers match, with null matching only null. Every removed
 * document is also recorded, and getRemoved later reports those with a non-zero ID, so the rows
 * taken out can be dealt with after editing.
 */
package se.pelrabex.dataobject.editor.model;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTExtensionDocument;

public class ExtensionDocumentTableModel extends AbstractTableModel {

	/**
	 * Working copy whose order is the row order. Everything that edits the table goes through this
	 * list, never through the constructor's list.
	 */
	private List<MTExtensionDocument> docs;
	/**
	 * Read-only view of the list passed to the constructor, kept so callers can compare the
	 * original entries with the edited rows.
	 */
	private final List<MTExtensionDocument> old;
	/**
	 * Set by every add, remove or move and never reset in this class.
	 */
	private boolean changed;
	private ResourceBundle langBundle = ResourceBundle.getBundle("i18n");

	/**
	 * Every document taken out by removeDocument, in removal order. Guarded by this object's lock,
	 * which getRemoved also takes while copying it.
	 */
	private List<MTExtensionDocument> removed = new ArrayList<>();

	public ExtensionDocumentTableModel(List<MTExtensionDocument> extensionDocuments) {
		this.docs = new ArrayList<>(extensionDocuments);
		this.old = Collections.unmodifiableList(extensionDocuments);
	}

	/**
	 * Duplicates by the UUID/provider rule are ignored without any event. A new document always
	 * becomes the last row.
	 */
	public void addDocument(MTExtensionDocument doc) {
		if (!contains(doc)) {
			docs.add(doc);
			fireTableRowsInserted(docs.size() - 1, docs.size() - 1);
			changed = true;
		}
	}

	public void removeDocument(MTExtensionDocument doc) {
		int removedIndex = -2;
		// remove reports the index the document held before it was taken out, so the delete event
		// names the row that vanished.
		if ((removedIndex = remove(doc)) != -1) {
			synchronized(this) {
				this.removed.add(doc);
			}
			fireTableRowsDeleted(removedIndex, removedIndex);
			changed = true;
		}
	}

	public List<MTExtensionDocument> getOld() {
		return old;
	}

	/**
	 * Moves a row one step down and returns its new index. The last row wraps to the top: with
	 * three rows and index 2, removal leaves size 2, 2 < 2 fails, and the document is reinserted
	 * at 0.
	 */
	public int moveDown(int index) {
		MTExtensionDocument doc = docs.remove(index);
		fireTableRowsDeleted(index, index);
		if (index < docs.size()) {
			index++;
		} else {
			index = 0;
		}
		docs.add(index, doc);
		fireTableRowsInserted(index, index);
		changed = true;
		return index;
	}

	/**
	 * Moves a row one step up and returns its new index. The first row wraps to the bottom: with
	 * three rows and index 0, removal leaves size 2 and the document is reinserted at 2.
	 */
	public int moveUp(int index) {
		MTExtensionDocument doc = docs.remove(index);
		fireTableRowsDeleted(index, index);
		if (index > 0) {
			index--;
		} else {
			index = docs.size();
		}
		docs.add(index, doc);
		fireTableRowsInserted(index, index);
		changed = true;
		return index;
	}

	@Override
	public int getRowCount() {
		return docs.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int columnIndex) {
		// Any index other than 0 gets the second header.
		switch (columnIndex) {
		case 0:
			return langBundle.getString("extension.document.table.title");
		default:
			return langBundle.getString("extension.document.table.validfrom");
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return MTExtensionDocument.class;
		default:
			return String.class;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		MTExtensionDocument doc = docs.get(rowIndex);
		switch (columnIndex) {
		case 0:
			return doc;
		default:
			// The date is formatted in the default locale's date style. A missing date shows as
			// "-".
			Date date = doc.getCreated();
			return date == null ? "-" : DateFormat.getDateInstance().format(date);
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		return;
	}

	public boolean isChanged() {
		return changed;
	}

	public MTExtensionDocument get(int i) {
		return docs.get(i);
	}

	/**
	 * Linear search using the UUID/provider rule below. Returns the first matching index, or -1.
	 */
	private int get(MTExtensionDocument doc) {
		int i = 0;
		for (MTExtensionDocument other : docs) {
			if (equals(doc, other)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	private boolean contains(MTExtensionDocument doc) {
		if (get(doc) != -1) {
			return true;
		}
		return false;
	}

	private int remove(MTExtensionDocument doc) {
		int index = get(doc);
		if (index != -1) {
			docs.remove(index);
			return index;
		}
		return -1;
	}

	/**
	 * Both the UUID pair and the provider pair must be equal. Null matches only null, so two
	 * documents with both fields null are treated as the same.
	 */
	private boolean equals(MTExtensionDocument doc, MTExtensionDocument other) {
		if (other.getUUID() != null && doc.getUUID() == null) {
			return false;
		}
		if (other.getUUID() == null && doc.getUUID() != null) {
			return false;
		}
		if (other.getUUID() != null && doc.getUUID() != null && !other.getUUID().equals(doc.getUUID())) {
			return false;
		}
		if (other.getProvider() != null && doc.getProvider() == null) {
			return false;
		}
		if (other.getProvider() == null && doc.getProvider() != null) {
			return false;
		}
		if (other.getProvider() != null && doc.getProvider() != null && !other.getProvider().equals(doc.getProvider())) {
			return false;
		}
		return true;
	}

	/**
	 * Copies the list under the lock and then works on the copy. A document removed twice is
	 * listed once.
	 */
	Iterable<MTExtensionDocument> getRemoved() {
		Set<MTExtensionDocument> removedDocs = new HashSet<>();
		List<MTExtensionDocument> snapshot;
		synchronized(this) {
			snapshot = new ArrayList<>(removed);
		}
	    for (MTExtensionDocument doc : snapshot) {
			// Documents whose ID is 0 are left out of the result.
			if (doc.getID() != 0) {
				boolean alreadyRemoved = false;
				for (MTExtensionDocument removedDoc : removedDocs) {
					if (removedDoc.equals(doc)) {
						alreadyRemoved = true;
						break;
					}
				}
				if (!alreadyRemoved) {
					removedDocs.add(doc);
				}
			}
		}

		return removedDocs;
	}

}
