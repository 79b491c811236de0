/*
 * Holds an editable copy of a model's swimlane settings, where each swimlane symbol type maps to
 * inner symbol types and the edge type that relates them. The constructor copies the settings so
 * that edits stay here until saveSettings writes the whole map back and clears the changed flag.
 * Every mutation that succeeds sets changed, then calls each SwimlaneModelListener, then calls
 * fireChange for the plain ChangeListeners. When adding, addSwimlane and addSwimlaneRelation
 * reject a type that would be both a swimlane and an inner relation type by throwing
 * IllegalStateException.
 */
package se.pelrabex.dataobject.editor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTSwimlaneModel;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;

public class SwimlanesModel implements PropertyModel {
    private boolean changed;
    private final MTSwimlaneModel model;
    private final MTUser editingUser;
    /**
     * Both levels are LinkedHashMaps, so swimlanes and their relations keep insertion order. The
     * constructor copies them in the store's iteration order.
     */
    private final Map<SymbolType, Map<SymbolType, EdgeType>> swimlanes;
    /**
     * These are the swimlane-specific listeners; changeListeners below is a separate list that
     * only receives the generic stateChanged event.
     */
    private final EventListenerList listeners;

    private final RepositoryConfiguration repoConfig;
    private final boolean editable;

    private final List<ChangeListener> changeListeners = new ArrayList<>();

    public SwimlanesModel(MTSwimlaneModel model, RepositoryConfiguration repoConfig, MTUser editingUser,
                          boolean isEditable) {
        this.model = model;
        this.repoConfig = repoConfig;
        this.editingUser = editingUser;
        this.swimlanes = new LinkedHashMap<>();
        for (Map.Entry<SymbolType, Map<SymbolType, EdgeType>> entry : model.getSwimlaneSettings().entrySet()) {
            // Each inner map is copied, so puts and removes made here do not touch the maps
            // returned by getSwimlaneSettings.
            swimlanes.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
        }

        listeners = new EventListenerList();
        editable = isEditable;
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        changeListeners.add(l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        changeListeners.remove(l);
    }

    @Override
    public String getLogID() {
        return "General";
    }

    @Override
    public void fireChange() {
        changeListeners.forEach(listener -> listener.stateChanged(new ChangeEvent(this)));
    }

    public void addSwimlaneModelListener(SwimlaneModelListener l) {
        listeners.add(SwimlaneModelListener.class, l);
    }

    public void removeSwimlaneModelListener(SwimlaneModelListener l) {
        listeners.remove(SwimlaneModelListener.class, l);
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public boolean isEditable() {
        // All four conditions must hold. For example, if the constructor flag is true but the
        // revision is locked, the result is false.
        return editable &&  repoConfig.isSwimlaneSettingsEditable() &&
                model.canUserWrite() && !model.isRevisionLocked();
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    public boolean isSwimlane(SymbolType type) {
        return swimlanes.containsKey(type);
    }

    public Map<SymbolType, Map<SymbolType, EdgeType>> getSwimlanes() {
        // The wrapper blocks changes only to the outer map. The inner maps it exposes are the same
        // mutable maps this class edits.
        return Collections.unmodifiableMap(swimlanes);
    }

    /**
     * An unknown type yields an empty map rather than null. Either way the caller gets a fresh
     * HashMap copy, which does not keep insertion order.
     */
    public Map<SymbolType, EdgeType> getSwimlane(SymbolType type) {
        Map<SymbolType, EdgeType> result = swimlanes.get(type);
        if (result == null) {
            result = new HashMap<>();
        }

        return new HashMap<>(result);
    }

    public void saveSettings() {
        // The live map is handed over as it is, and changed is cleared no matter what was edited.
        model.setSwimlaneSettings(swimlanes);
        changed = false;
    }

    public void addSwimlane(SymbolType swimlaneType) {
        // Both checks run before anything is stored, so a rejected call leaves the map and the
        // changed flag untouched and fires no events.
        if (hasSwimlane(swimlaneType)) {
            throw new IllegalStateException("Already a swimlane: " + swimlaneType.getName());
        }

        if (hasAnySwimlaneRelation(swimlaneType)) {
            throw new IllegalStateException("Already used as a relation in a swimlane: " + swimlaneType.getName());
        }

        // A new swimlane starts with no relations, so getSwimlane on it returns an empty map.
        swimlanes.put(swimlaneType, new LinkedHashMap<>());
        changed = true;
        for (SwimlaneModelListener l : listeners.getListeners(SwimlaneModelListener.class)) {
            l.swimlaneAdded(swimlaneType);
        }
        fireChange();
    }

    public void removeSwimlane(SymbolType swimlaneType) {
        // Removing a type that is not a swimlane is a silent no-op that fires no events. Removing
        // a swimlane also drops all of its relations along with its inner map.
        if (hasSwimlane(swimlaneType)) {
            swimlanes.remove(swimlaneType);
            changed = true;
            for (SwimlaneModelListener l : listeners.getListeners(SwimlaneModelListener.class)) {
                l.swimlaneRemoved(swimlaneType);
            }
            fireChange();
        }
    }

    public void addSwimlaneRelation(SymbolType swimlaneType, SymbolType innerType, EdgeType relationType) {
        // The order of checks gives the most specific message. An unknown swimlane is reported
        // first, then an inner type that is itself a swimlane, then a duplicate inner type. The
        // same inner type may still be added under a different swimlane.
        if (!hasSwimlane(swimlaneType)) {
            throw new IllegalStateException("Not a swimlane: " + swimlaneType.getName());
        }

        if (hasSwimlane(innerType)) {
            throw new IllegalStateException("Already used as swimlane: " + innerType.getName());
        }

        if (hasSwimlaneRelation(swimlaneType, innerType)) {
            throw new IllegalStateException("Already a relation in this swimlane: " + innerType.getName());
        }

        swimlanes.get(swimlaneType).put(innerType, relationType);
        changed = true;

        for (SwimlaneModelListener l : listeners.getListeners(SwimlaneModelListener.class)) {
            l.swimlaneRelationAdded(swimlaneType, innerType, relationType);
        }

        fireChange();
    }

    public void removeSwimlaneRelation(SymbolType swimlaneType, SymbolType innerType) {
        // The guard also covers unknown swimlanes, because hasSwimlaneRelation returns false for
        // them.
        if (hasSwimlaneRelation(swimlaneType, innerType)) {
            swimlanes.get(swimlaneType).remove(innerType);
            changed = true;
            for (SwimlaneModelListener l : listeners.getListeners(SwimlaneModelListener.class)) {
                l.swimlaneRelationRemoved(swimlaneType, innerType);
            }
        }

        fireChange();
    }

    public boolean hasSwimlane(SymbolType swimlaneType) {
        return swimlanes.containsKey(swimlaneType);
    }

    public boolean hasAnySwimlaneRelation(SymbolType innerType) {
        // Scans every swimlane's inner map, so the cost grows with the total number of relations.
        for (Map<SymbolType, EdgeType> inner : swimlanes.values()) {
            if (inner.containsKey(innerType)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSwimlaneRelation(SymbolType swimlaneType, SymbolType innerType) {
        // The swimlane check comes first because swimlanes.get would return null for an unknown
        // type.
        if (hasSwimlane(swimlaneType)) {
            return swimlanes.get(swimlaneType).containsKey(innerType);
        }
        return false;
    }

    /**
     * Callbacks are made after the map has been updated, so a listener that queries the model sees
     * the new state.
     */
    public interface SwimlaneModelListener extends EventListener {
        void swimlaneAdded(SymbolType swimlaneType);

        void swimlaneRemoved(SymbolType swimlaneType);

        void swimlaneRelationAdded(SymbolType swimlaneType, SymbolType innerType, EdgeType relationType);

        void swimlaneRelationRemoved(SymbolType swimlaneType, SymbolType innerType);
    }
}
