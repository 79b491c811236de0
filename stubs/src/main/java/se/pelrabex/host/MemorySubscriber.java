// Stand-in for the host program: a subscriber of the in-memory repository's notifications (the real host can't be had).
package se.pelrabex.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import se.pelrabex.extensions.store.MTSubscriber;

/**
 * A person (with an e-mail address, possibly a repository user) or a group of subscribers; a
 * group's name is its first name. Copies are handed out: setters change the copy, save() stores it
 * (giving a new subscriber its ID), remove() deletes it. Equal when the IDs are equal.
 */
public class MemorySubscriber implements MTSubscriber {

    private final MemoryNotificationStore notifications;
    long id;
    String email = "";
    String firstName;
    String lastName;
    String userId;
    boolean group;
    final List<Long> memberIDs = new ArrayList<>();

    MemorySubscriber(MemoryNotificationStore notifications) {
        this.notifications = notifications;
    }

    MemorySubscriber copy() {
        MemorySubscriber c = new MemorySubscriber(notifications);
        c.id = id;
        c.email = email;
        c.firstName = firstName;
        c.lastName = lastName;
        c.userId = userId;
        c.group = group;
        c.memberIDs.addAll(memberIDs);
        return c;
    }

    /** 0 until saved. */
    @Override
    public long getId() {
        return id;
    }

    /** True for a subscriber that is a repository user. */
    @Override
    public boolean isUser() {
        return userId != null;
    }

    @Override
    public boolean isGroup() {
        return group;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public void setEmail(String email) {
        this.email = email == null ? "" : email;
    }

    @Override
    public Optional<String> getFirstName() {
        return Optional.ofNullable(firstName).filter(s -> !s.isEmpty());
    }

    @Override
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public Optional<String> getLastName() {
        return Optional.ofNullable(lastName).filter(s -> !s.isEmpty());
    }

    @Override
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** First and last name joined by a space; empty when both are missing. */
    @Override
    public Optional<String> getFullName() {
        String full = (getFirstName().orElse("") + " " + getLastName().orElse("")).trim();
        return full.isEmpty() ? Optional.empty() : Optional.of(full);
    }

    /** A group's stored members; empty for a person. */
    @Override
    public Collection<MTSubscriber> getMembers() {
        return notifications.findSubscribers(memberIDs);
    }

    @Override
    public void save() {
        notifications.save(this);
    }

    /** Deletes the subscriber and takes it off every model. */
    @Override
    public void remove() {
        notifications.remove(this);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof MemorySubscriber && id != 0 && ((MemorySubscriber) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return getFullName().orElse(email);
    }
}
