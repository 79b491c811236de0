// Stand-in for the host program: the in-memory repository's model store and its listeners (the real host can't be had).
package se.pelrabex.host;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.event.MTModelStoreListener;

/** The role and subscriber setters store at once, without a lock, and tell the listeners. */
public class MemoryModelStore implements MTModelStore {

    private final MemoryStore store;
    private final List<MTModelStoreListener> listeners = new CopyOnWriteArrayList<>();

    MemoryModelStore(MemoryStore store) {
        this.store = store;
    }

    /** The model revision with this ID, or null. */
    @Override
    public MTModel findModel(long id) {
        return store.find(id) instanceof MemoryModel m ? m : null;
    }

    @Override
    public List<MTEdgeHeader> findEdgeHeaders(List<Long> ids) {
        return List.copyOf(store.edges(ids));
    }

    @Override
    public void setMaintainers(Map<MTModelHeader, Set<? extends MTUserHeader>> maintainers) {
        maintainers.forEach((model, users) -> store.updateModels(List.of(model),
                m -> MemoryModel.replace(m.maintainers, MemoryModel.userIds(users))));
    }

    @Override
    public void setReviewers(Map<MTModelHeader, Set<? extends MTUserHeader>> reviewers) {
        reviewers.forEach((model, users) -> store.updateModels(List.of(model),
                m -> MemoryModel.replace(m.reviewers, MemoryModel.userIds(users))));
    }

    @Override
    public void setApprovers(Map<MTModelHeader, Set<? extends MTUserHeader>> approvers) {
        approvers.forEach((model, users) -> store.updateModels(List.of(model),
                m -> MemoryModel.replace(m.approvers, MemoryModel.userIds(users))));
    }

    @Override
    public void setSubscribers(Map<MTModelHeader, Set<MTSubscriber>> subscribers) {
        subscribers.forEach((model, chosen) -> store.updateModels(List.of(model), m -> {
            m.subscribers.clear();
            chosen.forEach(s -> m.subscribers.add(s.getId()));
        }));
    }

    @Override
    public void addMTModelStoreListener(MTModelStoreListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeMTModelStoreListener(MTModelStoreListener listener) {
        listeners.remove(listener);
    }

    void fire(Consumer<MTModelStoreListener> event) {
        listeners.forEach(event);
    }
}
