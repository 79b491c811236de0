/*
 * Holds the permission group chosen for either a complete model or a complete symbol while an
 * editor works on it, and writes that group back on save. Each constructor looks up the item's
 * current group by UUID in the supplied group list and falls back to MTPermissionGroup.getDefault.
 * The group can be changed only by an admin or by a user equal to the item's owner. A change fires
 * a "group" property event and then notifies the plain change listeners. The changed flag stays
 * set until saveChanges.
 */
package se.pelrabex.dataobject.editor.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;

public class PermissionsModel implements PropertyModel {

	private MTCompleteModel model;
	private MTCompleteSymbol symbol;
	private PropertyChangeSupport pcs;
	private boolean changed = false;
	private MTUser editingUser;
	private List<MTPermissionGroup> groups;
	private MTPermissionGroup group;
	private final boolean editable;
	private final List<ChangeListener> listeners = new ArrayList<>();

	/**
	 * Only the model is set here and symbol stays null, so saveChanges and getOriginalOwner use
	 * the model.
	 */
	public PermissionsModel(MTCompleteModel model, MTUser editingUser, List<MTPermissionGroup> groups, boolean isEditable) {
		init(editingUser, groups);
		this.editable = isEditable;
		this.model = model;
		// The model's group is read once for each candidate in the list, so with a non-empty list
		// it must not be null.
		this.group = groups.stream().filter(g -> g.getUUID().equals(model.getGroup().getUUID())).findAny().orElseGet(
				MTPermissionGroup::getDefault);
	}

	public PermissionsModel(MTCompleteSymbol symbol, MTUser editingUser, List<MTPermissionGroup> groups, boolean isEditable) {
		init(editingUser, groups);
		this.editable = isEditable;
		this.symbol = symbol;
		// A symbol without a group matches no candidate and gets the default group.
		this.group = groups.stream().filter(g -> symbol.getGroup() != null && g.getUUID().equals(symbol.getGroup().getUUID())).findAny().orElseGet(
				MTPermissionGroup::getDefault);
	}

	@Override
	public void addChangeListener(ChangeListener l) {
		this.listeners.add(l);
	}

	@Override
	public void removeChangeListener(ChangeListener l) {
		this.listeners.remove(l);
	}

	@Override
	public String getLogID() {
		return "Permissions";
	}

	@Override
	public void fireChange() {
		this.listeners.forEach(listener -> listener.stateChanged(new ChangeEvent(this)));
	}

	public boolean isChanged() {
		return changed;
	}

	public boolean isEditable() {
		return editable;
	}

	@Override
	public boolean isLoaded() {
		return true;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		pcs.addPropertyChangeListener(l);
	}

	public void addPropertyChangeListener(String name,
			PropertyChangeListener l) {
		pcs.addPropertyChangeListener(name, l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		pcs.removePropertyChangeListener(l);
	}

	public void removePropertyChangeListener(String name,
			PropertyChangeListener l) {
		pcs.removePropertyChangeListener(name, l);
	}

	public List<? extends MTPermissionGroup> getGroups() {
		return this.groups;
	}

	/**
	 * Throws NullPointerException when no editing user was given.
	 */
	public boolean isGroupEditable() {
		return editingUser.isAdmin() || editingUser.equals(getOriginalOwner());
	}

	public MTPermissionGroup getGroup() {
		return this.group;
	}

	/**
	 * Throws IllegalStateException unless the editing user may change groups. The "group" property
	 * event goes out before the generic change notification.
	 */
	public void setGroup(MTPermissionGroup group) {
		if (!isGroupEditable()) {
			throw new IllegalStateException("group not editable");
		}
		MTPermissionGroup oldValue = this.group;
		this.group = group;
		this.changed = true;
		pcs.firePropertyChange("group", oldValue, group);
		this.fireChange();
	}

	/**
	 * Writes to whichever target the constructor set. When the user may not change groups, nothing
	 * is written.
	 */
	public void saveChanges() {
		if (isGroupEditable()) {
			if (model != null) {
				model.setGroup(getGroup());
			} else if (symbol != null) {
				symbol.setGroup(getGroup());
			}
		}
		// Reset even when nothing was written, so the model reports no pending changes after any
		// save.
		changed = false;
	}

	/**
	 * Must run before anything else, because every property-listener method uses pcs.
	 */
	private void init(MTUser editingUser, List<MTPermissionGroup> groups) {
		this.pcs = new PropertyChangeSupport(this);
		this.editingUser = editingUser;
		this.groups = groups;
	}

	/**
	 * Null when neither target is set, which leaves only the admin check able to grant group
	 * edits.
	 */
	private MTUserHeader getOriginalOwner() {
		return model != null ? model.getOwner() : (symbol != null ? symbol.getOwner() : null);
	}
}
