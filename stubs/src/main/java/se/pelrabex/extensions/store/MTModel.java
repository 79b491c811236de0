// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.Set;

public interface MTModel extends MTModelHeader {

    void setTitle(String title) throws MTAccessException;

    void save() throws MTRemoteChangeException;

    Collection<MTUserHeader> getMaintainers();

    void setMaintainers(Set<MTUserHeader> maintainers);

    Collection<MTUserHeader> getReviewers();

    void setReviewers(Set<MTUserHeader> reviewers);

    Collection<MTUserHeader> getApprovers();

    void setApprovers(Set<MTUserHeader> approvers);

    Collection<MTSubscriber> getSubscribers();

    void setSubscribers(Set<MTSubscriber> subscribers);
}
