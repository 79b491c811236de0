/*
 * Declares a pluggable property view that supplies its identifier, title, icon and Swing content,
 * receives the loaded data object and editable or active flags, reports its change and load state,
 * and saves edits.
 */
package se.pelrabex.dataobject.editor.extensions;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTRemoteChangeException;

public interface PropertyProvider {

    public String getID();

    public String getTitle();

    public Icon getIcon();

    public JComponent getContent();

    public void setLoadedObject(Object object);

    public void setEditable(boolean editable);

    public void setActive(boolean active);

    public void dispose();

    public boolean isChanged();

    public boolean isEditable();

    public boolean isLoaded();

    public void saveChanges() throws MTRemoteChangeException;

}
