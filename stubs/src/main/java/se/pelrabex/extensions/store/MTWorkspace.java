// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.store.query.MTQuery;

public interface MTWorkspace {

    boolean isLocked();

    MTQuery createQuery();

    MTModel findModel(String uuid);

    MTModel findModelByPrefix(String prefix);

    MTModel findModelByReferenceID(String referenceID);

    MTSymbol findSymbolByPrefix(String prefix);

    MTSymbol findSymbolByReferenceID(String referenceID);
}
