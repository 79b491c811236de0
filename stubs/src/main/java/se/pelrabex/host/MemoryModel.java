// Stand-in for the host program: a model of the in-memory repository (the real host can't be had).
package se.pelrabex.host;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelType;

/** A model; its role members and subscribers are kept as user IDs and subscriber IDs. */
public class MemoryModel extends MemoryObject implements MTCompleteModel {

    ModelType type;
    WorkflowState workflowState = WorkflowState.EDITABLE;
    final Set<String> maintainers = new LinkedHashSet<>();
    final Set<String> reviewers = new LinkedHashSet<>();
    final Set<String> approvers = new LinkedHashSet<>();
    final Set<Long> subscribers = new LinkedHashSet<>();
    /** UUID of the symbol this model breaks down, or null. */
    String breakdownOf;

    MemoryModel(MemoryStore store) {
        super(store);
    }

    @Override
    MemoryObject blank() {
        return new MemoryModel(store);
    }

    @Override
    boolean isSymbol() {
        return false;
    }

    @Override
    void copyFrom(MemoryObject o) {
        super.copyFrom(o);
        MemoryModel m = (MemoryModel) o;
        type = m.type;
        workflowState = m.workflowState;
        maintainers.addAll(m.maintainers);
        reviewers.addAll(m.reviewers);
        approvers.addAll(m.approvers);
        subscribers.addAll(m.subscribers);
        breakdownOf = m.breakdownOf;
    }

    @Override
    public ModelType getType() {
        return type;
    }

    @Override
    public String getTypeID() {
        return type.getID();
    }

    @Override
    public WorkflowState getWorkflowState() {
        return workflowState;
    }

    public void setWorkflowState(WorkflowState state) {
        change(o -> ((MemoryModel) o).workflowState = state);
    }

    /** Fails with MTAccessException when the current user may not write the model. */
    @Override
    public void setTitle(String title) throws MTAccessException {
        if (!canUserWrite()) {
            throw new MTAccessException("No write access to model " + getTitle());
        }
        setRawTitle(title);
    }

    @Override
    public List<MTRevisionInfo> findRevisions() {
        return store.revisions(this);
    }

    /** A fresh copy of the stored model at this revision. */
    @Override
    public MemoryModel load() {
        return store.load(this);
    }

    @Override
    public void save() throws MTRemoteChangeException {
        store.save(this);
    }

    @Override
    public Collection<MTUserHeader> getMaintainers() {
        return store.users(maintainers);
    }

    @Override
    public void setMaintainers(Set<MTUserHeader> users) {
        Set<String> ids = userIds(users);
        change(o -> replace(((MemoryModel) o).maintainers, ids));
    }

    @Override
    public Collection<MTUserHeader> getReviewers() {
        return store.users(reviewers);
    }

    @Override
    public void setReviewers(Set<MTUserHeader> users) {
        Set<String> ids = userIds(users);
        change(o -> replace(((MemoryModel) o).reviewers, ids));
    }

    @Override
    public Collection<MTUserHeader> getApprovers() {
        return store.users(approvers);
    }

    @Override
    public void setApprovers(Set<MTUserHeader> users) {
        Set<String> ids = userIds(users);
        change(o -> replace(((MemoryModel) o).approvers, ids));
    }

    /** The stored subscribers among the model's subscriber IDs. */
    @Override
    public Collection<MTSubscriber> getSubscribers() {
        return store.getNotificationStore().findSubscribers(List.copyOf(subscribers));
    }

    @Override
    public void setSubscribers(Set<MTSubscriber> chosen) {
        Set<Long> ids = chosen.stream().map(MTSubscriber::getId).collect(Collectors.toCollection(LinkedHashSet::new));
        change(o -> replace(((MemoryModel) o).subscribers, ids));
    }

    static Set<String> userIds(Collection<? extends MTUserHeader> users) {
        return users.stream().map(MTUserHeader::getUserId).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    static <T> void replace(Set<T> target, Set<T> values) {
        target.clear();
        target.addAll(values);
    }
}
