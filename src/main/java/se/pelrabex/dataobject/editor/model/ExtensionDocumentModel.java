/*
 * Creates on first request and then caches one ExtensionDocumentTableModel per provider name,
 * seeded from the model's documents for that provider or, failing that, the symbol's. persist goes
 * through each cached table that reports a change, removes every document it started with, and
 * saves a fresh copy of each current row, made through the factory and connected to the model or,
 * when there is no model, to the symbol. Providers never requested through getTableModel are
 * neither saved nor counted by isChanged.
 */
package se.pelrabex.dataobject.editor.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.dataobject.editor.view.ExtensionDocumentFactory;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTExtensionDocument;

/**
 * Takes care of the extension document tables and holding them as the edited model
 */
public class ExtensionDocumentModel {

    private MTCompleteSymbol symbol;
    private MTCompleteModel model;
    
    private Map<String, ExtensionDocumentTableModel> models;

    private ExtensionDocumentFactory factory;

    /**
     * Constructs a model given
     * @param model the model in whole/part which this editor acts on
     */
    public ExtensionDocumentModel(MTCompleteModel model, MTCompleteSymbol symbol, ExtensionDocumentFactory factory){
        this.symbol = symbol;
        this.model = model;
        this.models = new HashMap<String, ExtensionDocumentTableModel>();
        this.factory = factory;
    }

    /**
     * Gets the table model for the requested provider
     * 
     * @param provider   the provider whose models is requested
     * @return  the models, never null
     */
    public ExtensionDocumentTableModel getTableModel(String provider){
        // Caching makes repeated calls return the same table, so edits made through it are kept
        // until persist.
        ExtensionDocumentTableModel tableModel = models.get(provider);
        
        if(tableModel == null){
            List<MTExtensionDocument> currentDocs = new ArrayList<MTExtensionDocument>();
            // The model is checked before the symbol; a provider unknown to both gets an empty
            // table.
            if (model != null && model.getExtensionDocumentProviders().contains(provider)) {
                currentDocs = model.getExtensionDocuments(provider);
            } else if (symbol != null && symbol.getExtensionDocumentProviders().contains(provider)){
                currentDocs = symbol.getExtensionDocuments(provider);
            }
            tableModel = new ExtensionDocumentTableModel(currentDocs);
            models.put(provider, tableModel);
        }
        
        return tableModel;
    }
    
    public void persist(){
        
         for(ExtensionDocumentTableModel tblModel : models.values()){
            Set<MTExtensionDocument> remove = new HashSet<MTExtensionDocument>();
            
            if(tblModel.isChanged()){
                
                // Every starting document is removed before the rows are recreated, so rows that
                // were kept are replaced by new saved copies rather than updated.
                for(MTExtensionDocument previous : tblModel.getOld()){
                    previous.remove();                    
                }
                
                for (int i = 0 ; i < tblModel.getRowCount() ; i++){
                    
                    MTExtensionDocument doc = tblModel.get(i);
                    
                    // The copy carries over every field, including the UUID, so the saved document
                    // keeps the row's identity.
                    MTExtensionDocument newDoc = factory.create(
                        doc.getUUID(), 
                        doc.getHref(), 
                        doc.getName(), 
                        doc.getProvider(), 
                        doc.getCreated(), 
                        doc.isLeaf(), 
                        doc.getIcon()
                    );

                    // Documents connect to the model when there is one, otherwise to the symbol.
                    if (model != null) {
                        newDoc.connectTo(model);
                    } else {
                        newDoc.connectTo(symbol);
                    }
                    newDoc.save();                    
                }
            }
         }
    }
    
    /**
     * Only tables that have been requested are checked, so a provider that was never opened cannot
     * report a change.
     */
    public boolean isChanged(){
        for(ExtensionDocumentTableModel tblModel : this.models.values()){
            if(tblModel.isChanged())
                return true;
        }
        
        return false;
    }

}
