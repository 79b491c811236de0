/*
 * Shared contract for editor property models: changed, editable and loaded state, change
 * listeners, and a log ID.
 */
package se.pelrabex.dataobject.editor.model;

import javax.swing.event.ChangeListener;

public interface PropertyModel {
    boolean isChanged();
    boolean isEditable();
    boolean isLoaded();

    void addChangeListener(ChangeListener l);
    void removeChangeListener(ChangeListener l);
    String getLogID();
    void fireChange();
}
