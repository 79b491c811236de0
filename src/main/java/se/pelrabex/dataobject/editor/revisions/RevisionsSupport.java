/*
 * Carries the model header an edit request refers to; RevisionsEditor casts its EditSupport to
 * this type to read the header. It always reports support, with reason Class. Equality and hash
 * follow the header, and two null headers count as equal.
 */
package se.pelrabex.dataobject.editor.revisions;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.editors.EditSupport;

public class RevisionsSupport implements EditSupport {

    private final MTModelHeader model;

    public RevisionsSupport(MTModelHeader model) {
        this.model = model;
    }

    public MTModelHeader getModel() {
        return model;
    }

    @Override
    public boolean isSupporting() {
        return true;
    }

    @Override
    public SupportReason getReason() {
        return SupportReason.Class;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RevisionsSupport other = (RevisionsSupport) obj;
        // Unequal only when the references differ and the headers are not equal; a null header
        // against a non-null one is unequal.
        if (this.model != other.model && (this.model == null || !this.model.equals(other.model))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 23 * hash + (this.model != null ? this.model.hashCode() : 0);
        return hash;
    }

}
