/*
 * Edits swimlane settings as a copy of an MTSwimlaneModel's map and writes the result back only in
 * saveSettings. The map runs from a swimlane symbol type to the symbol types related to it, each
 * with an edge type and direction. Add and remove operations check their rules, update the map and
 * set the changed flag. They then notify the fine-grained SwimlaneModelListeners first and the
 * plain ChangeListeners after. A type that is already a swimlane cannot become a relation, and a
 * type used as a relation in any swimlane cannot become a swimlane. Editing is allowed only when
 * the caller's flag, the repository configuration, the user's write right and the revision lock
 * all permit it.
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

import se.pelrabex.dataobject.editor.view.SwimlanePanel;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.MTSwimlaneModel;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.type.SymbolType;

public class SwimlanesModel implements PropertyModel {

	private boolean changed;
	private final MTSwimlaneModel model;
	private final MTUser editingUser;
	/**
	 * Swimlane type to (inner type to edge type and direction). LinkedHashMaps keep insertion
	 * order at both levels.
	 */
	private final Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> swimlanes;
	private final EventListenerList listeners;
	private final RepositoryConfiguration repoConfig;
	private final boolean editable;
	private final List<ChangeListener> changeListeners = new ArrayList<>();

	/**
	 * Copies both map levels, so edits here leave the given model untouched until saveSettings.
	 */
	public SwimlanesModel(MTSwimlaneModel model, RepositoryConfiguration repoConfig, MTUser editingUser, boolean isEditable) {
		this.model = model;
		this.repoConfig = repoConfig;
		this.editingUser = editingUser;
		this.swimlanes = new LinkedHashMap<>();
		for (Map.Entry<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> entry : model.getSwimlaneSettings()
				.entrySet()) {
			swimlanes.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
		}
		this.listeners = new EventListenerList();
		this.editable = isEditable;
	}

	@Override
	public void addChangeListener(ChangeListener l) {
		this.changeListeners.add(l);
	}

	@Override
	public void removeChangeListener(ChangeListener l) {
		this.changeListeners.remove(l);
	}

	@Override
	public String getLogID() {
		return "General";
	}

	@Override
	public void fireChange() {
		this.changeListeners.forEach(listener -> listener.stateChanged(new ChangeEvent(this)));
	}

	public void addSwimlaneModelListener(SwimlaneModelListener l) {
		listeners.add(SwimlaneModelListener.class, l);
	}

	public void removeSwimlaneModelListener(SwimlaneModelListener l) {
		listeners.remove(SwimlaneModelListener.class, l);
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * All four must hold: the constructor flag, the repository setting, the user's write right,
	 * and an unlocked revision.
	 */
	public boolean isEditable() {
		return editable && repoConfig.isSwimlaneSettingsEditable() && model.canUserWrite() && !model.isRevisionLocked();
	}

	@Override
	public boolean isLoaded() {
		return true;
	}

	public boolean isSwimlane(SymbolType type) {
		return swimlanes.containsKey(type);
	}

	/**
	 * The wrapper is shallow. The inner maps it exposes are the ones this model edits.
	 */
	public Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> getSwimlanes() {
		return Collections.unmodifiableMap(swimlanes);
	}

	/**
	 * Returns a new HashMap every time, empty for a type that is not a swimlane. Changing it does
	 * not affect the model.
	 */
	public Map<SymbolType, EdgeTypeWithDirection> getSwimlane(SymbolType type) {
		Map<SymbolType, EdgeTypeWithDirection> result = swimlanes.get(type);
		if (result == null) {
			result = new HashMap<>();
		}
		return new HashMap<>(result);
	}

	/**
	 * Hands this model's own map to the stored model and clears the changed flag.
	 */
	public void saveSettings() {
		model.setSwimlaneSettings(swimlanes);
		changed = false;
	}

	/**
	 * Throws IllegalStateException if the type is already a swimlane or is a relation in any
	 * swimlane. Otherwise it starts with no relations.
	 */
	public void addSwimlane(SymbolType swimlaneType) {
		if (hasSwimlane(swimlaneType)) {
			throw new IllegalStateException("Already a swimlane: " + swimlaneType.getName());
		} else if (hasAnySwimlaneRelation(swimlaneType)) {
			throw new IllegalStateException("Already used as a relation in a swimlane: " + swimlaneType.getName());
		}
		swimlanes.put(swimlaneType, new LinkedHashMap<>());
		changed = true;
		for (SwimlaneModelListener l : listeners.getListeners(SwimlaneModelListener.class)) {
			l.swimlaneAdded(swimlaneType);
		}
		this.fireChange();
	}

	public void removeSwimlane(SymbolType swimlaneType) {
		if (hasSwimlane(swimlaneType)) {
			swimlanes.remove(swimlaneType);
			changed = true;
			for (SwimlaneModelListener l : listeners.getListeners(SwimlaneModelListener.class)) {
				l.swimlaneRemoved(swimlaneType);
			}
			this.fireChange();
		}
	}

	/**
	 * The swimlane must exist, the related type must not itself be a swimlane, and it must not
	 * already sit in this swimlane. It may still appear in other swimlanes. For example, with
	 * swimlane A holding C, adding C to swimlane B passes all three checks.
	 */
	public void addSwimlaneRelation(SymbolType swimlaneType, SwimlanePanel.RelationEntry relationEntry) {
		if (!hasSwimlane(swimlaneType)) {
			throw new IllegalStateException("Not a swimlane: " + swimlaneType.getName());
		} else if (hasSwimlane(relationEntry.symbolType())) {
			throw new IllegalStateException("Already used as swimlane: " + relationEntry.symbolType().getName());
		} else if (hasSwimlaneRelation(swimlaneType, relationEntry.symbolType())) {
			throw new IllegalStateException(
					"Already a relation in this swimlane: " + relationEntry.symbolType().getName());
		}
		swimlanes.get(swimlaneType).put(relationEntry.symbolType(),
				new EdgeTypeWithDirection(relationEntry.edgeType(), relationEntry.direction()));
		changed = true;
		for (SwimlaneModelListener l : listeners.getListeners(SwimlaneModelListener.class)) {
			l.swimlaneRelationAdded(swimlaneType, relationEntry);
		}
		this.fireChange();
	}

	/**
	 * Unknown pairs are ignored, but the plain change listeners are notified whether or not
	 * anything was removed.
	 */
	public void removeSwimlaneRelation(SymbolType swimlaneType, SymbolType innerType) {
		if (hasSwimlaneRelation(swimlaneType, innerType)) {
			swimlanes.get(swimlaneType).remove(innerType);
			changed = true;
			for (SwimlaneModelListener l : listeners.getListeners(SwimlaneModelListener.class)) {
				l.swimlaneRelationRemoved(swimlaneType, innerType);
			}
		}
		this.fireChange();
	}

	public boolean hasSwimlane(SymbolType swimlaneType) {
		return swimlanes.containsKey(swimlaneType);
	}

	/**
	 * True if the type is a relation in at least one swimlane. addSwimlane uses this to keep
	 * swimlane types and relation types apart.
	 */
	public boolean hasAnySwimlaneRelation(SymbolType innerType) {
		for (Map<SymbolType, EdgeTypeWithDirection> inner : swimlanes.values()) {
			if (inner.containsKey(innerType)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasSwimlaneRelation(SymbolType swimlaneType, SymbolType innerType) {
		if (hasSwimlane(swimlaneType)) {
			return swimlanes.get(swimlaneType).containsKey(innerType);
		}
		return false;
	}

	/**
	 * Fine-grained callbacks registered through EventListenerList. They run after the map and
	 * changed flag are updated and before the generic ChangeListeners.
	 */
	public interface SwimlaneModelListener extends EventListener {

		void swimlaneAdded(SymbolType swimlaneType);

		void swimlaneRemoved(SymbolType swimlaneType);

		void swimlaneRelationAdded(SymbolType swimlaneType, SwimlanePanel.RelationEntry relationEntry);

		void swimlaneRelationRemoved(SymbolType swimlaneType, SymbolType innerType);
	}
}
