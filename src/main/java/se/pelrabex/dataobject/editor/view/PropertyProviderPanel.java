/*
 * Shows one PropertyProvider as a PropertyPanel tied to a GeneralPropertyModel. The provider's
 * component fills the panel, and its title and active state pass straight through. setModel
 * listens for the model's "loaded" property and hands the model's data object to the provider once
 * loading completes. dispose releases the provider and drops that listener.
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import se.pelrabex.dataobject.editor.extensions.PropertyProvider;
import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;

public class PropertyProviderPanel extends PropertyPanel<GeneralPropertyModel> {

    private GeneralPropertyModel model;
    private PropertyChangeListener loadedListener;
    private PropertyProvider provider;

    public PropertyProviderPanel(PropertyProvider provider) {
        super(provider.getID());
        this.provider = provider;
        setLayout(new BorderLayout());
        // With no constraint, BorderLayout puts the content in the center, so it takes all the
        // panel's space.
        add(provider.getContent());
    }

    @Override
    public void dispose() {
        provider.dispose();
        // model stays null until setModel runs, so disposing earlier only releases the provider.
        if (model != null) {
            model.removePropertyChangeListener("loaded", loadedListener);
        }
    }

    @Override
    public boolean hasOwnLeftBorder() {
        return false;
    }

    @Override
    public String getIconName() {
        return "wrench.png";
    }

    @Override
    public String getTitle() {
        return provider.getTitle();
    }

    @Override
    public void setActive(boolean active) {
        provider.setActive(active);
    }

    @Override
    public void setModel(GeneralPropertyModel model) {
        // Detach from the previous model so it can no longer push its data object into this
        // provider.
        if (this.model != null) {
            this.model.removePropertyChangeListener("loaded", loadedListener);
        }
        this.model = model;
        // The provider gets the data object only when the loaded value becomes true. False or null
        // is ignored. The listener is kept so dispose or the next setModel can detach it.
        this.model.addPropertyChangeListener("loaded",
                loadedListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (Boolean.TRUE.equals(evt.getNewValue())) {
                    provider.setLoadedObject(model.getDataObject());
                }
            }
        });
    }

}
