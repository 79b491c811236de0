/*
 * Read-only view of one notification: the upload profile and publication it concerns, its
 * notification model, and each receipt mapped to its subscriber.
 */
package se.pelrabex.dataobject.editor.revisions.notifications;

import java.util.Map;

import se.pelrabex.extensions.store.MTNotificationModel;
import se.pelrabex.extensions.store.MTNotificationReceipt;
import se.pelrabex.extensions.store.MTPublication;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.uploadservice.UploadProfile;

public interface NotificationRecieptDataModel {

    UploadProfile getUploadProfile();

    MTPublication getPublication();

    MTNotificationModel getNotificationModel();

    Map<MTNotificationReceipt, MTSubscriber> getNotificationReceipts();

}
