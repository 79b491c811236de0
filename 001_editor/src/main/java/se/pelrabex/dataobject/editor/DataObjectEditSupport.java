/*
 * Carries what one properties-edit request targets: a symbol, a model, an optionally selected
 * vertex, an initial context and an optional owning frame. The five-argument constructor marks the
 * request as supported, while the no-argument one leaves every reference null and reports no
 * support. Equality and hashing cover symbol, model, context and the support flag, so the editor
 * can tell whether a new request matches the dialog already on top of its stack.
 */
package se.pelrabex.dataobject.editor;

import java.util.Optional;

import javax.swing.JFrame;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.ui.editors.EditSupport;

public class DataObjectEditSupport implements EditSupport {

    private MTSymbolHeader symbol;
    private MTModelHeader model;
    private MTCompleteVertex vertex;
    private String context;
    private boolean supports;
    private JFrame container;

    public DataObjectEditSupport(MTSymbolHeader symbol,
            MTModelHeader model, MTCompleteVertex vertex, String context, JFrame container) {
        this.symbol = symbol;
        this.context = context;
        this.model = model;
        this.vertex = vertex;
        this.supports = true;
        this.container = container;
    }

    public DataObjectEditSupport() {
        supports = false;
    }

    public String getContext() {
        return context;
    }

    public MTSymbolHeader getSymbol() {
        return symbol;
    }

    /**
     * A selected vertex takes precedence and its own model is checked; otherwise the model passed
     * in is used. Draft means workflow state NEW, and with no model at all the result is false.
     */
    public boolean isDraft() {
        MTModelHeader editedModel = vertex != null
                ? vertex.getModel() : model;
        return editedModel != null
                && editedModel.getWorkflowState() == WorkflowState.NEW;
    }

    public Optional<MTCompleteVertex> getSelectedVertex() {
        return Optional.ofNullable(vertex);
    }

    public MTModelHeader getModel() {
        return model;
    }

    public Optional<JFrame> getContainer() {
        return Optional.ofNullable(container);
    }

    @Override
    public boolean isSupporting() {
        return supports;
    }

    /**
     * The no-argument instance gets null here, so callers must check isSupporting first or handle
     * null.
     */
    public SupportReason getReason() {
        if (supports) {
            return SupportReason.Class;
        }
        return null; 
    }

    /**
     * vertex and container are not compared, so two requests that differ only in selected vertex
     * or owning frame are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DataObjectEditSupport other = (DataObjectEditSupport) obj;
        if (this.symbol != other.symbol
                && (this.symbol == null || !this.symbol.equals(other.symbol))) {
            return false;
        }
        if (this.model != other.model
                && (this.model == null || !this.model.equals(other.model))) {
            return false;
        }
        if ((this.context == null)
                ? (other.context != null)
                : !this.context.equals(other.context)) {
            return false;
        }
        if (this.supports != other.supports) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same four fields as equals, so equal objects always hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 23 * hash + (this.symbol != null ? this.symbol.hashCode() : 0);
        hash = 23 * hash + (this.model != null ? this.model.hashCode() : 0);
        hash = 23 * hash + (this.context != null ? this.context.hashCode() : 0);
        hash = 23 * hash + (this.supports ? 1 : 0);
        return hash;
    }
}
