// Stand-in for the host program: a symbol placed in an in-memory model (the real host can't be had).
package se.pelrabex.host;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTSymbolHeader;

public record MemoryVertex(MTCompleteModel model, MTSymbolHeader symbol) implements MTCompleteVertex {

    @Override
    public MTCompleteModel getModel() {
        return model;
    }

    @Override
    public MTSymbolHeader getSymbol() {
        return symbol;
    }
}
