// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.Date;

public interface MTNotificationReceipt {

    Long getSubscriberId();

    boolean isConfirmed();

    Date getConfirmedTime();
}
