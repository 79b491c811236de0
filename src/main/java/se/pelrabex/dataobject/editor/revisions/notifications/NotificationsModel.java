/*
 * Builds, off the event thread, the panel that shows the notification receipts for one revision of
 * a model, and hands it to a caller's consumer. loadContent first delivers a loading panel. A
 * SwingWorker then reads the revision's notification models, whose keys are passed to
 * findPublication. It turns each entry into a data model that pairs the publication, its matching
 * upload profile, the notification model and its receipts mapped to subscribers. The Swing
 * components are created in a supplier that done() runs on the event thread. A revision with no
 * notification models gets a no-subscribers or no-notifications panel instead.
 */
package se.pelrabex.dataobject.editor.revisions.notifications;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTNotificationModel;
import se.pelrabex.extensions.store.MTNotificationReceipt;
import se.pelrabex.extensions.store.MTNotificationStore;
import se.pelrabex.extensions.store.MTPublication;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.ui.search.table.UITableSearch;

public class NotificationsModel {

    /**
     * The outer key is the revision number passed to loadContent. In each inner map, the keys are
     * looked up as publications and the values supply the receipts. The map is kept as passed, so
     * later changes by its owner are seen on the next load.
     */
    private final Map<Integer, Map<Long, MTNotificationModel>> notificationModelsMap;
    /**
     * Each publication's profile ID is matched against these by equals, and the first match wins.
     */
    private final List<UploadProfile> uploadProfiles;
    private final MTStore store;
    private final Shell shell;

    public NotificationsModel(Shell shell, MTStore store, Map<Integer, Map<Long, MTNotificationModel>> notificationModelsMap, List<UploadProfile> uploadProfiles) {
        this.notificationModelsMap = notificationModelsMap;
        this.store = store;
        this.uploadProfiles = uploadProfiles;
        this.shell = shell;
    }

    /**
     * The consumer first gets a loading panel at once. When the background work succeeds it gets
     * the finished panel, which is built and delivered from done(); when it fails, a panel saying
     * so.
     */
    public void loadContent(MTModel model, int revision, Consumer<JPanel> consumer) {

        // This is delivered at once on the caller's thread, before the worker starts, so the
        // consumer must expect to be called again with the real content.
        consumer.accept(new LoadingPanel());
        // The result type is a Supplier so that every panel is constructed in done() on the event
        // thread rather than in doInBackground.
        new SwingWorker<Supplier<JPanel>, Object>() {

            @Override
            protected Supplier<JPanel> doInBackground() throws Exception {
                MTNotificationStore notificationStore = store.getNotificationStore();

                Map<Long, MTNotificationModel> notificationModels = notificationModelsMap.get(revision);
                // A missing map and an empty one are treated alike. The subscriber lookup below
                // then decides which placeholder is shown.
                if (notificationModels == null || notificationModels.isEmpty()) {
                    if (notificationStore.findSubscribersInModel(model.getID()).isEmpty()) {
                        // The callback reruns loadContent with the same model, revision and
                        // consumer, which starts over with a fresh loading panel.
                        return () -> new NoSubscribersPanel(store, shell, model, () -> {
                            loadContent(model, revision, consumer);
                        });
                    } else {
                        return NoNotificationsPanel::new;
                    }
                }

                // One data model is made per map entry, in the map's iteration order.
                List<NotificationRecieptDataModel> dataModels = notificationModels.entrySet().stream().map(entry -> {
                    MTPublication publication = notificationStore.findPublication(entry.getKey());

                    // If no profile has the publication's profile ID, the data model carries null
                    // as its upload profile.
                    UploadProfile uploadProfile = uploadProfiles.stream()
                            .filter(u -> u.getID().equals(publication.getProfileId()))
                            .findFirst()
                            .orElse(null);

                    MTNotificationModel notificationModel = entry.getValue();

                    Collection<MTNotificationReceipt> notificationReceipts = notificationModel.findNotificationReceipts();
                    // The subscribers for all receipts of this entry are fetched in one call and
                    // matched to receipts in memory below.
                    List<MTSubscriber> subscribers = notificationStore.findSubscribers(notificationReceipts.stream().map(n -> n.getSubscriberId()).collect(Collectors.toList()));

                    // Every receipt must find a subscriber with its ID, or orElseThrow fails the
                    // background task. Two equal receipts would also make toMap throw. Either way
                    // done() logs, and the consumer gets an error panel.
                    Map<MTNotificationReceipt, MTSubscriber> notificationReceiptMap = notificationReceipts.stream()
                            .collect(Collectors.toMap(n -> n, n -> subscribers.stream()
                            .filter(s -> n.getSubscriberId().longValue() == s.getId())
                            .findAny().orElseThrow()));

                    // The values are captured from the locals above, so the getters do no further
                    // store work.
                    return new NotificationRecieptDataModel() {
                        @Override
                        public UploadProfile getUploadProfile() {
                            return uploadProfile;
                        }

                        @Override
                        public MTPublication getPublication() {
                            return publication;
                        }

                        @Override
                        public MTNotificationModel getNotificationModel() {
                            return notificationModel;
                        }

                        @Override
                        public Map<MTNotificationReceipt, MTSubscriber> getNotificationReceipts() {
                            return notificationReceiptMap;
                        }
                    };
                }).collect(Collectors.toList());
                // This runs later on the event thread. The receipts table is laid out in the
                // centre, with a search field bound to that table in a bar to the south. The
                // field's hint comes from the same i18n bundle.
                return () -> {
                    NotificationReceiptsPanel nrp = new NotificationReceiptsPanel(dataModels);

                    UITableSearch uts = new UITableSearch(nrp.getTable(), ResourceBundle.getBundle("i18n").getString("search.hint.text"), 20);
                    JPanel contentPanel = new JPanel();
                    contentPanel.setLayout(new BorderLayout());
                    contentPanel.add(nrp, BorderLayout.CENTER);

                    JPanel searchPanel = new JPanel(new HorizontalLayout());
                    searchPanel.add(uts);

                    contentPanel.add(searchPanel, BorderLayout.SOUTH);

                    return contentPanel;
                };
            }

            @Override
            protected void done() {
                // get() returns the builder of the panel, which runs here on the event thread. A
                // failure or interruption is logged, and an error panel is delivered.
                try {
                    consumer.accept(get().get());
                } catch (InterruptedException | ExecutionException ex) {
                    // The exception is logged with no message text; the panel below replaces
                    // whatever the consumer last received.
                    Logger.getLogger(NotificationsModel.class.getName()).log(Level.SEVERE, null, ex);
                    JPanel errorPanel = new JPanel();
                    errorPanel.add(new JLabel(ResourceBundle.getBundle("i18n").getString("Error")));
                    consumer.accept(errorPanel);
                }
            }
        }.execute();
    }

}
