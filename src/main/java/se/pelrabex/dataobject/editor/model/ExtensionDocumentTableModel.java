/*
 * Read-only two-column Swing table over a working list of extension documents: column 0 holds the
 * document itself and column 1 its creation date as text. Adds, removals and moves edit the
 * working list, fire the matching row events and set a changed flag that is never cleared. The
 * list passed in is kept as an unmodifiable view for getOld. Matching for add and remove uses UUID
 * plus provider rather than equals, removed documents are recorded, and getRemoved returns those
 * with a nonzero ID without duplicates.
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

/**
 * A model for handled MTExtensionDocuments in a table format
 */
public class ExtensionDocumentTableModel extends AbstractTableModel {

    private List<MTExtensionDocument> docs;

    /**
     * An unmodifiable view of the caller's list, not a copy, so it reflects any later changes the
     * caller makes to that list.
     */
    private final List<MTExtensionDocument> old;
        
    /**
     * Never reset, so moving a row away and back still reports a change.
     */
    private boolean changed;
    
    private ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private List<MTExtensionDocument> removed = new ArrayList<MTExtensionDocument>();
    
    public ExtensionDocumentTableModel(List<MTExtensionDocument> extensionDocuments) {
        docs = new ArrayList<MTExtensionDocument>(extensionDocuments);
        old = Collections.unmodifiableList(extensionDocuments);
    }
    
    public void addDocument(MTExtensionDocument doc){
        
        // A document matching an existing row by UUID and provider is ignored, with no event and
        // no change flag.
        if(!contains(doc)){
            docs.add(doc);
            this.fireTableRowsInserted(docs.size()-1, docs.size()-1);
            changed = true;
        }
    }
    
    public void removeDocument(MTExtensionDocument doc){
        
        int removedIndex = -2;
        
        if((removedIndex = remove(doc)) != -1){
            // The removed list is guarded by this object's lock, which getRemoved also takes while
            // it snapshots the list.
            synchronized(this){
                removed.add(doc);
            
            }
            this.fireTableRowsDeleted(removedIndex, removedIndex);
            changed = true;
        }
    }

    public List<MTExtensionDocument> getOld() {
        return old;
    }
    
    /**
     * Wraps like a ring: the last row goes to index 0, and any other row moves down one place.
     * Returns the new index so the caller can select it again.
     */
    public int moveDown(int index){
        MTExtensionDocument doc = docs.remove(index);
        this.fireTableRowsDeleted(index, index);
        if (index < docs.size()) {
            index++;
        } else {
            index = 0;
        }

        docs.add(index, doc);
        this.fireTableRowsInserted(index, index);

        changed = true;
        
        return index;
    }
    
    /**
     * Row 0 goes to the end, at index size - 1 after reinsertion; any other row moves up one
     * place.
     */
    public int moveUp(int index){
        
        MTExtensionDocument doc = docs.remove(index);
        this.fireTableRowsDeleted(index, index);
        if(index > 0){
            index--;
        }
        else
            index = docs.size();
        
        docs.add(index, doc);
        this.fireTableRowsInserted(index, index);
        
        changed = true;
        
        return index;
    }
    
    @Override
    public int getRowCount() {
        return this.docs.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }
    
    @Override
    public String getColumnName(int columnIndex){
        
        switch(columnIndex){
            case 0:
                return langBundle.getString("extension.document.table.title");
            default:
                return langBundle.getString("extension.document.table.validfrom");
        }
    }
    
    @Override 
    public Class<?> getColumnClass(int columnIndex){
        
        switch(columnIndex){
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
        
        switch(columnIndex){
            case 0:
                return doc;
            default:
                
                Date date = doc.getCreated();
                // A missing date shows as "-"; otherwise the default locale's medium date format
                // is used.
                return (date == null ? "-" : DateFormat.getDateInstance().format(date));
        }
    }
    
    /**
     * Edits are ignored, matching isCellEditable, which always returns false.
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    
    }

    public boolean isChanged() {
        return changed;
    }
    
    public MTExtensionDocument get(int i){
        
        return this.docs.get(i);
    }

    /**
     * Linear search that returns the index of the first row matching by UUID and provider, or -1.
     */
    private int get(MTExtensionDocument doc) {
        int i = 0;
        for (MTExtensionDocument other : this.docs) {
            if (this.equals(doc, other)) {
                return i;
            }
            i++;
        }

        return -1;
    }
    
    private boolean contains(MTExtensionDocument doc) {

        if (this.get(doc) != -1) {
            return true;
        }

        return false;
    }
    
    private int remove(MTExtensionDocument doc){
        
        int index = this.get(doc);
        
        if(index != -1){
            docs.remove(index);
            return index;
        }
        
        return -1;
    }
    
    /**
     * Two nulls count as equal for UUID and for provider, so two documents with null UUIDs and the
     * same provider match each other.
     */
    private boolean equals(MTExtensionDocument doc, MTExtensionDocument other){
        
        if(other.getUUID() != null && doc.getUUID() == null)
            return false;
        
        if(other.getUUID() == null && doc.getUUID() != null)
            return false;
        
        if(other.getUUID() != null && doc.getUUID() != null && !other.getUUID().equals(doc.getUUID()))
            return false;

        if(other.getProvider()!= null && doc.getProvider() == null)
            return false;
        
        if(other.getProvider()== null && doc.getProvider() != null)
            return false;
        
        if(other.getProvider()!= null && doc.getProvider() != null && !other.getProvider().equals(doc.getProvider()))
            return false;
        
        return true;
    }

    /**
     * Documents with ID 0 are skipped; the rest are deduplicated by their own equals, unlike the
     * UUID/provider matching used for rows. The result is a HashSet, so removal order is lost.
     */
    Iterable<MTExtensionDocument> getRemoved() {
        
        Set<MTExtensionDocument> removedDocs = new HashSet<MTExtensionDocument>();
        List<MTExtensionDocument> snapshot;
        
        synchronized(this){
            snapshot = new ArrayList<MTExtensionDocument>(removed);
        }
        
        for(MTExtensionDocument doc : snapshot){
            if(doc.getID() == 0){
                continue;
            }
            boolean alreadyRemoved = false;
            for(MTExtensionDocument removedDoc : removedDocs){
                
                if(removedDoc.equals(doc)){
                    alreadyRemoved = true;
                    break;
                }
            }
            if(!alreadyRemoved)
                removedDocs.add(doc);
        }
        
        return removedDocs;
    }
}
