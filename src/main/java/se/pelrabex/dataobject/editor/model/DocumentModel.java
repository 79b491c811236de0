/*
 * Single-column Swing table model over the documents connected to either a symbol or a model,
 * keeping the starting list next to an editable working list. Moves, connects and removals change
 * only the working list and fire matching row events. persist writes the result back by
 * disconnecting every original document and connecting every current one, on the symbol if one was
 * given and otherwise on the model. isChanged and persist are package-private.
 */
package se.pelrabex.dataobject.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;

public class DocumentModel extends AbstractTableModel {

    private MTCompleteSymbol symbol;
    private MTCompleteModel model;
    private List<Document> originalDocs;
    private List<Document> currentDocs;
    
    private ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    
    public DocumentModel(MTCompleteSymbol symbol, List<Document> documents){
        this.symbol = symbol;
        ctor(documents);
    }
    
    public DocumentModel(MTCompleteModel model, List<Document> documents ) {
        this.model = model;
        ctor(documents);
    }

    /**
     * Two separate copies, so working edits affect neither the original list nor the caller's
     * list.
     */
    private void ctor(List<Document> documents) {
        currentDocs = new ArrayList<Document>(documents);
        originalDocs = new ArrayList<Document>(documents);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return Document.class;
    }

    @Override
    public String getColumnName(int column) {
        // Every column gets the same localized header.
        return langBundle.getString("document.model.title");
    }

    public Document getDocumentAt(int rowIndex) {
        return currentDocs.get(rowIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return getDocumentAt(rowIndex);
    }

    @Override
    public int getRowCount() {
        return currentDocs.size();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }
    
    /**
     * Moves the row down one place and returns its new index; the last row wraps to the top.
     * Example with three rows: index 2 is removed, leaving size 2, so 2 < 2 fails and the row goes
     * to index 0.
     */
    public int moveDown(int index){
        Document doc = currentDocs.remove(index);
        // The move is reported as a deletion followed by an insertion, matching the two list
        // operations.
        this.fireTableRowsDeleted(index, index);
        if(index < currentDocs.size()){
            index++;
        }
        else
            index = 0;
        
        currentDocs.add(index, doc);
        this.fireTableRowsInserted(index, index);
        
        return index;
    }
    
    /**
     * The first row wraps to the end: with three rows, index 0 is removed, leaving size 2, so the
     * row is appended at index 2.
     */
    public int moveUp(int index){
        
        Document doc = currentDocs.remove(index);
        this.fireTableRowsDeleted(index, index);
        if(index > 0){
            index--;
        }
        else
            index = currentDocs.size();
        
        currentDocs.add(index, doc);
        this.fireTableRowsInserted(index, index);
        
        return index;
    }

    public boolean contains(Document doc) {

        return currentDocs.contains(doc);
    }

    public void removeConnection(Document doc) {

        int index = currentDocs.indexOf(doc);

        if (index != -1) {
            currentDocs.remove(index);
            this.fireTableRowsDeleted(index, index);
        }
    }

    public void connectDocument(Document doc) {

        currentDocs.add(doc);
        fireTableRowsInserted(currentDocs.size()-1, currentDocs.size()-1);
    }
    
    boolean isChanged(){
        
        // List equality takes order into account, so a reorder alone counts as a change.
        return (originalDocs != null && !originalDocs.equals(currentDocs));
    }
    
    void persist(){
        
        if(isChanged()){
            
            // Only one constructor sets the symbol and only the other sets the model, so the
            // symbol branch runs exactly when the symbol constructor was used.
            if(symbol != null){
                // Remove 
                for(Document doc : originalDocs){
                    symbol.disconnectDocument(doc);
                }
                // Add
                for(Document doc : currentDocs){
                    symbol.connectDocument(doc);
                }
            }
            else{
                // Remove 
                for(Document doc : originalDocs){
                    model.disconnectDocument(doc);
                }
                // Add
                for(Document doc : currentDocs){
                    model.connectDocument(doc);
                }
            }
        }
    }
    
    private String getTitle(int index){
        return currentDocs.get(index).getTitle();
    }
   
}
