// Stand-in for the host program: the in-memory repository's publications, notifications, receipts and subscribers (the real host can't be had).
package se.pelrabex.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNotificationModel;
import se.pelrabex.extensions.store.MTNotificationReceipt;
import se.pelrabex.extensions.store.MTNotificationStore;
import se.pelrabex.extensions.store.MTPublication;
import se.pelrabex.extensions.store.MTSubscriber;

/**
 * A publication is one upload of models under an upload profile; a notification model tells one
 * revision of one model's subscribers of it; a receipt records whether a subscriber confirmed it.
 */
public class MemoryNotificationStore implements MTNotificationStore {

    public record Publication(long id, String profileId, Date published) implements MTPublication {
        @Override
        public String getProfileId() {
            return profileId;
        }
    }

    public record Receipt(long subscriberId, Date confirmedTime) implements MTNotificationReceipt {
        @Override
        public Long getSubscriberId() {
            return subscriberId;
        }

        @Override
        public boolean isConfirmed() {
            return confirmedTime != null;
        }

        @Override
        public Date getConfirmedTime() {
            return confirmedTime;
        }
    }

    public class Notification implements MTNotificationModel {
        private final long publicationId;
        private final String modelUUID;
        private final int revision;
        private final List<Receipt> receipts = new ArrayList<>();

        Notification(long publicationId, String modelUUID, int revision) {
            this.publicationId = publicationId;
            this.modelUUID = modelUUID;
            this.revision = revision;
        }

        @Override
        public long getPublicationId() {
            return publicationId;
        }

        @Override
        public int getRevision() {
            return revision;
        }

        @Override
        public Collection<MTNotificationReceipt> findNotificationReceipts() {
            synchronized (MemoryNotificationStore.this) {
                return new ArrayList<>(receipts);
            }
        }

        /** Records that the subscriber was notified; a null time means not confirmed yet. */
        public Receipt addReceipt(MTSubscriber subscriber, Date confirmedTime) {
            Receipt receipt = new Receipt(subscriber.getId(), confirmedTime);
            synchronized (MemoryNotificationStore.this) {
                receipts.add(receipt);
            }
            return receipt;
        }
    }

    private final MemoryStore store;
    private final Map<Long, MemorySubscriber> subscribers = new LinkedHashMap<>();
    private final Map<Long, Publication> publications = new LinkedHashMap<>();
    private final List<Notification> notifications = new ArrayList<>();

    MemoryNotificationStore(MemoryStore store) {
        this.store = store;
    }

    // --- seeding

    public synchronized Publication addPublication(String profileId, Date published) {
        Publication publication = new Publication(store.nextId(), profileId, published);
        publications.put(publication.id(), publication);
        return publication;
    }

    /** Notifies the subscribers of the model at its current revision of the publication. */
    public synchronized Notification addNotification(Publication publication, MTModelHeader model) {
        Notification notification = new Notification(publication.id(), model.getUUID(), model.getRevision().getRevision());
        notifications.add(notification);
        return notification;
    }

    public MemorySubscriber addSubscriber(String email, String firstName, String lastName) {
        MemorySubscriber s = newSubscriber(email);
        s.setFirstName(firstName);
        s.setLastName(lastName);
        s.save();
        return s;
    }

    /** A subscriber that is the repository user. */
    public MemorySubscriber addUserSubscriber(MemoryUser user) {
        MemorySubscriber s = newSubscriber(user.getGlobalID().orElse(""));
        s.userId = user.getUserId();
        s.setFirstName(user.getFullName());
        s.save();
        return s;
    }

    // --- subscribers

    MemorySubscriber newSubscriber(String email) {
        MemorySubscriber s = new MemorySubscriber(this);
        s.setEmail(email);
        return s;
    }

    synchronized void save(MemorySubscriber s) {
        if (s.id == 0) {
            s.id = store.nextId();
        }
        subscribers.put(s.id, s.copy());
    }

    void remove(MemorySubscriber s) {
        synchronized (this) {
            subscribers.remove(s.id);
            subscribers.values().forEach(g -> g.memberIDs.remove(s.id));
            notifications.forEach(n -> n.receipts.removeIf(r -> r.subscriberId() == s.id));
        }
        store.forgetSubscriber(s.id);
    }

    /** Copies of every stored subscriber, in the order they were added. */
    public synchronized List<MTSubscriber> allSubscribers() {
        return subscribers.values().stream().map(MemorySubscriber::copy).collect(Collectors.toList());
    }

    /** Copies of the stored subscribers with these IDs, in the order given. */
    @Override
    public synchronized List<MTSubscriber> findSubscribers(List<Long> ids) {
        return ids.stream().map(subscribers::get).filter(Objects::nonNull).map(MemorySubscriber::copy).collect(Collectors.toList());
    }

    /** The subscribers of the model revision with this ID. */
    @Override
    public Collection<MTSubscriber> findSubscribersInModel(long modelID) {
        return findSubscribers(new ArrayList<>(store.subscriberIDs(modelID)));
    }

    // --- publications and notifications

    @Override
    public synchronized MTPublication findPublication(long id) {
        return publications.get(id);
    }

    /** The notifications of every revision of the model with this UUID. */
    @Override
    public synchronized List<MTNotificationModel> findNotificationModels(String modelUUID) {
        return notifications.stream().filter(n -> n.modelUUID.equals(modelUUID)).collect(Collectors.toList());
    }
}
