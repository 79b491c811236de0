// Stand-in for the host program: the in-memory repository's workspace (the real host can't be had).
package se.pelrabex.host;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQuery;

/** Lookups go over the latest revision of each symbol or model. */
public class MemoryWorkspace implements MTWorkspace {

    private final MemoryStore store;
    private volatile boolean locked;

    MemoryWorkspace(MemoryStore store) {
        this.store = store;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public MTQuery createQuery() {
        return new MTQuery(store::evaluate);
    }

    @Override
    public MTModel findModel(String uuid) {
        return store.findLatest(uuid) instanceof MemoryModel m ? m : null;
    }

    @Override
    public MTModel findModelByPrefix(String prefix) {
        return store.findLatest(MemoryModel.class, m -> prefix.equals(m.prefix)).stream().findFirst().orElse(null);
    }

    @Override
    public MTModel findModelByReferenceID(String referenceID) {
        return store.findLatest(MemoryModel.class, m -> referenceID.equals(m.referenceID)).stream().findFirst().orElse(null);
    }

    @Override
    public MTSymbol findSymbolByPrefix(String prefix) {
        return store.findLatest(MemorySymbol.class, s -> prefix.equals(s.prefix)).stream().findFirst().orElse(null);
    }

    @Override
    public MTSymbol findSymbolByReferenceID(String referenceID) {
        return store.findLatest(MemorySymbol.class, s -> referenceID.equals(s.referenceID)).stream().findFirst().orElse(null);
    }
}
