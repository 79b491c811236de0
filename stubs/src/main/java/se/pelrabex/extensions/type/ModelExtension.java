// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.type;

import java.util.Collection;

public interface ModelExtension {

    Collection<ModelType> getModelTypes();

    Collection<SymbolType> getSymbolTypes();

    Collection<EdgeType> getEdgeTypes();
}
