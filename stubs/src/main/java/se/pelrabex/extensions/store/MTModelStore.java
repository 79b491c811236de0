// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.event.MTModelStoreListener;

public interface MTModelStore {

    MTModel findModel(long id);

    List<MTEdgeHeader> findEdgeHeaders(List<Long> ids);

    void setMaintainers(Map<MTModelHeader, Set<? extends MTUserHeader>> maintainers);

    void setReviewers(Map<MTModelHeader, Set<? extends MTUserHeader>> reviewers);

    void setApprovers(Map<MTModelHeader, Set<? extends MTUserHeader>> approvers);

    void setSubscribers(Map<MTModelHeader, Set<MTSubscriber>> subscribers);

    void addMTModelStoreListener(MTModelStoreListener listener);

    void removeMTModelStoreListener(MTModelStoreListener listener);
}
