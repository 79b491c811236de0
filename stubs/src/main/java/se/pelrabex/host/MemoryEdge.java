// Stand-in for the host program: an edge between two in-memory symbols (the real host can't be had).
package se.pelrabex.host;

import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.type.EdgeType;

public record MemoryEdge(long id, long fromSymbolID, long toSymbolID, EdgeType type) implements MTEdgeHeader {

    public long getID() {
        return id;
    }

    @Override
    public long getFromSymbolID() {
        return fromSymbolID;
    }

    @Override
    public long getToSymbolID() {
        return toSymbolID;
    }

    @Override
    public EdgeType getType() {
        return type;
    }

    @Override
    public String getTypeID() {
        return type.getID();
    }
}
