/*
 * Read-only property model that pairs each model header with a Boolean flag, logged under
 * "Participates in". It always reports unchanged, not editable and loaded, and only passes
 * stateChanged events on to its own listener list when fireChange is called.
 */
package se.pelrabex.dataobject.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTModelHeader;

public class UsedInModel implements PropertyModel {
    private boolean loaded = false;

    private Map<MTModelHeader, Boolean> models;

    private final List<ChangeListener> listeners = new ArrayList<>();

    public UsedInModel(Map<MTModelHeader, Boolean> models) {
        this.models = models;
    }

    public List<Map.Entry<MTModelHeader, Boolean>> getModels() {
        // Copies the entries into a new list so callers can index or sort it. The entries
        // themselves still come from the map passed to the constructor.
        return new ArrayList<>(models.entrySet());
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
        return "Participates in";
    }

    @Override
    public void fireChange() {
        listeners.forEach(listener -> listener.stateChanged(new ChangeEvent(this)));
    }

    @Override
    public boolean isChanged() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }
}
