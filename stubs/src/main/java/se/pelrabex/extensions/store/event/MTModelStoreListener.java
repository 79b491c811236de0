// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

public interface MTModelStoreListener {

    void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repository);

    void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repository);

    void modelChanged(MTModelHeader model, ModelChangeEvent event);

    void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository);

    void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repository);

    void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repository);
}
