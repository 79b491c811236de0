// Stand-in for the host program: the in-memory repository's symbol store and its listeners (the real host can't be had).
package se.pelrabex.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;

public class MemorySymbolStore implements MTSymbolStore {

    private final MemoryStore store;
    private final List<MTSymbolStoreListener> listeners = new CopyOnWriteArrayList<>();

    MemorySymbolStore(MemoryStore store) {
        this.store = store;
    }

    /** The symbol revision with this ID, or null. */
    @Override
    public MTSymbol findSymbol(long id) {
        return store.find(id) instanceof MemorySymbol s ? s : null;
    }

    @Override
    public void addMTSymbolStoreListener(MTSymbolStoreListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeMTSymbolStoreListener(MTSymbolStoreListener listener) {
        listeners.remove(listener);
    }

    void fire(Consumer<MTSymbolStoreListener> event) {
        listeners.forEach(event);
    }
}
