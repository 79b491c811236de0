/*
 * Editor that, on startEdit, opens the subscriber popup for the model carried by a
 * SubscribersSupport, at the given coordinates. It keeps no edit state of its own, so isEditing is
 * always false, stopEdit always succeeds, and cancelling or stopping all does nothing.
 */
package se.pelrabex.dataobject.editor.revisions.notifications;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;

public class SubscribersEditor implements Editor {

    private final MTStore store;

    public SubscribersEditor(MTStore store) {
        this.store = store;
    }

    @Override
    public void startEdit(EditSupport support, int x, int y) {
        // The support passed in must be a SubscribersSupport, or this cast throws
        // ClassCastException.
        MTModel model = ((SubscribersSupport)support).getModel();
        Consumer onSave = ((SubscribersSupport)support).getOnSave();
        // A synthetic event with no command string, used only to run the popup action directly.
        ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
        new SubscribersPopupAction(store, model, new Point(x, y), onSave).actionPerformed(evt);
        
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public void cancelEdit() {
    }

    @Override
    public boolean stopEdit() {
        return true;
    }

    @Override
    public void stopAll() {
    }

}
