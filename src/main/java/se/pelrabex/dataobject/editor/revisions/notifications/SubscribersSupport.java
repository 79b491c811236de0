/*
 * Edit support that carries a model and an optional save callback to SubscribersEditor, which
 * casts the support it receives to this class. It always reports that it supports editing, with
 * reason Class. Equality and hash code depend only on the model, so two supports for the same
 * model are equal even when their callbacks differ.
 */
package se.pelrabex.dataobject.editor.revisions.notifications;

import java.util.function.Consumer;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.ui.editors.EditSupport;

public class SubscribersSupport implements EditSupport {

    private final MTModel model;
    /**
     * Null until setOnSave is called. SubscribersPanel.saveChanges skips the callback when it is
     * null.
     */
    private Consumer onSave;

    public SubscribersSupport(MTModel model) {
        this.model = model;
    }

    public MTModel getModel() {
        return model;
    }

    public Consumer getOnSave() {
        return onSave;
    }

    public void setOnSave(Consumer onSave) {
        this.onSave = onSave;
    }

    @Override
    public boolean isSupporting() {
        return true;
    }

    @Override
    public EditSupport.SupportReason getReason() {
        return EditSupport.SupportReason.Class;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SubscribersSupport other = (SubscribersSupport) obj;
        // Two null models count as equal; otherwise the models' own equals decides.
        if (this.model != other.model && (this.model == null || !this.model.equals(other.model))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // A null model hashes to 23 * 5 = 115. Only the model is hashed, which keeps this
        // consistent with equals.
        hash = 23 * hash + (this.model != null ? this.model.hashCode() : 0);
        return hash;
    }

}
