// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.store.event.MTSymbolStoreListener;

public interface MTSymbolStore {

    MTSymbol findSymbol(long id);

    void addMTSymbolStoreListener(MTSymbolStoreListener listener);

    void removeMTSymbolStoreListener(MTSymbolStoreListener listener);
}
