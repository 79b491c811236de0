/*
 * Tracks which permission group applies to either a model or a symbol, depending on which
 * constructor was used, and lets the editor change it. Both constructors first call init to set up
 * the PropertyChangeSupport and lists. They then pick the group in the supplied list whose UUID
 * matches the target's current group, falling back to MTPermissionGroup.getDefault when nothing
 * matches or the target has no group. setGroup fires a "group" property change followed by
 * fireChange, and saveChanges writes the group back to whichever target is set.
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
    /**
     * Only one of model and symbol is ever set, by its constructor; the other stays null, and
     * saveChanges and getOriginalOwner rely on that.
     */
    private MTCompleteModel model;
    private MTCompleteSymbol symbol;

    private PropertyChangeSupport pcs;

    private boolean changed = false;

    private MTUser editingUser;

    private List<MTPermissionGroup> groups;

    private MTPermissionGroup group;

    private final boolean editable;

    private final List<ChangeListener> listeners = new ArrayList<>();

    public PermissionsModel(MTCompleteModel model, MTUser editingUser, List<MTPermissionGroup> groups,
                            boolean isEditable) {
        // init must run first, because pcs is created there and the property-listener methods
        // dereference it.
        init(editingUser, groups);
        this.editable = isEditable;

        this.model = model;

        //if no matching group is set we'll show the default permission group
        this.group = groups.stream()
                .filter(g -> model.getGroup() != null && g.getUUID().equals(model.getGroup().getUUID()))
                .findAny().orElseGet(MTPermissionGroup::getDefault);
    }

    public PermissionsModel(MTCompleteSymbol symbol, MTUser editingUser, List<MTPermissionGroup> groups,
                            boolean isEditable) {
        init(editingUser, groups);
        this.editable = isEditable;

        this.symbol = symbol;

        //if no matching group is set we'll show the default permission group
        this.group = groups.stream()
                .filter(g -> symbol.getGroup() != null && g.getUUID().equals(symbol.getGroup().getUUID()))
                .findAny().orElseGet(MTPermissionGroup::getDefault);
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
        return "Permissions";
    }

    @Override
    public void fireChange() {
        listeners.forEach(listener -> listener.stateChanged(new ChangeEvent(this)));
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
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

    public void addPropertyChangeListener(String name, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(name, l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(name, l);
    }

    public List<? extends MTPermissionGroup> getGroups() {
        return groups;
    }

    public boolean isGroupEditable() {
        // Requires general editability plus either admin rights or the editing user equalling the
        // target's owner. For example, an editable model opened by a non-admin who is not the
        // owner gives false.
        return isEditable() && (editingUser.isAdmin() || editingUser.equals(getOriginalOwner()));
    }

    public MTPermissionGroup getGroup() {
        return group;
    }

    public void setGroup(MTPermissionGroup group) {
        if (!isGroupEditable()) {
            throw new IllegalStateException("group not editable");
        }

        // The old value is captured before the assignment so the property event can report both
        // values.
        MTPermissionGroup oldValue = this.group;
        this.group = group;

        changed = true;
        pcs.firePropertyChange("group", oldValue, group);
        fireChange();
    }

    public void saveChanges() {
        // If group editing is not allowed, nothing is written, yet changed is still cleared below.
        if(isGroupEditable()) {
            if(model != null) {
                model.setGroup(getGroup());
            } else if(symbol != null) {
                symbol.setGroup(getGroup());
            }
        }

        changed = false;
    }

    private void init(MTUser editingUser, List<MTPermissionGroup> groups) {
        pcs = new PropertyChangeSupport(this);
        this.editingUser = editingUser;
        this.groups = groups;
    }

    private MTUserHeader getOriginalOwner() {
        // Uses the owner of whichever target is set, and returns null when neither is set.
        return model != null ? this.model.getOwner() : symbol != null ? this.symbol.getOwner() : null;
    }
}
