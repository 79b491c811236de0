/*
 * Carries what DataObjectEditor needs to open a properties dialog: a symbol, an optional model,
 * two selection flags and a context string, plus a flag telling whether editing is supported at
 * all. The full constructor marks the instance as supporting. The no-argument one yields an
 * instance that reports neither support nor a reason. Equality and hashing use the symbol, model,
 * context and support flag only, so two requests that differ only in their selection flags count
 * as the same request.
 */
package se.pelrabex.dataobject.editor;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.editors.EditSupport;

public class DataObjectEditSupport implements EditSupport {
    private MTSymbolHeader _symbol;
    private MTModelHeader _model;
    private boolean _vertexInDraftSelected;
    private boolean _vertexInNewModelSelected;
    private String _context;
    /**
     * Set true only by the full constructor; both isSupporting and getReason read it.
     */
    private boolean _supports;
    
    public DataObjectEditSupport(MTSymbolHeader symbol, 
            MTModelHeader model, boolean vertexInDraftSelected, 
            boolean vertexInNewModelSelected, 
            String context) {
        super();
        _symbol = symbol;
        _context = context;
        _model = model;
        _vertexInDraftSelected = vertexInDraftSelected;
        _vertexInNewModelSelected = vertexInNewModelSelected;
        _supports = true;
    }
    
    /**
     * Leaves every reference null and both selection flags false, so the instance stands for a
     * request that cannot be edited.
     */
    public DataObjectEditSupport() {
        super();
        _supports = false;
    }

    public String getContext() {
        return _context;
    }

    public MTSymbolHeader getSymbol() {
        return _symbol;
    }

    public boolean isVertexInDraftSelected() {
        return _vertexInDraftSelected;
    }

    public boolean isVertexInNewModelSelected() {
        return _vertexInNewModelSelected;
    }

    public MTModelHeader getModel() {
        return _model;
    }

    @Override
    public boolean isSupporting() {
        return _supports;
    }

    public SupportReason getReason() {
        // Null rather than a reason whenever editing is not supported.
        return _supports ? SupportReason.Class : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DataObjectEditSupport other = (DataObjectEditSupport) obj;
        // Two nulls or the same reference pass at once; otherwise the symbols are compared with
        // equals.
        if (this._symbol != other._symbol && (this._symbol == null || !this._symbol.equals(other._symbol))) {
            return false;
        }
        if (this._model != other._model && (this._model == null || !this._model.equals(other._model))) {
            return false;
        }
        if ((this._context == null) ? (other._context != null) : !this._context.equals(other._context)) {
            return false;
        }
        if (this._supports != other._supports) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares, keeping the two consistent; with every
        // field null and no support the result is 5 times 23 to the fourth, 1399205.
        int hash = 5;
        hash = 23 * hash + (this._symbol != null ? this._symbol.hashCode() : 0);
        hash = 23 * hash + (this._model != null ? this._model.hashCode() : 0);
        hash = 23 * hash + (this._context != null ? this._context.hashCode() : 0);
        hash = 23 * hash + (this._supports ? 1 : 0);
        return hash;
    }
}
