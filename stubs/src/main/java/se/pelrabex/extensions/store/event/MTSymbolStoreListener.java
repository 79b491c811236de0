// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store.event;

import java.util.Collection;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;

public interface MTSymbolStoreListener {

    void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    void symbolChanged(MTSymbol symbol, SymbolChangeEvent event);

    void revisionCreated(MTSymbol symbol, Collection<MTModel> newModelRevisions, MTWorkspace workspace,
            MTRepository repository);

    void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);
}
