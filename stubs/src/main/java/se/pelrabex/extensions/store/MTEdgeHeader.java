// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.EdgeType;

public interface MTEdgeHeader {

    long getFromSymbolID();

    long getToSymbolID();

    EdgeType getType();

    String getTypeID();
}
