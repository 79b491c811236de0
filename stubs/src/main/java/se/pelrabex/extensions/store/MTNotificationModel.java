// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.Collection;

public interface MTNotificationModel {

    long getPublicationId();

    int getRevision();

    Collection<MTNotificationReceipt> findNotificationReceipts();
}
