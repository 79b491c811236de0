/*
 * Adapts a PropertyProvider to the PropertyModel interface by delegating changed, editable and
 * loaded state and saving to the provider, while change listeners live in a local list. fireChange
 * notifies each registered listener with a new ChangeEvent whose source is this model.
 */
package se.pelrabex.dataobject.editor.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.dataobject.editor.extensions.PropertyProvider;
import se.pelrabex.extensions.store.MTRemoteChangeException;

public class PropertyProviderModel implements PropertyModel {

    private PropertyProvider provider;

    /**
     * Duplicates are allowed, and remove drops only the first match, so a listener added twice is
     * notified twice until removed twice.
     */
    private final List<ChangeListener> listeners = new ArrayList<>();

    /**
     * The flag goes straight to the provider, so isEditable reports the provider's value. A null
     * provider throws here.
     */
    public PropertyProviderModel(PropertyProvider provider, boolean editable) {
        this.provider = provider;
        this.provider.setEditable(editable);
    }

    @Override
    public boolean isChanged() {
        return provider.isChanged();
    }

    @Override
    public boolean isEditable() {
        return provider.isEditable();
    }

    @Override
    public boolean isLoaded() {
        return provider.isLoaded();
    }

    public void saveChanges() throws MTRemoteChangeException {
        provider.saveChanges();
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    @Override
    public String getLogID() {
        return "PropertyProvider";
    }

    @Override
    public void fireChange() {
        // A listener that adds or removes listeners during notification makes ArrayList.forEach
        // throw ConcurrentModificationException.
        listeners.forEach(listener -> listener.stateChanged(new ChangeEvent(this)));
    }
}
