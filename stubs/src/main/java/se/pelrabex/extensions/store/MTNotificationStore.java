// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;

public interface MTNotificationStore {

    List<MTNotificationModel> findNotificationModels(String modelUUID);

    MTPublication findPublication(long id);

    List<MTSubscriber> findSubscribers(List<Long> ids);

    Collection<MTSubscriber> findSubscribersInModel(long modelID);
}
