// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.Optional;

public interface MTSubscriber {

    long getId();

    boolean isUser();

    boolean isGroup();

    String getEmail();

    void setEmail(String email);

    Optional<String> getFirstName();

    void setFirstName(String firstName);

    Optional<String> getLastName();

    void setLastName(String lastName);

    Optional<String> getFullName();

    Collection<MTSubscriber> getMembers();

    void save();

    void remove();
}
