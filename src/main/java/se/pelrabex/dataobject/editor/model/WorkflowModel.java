/*
 * Holds the editing state for one model's workflow roles (maintainers, reviewers, approvers) and
 * its subscribers, and exposes each as a UIChecklist. The constructor builds the three role
 * checklists through createUserSelector. Each gets its own anonymous Adapter, and the adapters
 * differ only in which model getter and setter, store setter and i18n keys they use. A fourth
 * checklist for subscribers is built with its own data source, viewer and editor. Item listeners
 * on every checklist set a "changed" client property on that checklist and the shared changed
 * flag, then notify change listeners. persist() later compares each changed checklist's selection
 * with the model's current members and writes to the model and store only when they differ, and
 * dispose() must be called by the owner because the checklists are not disposed on removal.
 */
package se.pelrabex.dataobject.editor.model;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.apache.commons.validator.routines.EmailValidator;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.checklist.MultiSelector;
import se.pelrabex.mt.ui.checklist.UIChecklist;
import se.pelrabex.mt.ui.checklist.UIChecklistBasicEditor;
import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;
import se.pelrabex.mt.ui.checklist.UIChecklistEditor;
import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * PropertyModel for the workflow tab; isLoaded is always true because all data comes from the
 * model and store passed to the constructor or is loaded lazily by the checklists.
 */
public class WorkflowModel implements PropertyModel {

    /**
     * Bundle for the default locale; every label is read from it, directly or through text().
     */
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final EventListenerList listeners = new EventListenerList();
    private final MTStore store;
    private final MTCompleteModel model;
    /**
     * Role checklists keyed by user id; each carries its Adapter and a "changed" flag as client
     * properties.
     */
    private final UIChecklist<String, MTUserHeader> maintainers;
    private final UIChecklist<String, MTUserHeader> reviewers;
    private final UIChecklist<String, MTUserHeader> approvers;
    /**
     * Subscriber checklist keyed by numeric subscriber id; it has no adapter, since
     * saveSubscribers talks to the model directly.
     */
    private final UIChecklist<Long, MTSubscriber> subscribers;
    /**
     * Collects ids of subscribers deleted through the confirmation in createSubscriberRemover; ids
     * are added from a background worker thread.
     */
    private Set<Long> removedSubscribers = new HashSet<>();
    private final boolean editable;
    /**
     * Set to true by any item event on any checklist; within this class it is never set back to
     * false, so it means "edited since construction".
     */
    private boolean changed = false;

    /**
     * Role keys returned by Adapter.getUsersType and matched in createMultiSelector's switch to
     * pick the singular label for the add-user selector.
     */
    private static final String MAINTAINER = "maintainer";
    private static final String APPROVER = "approver";
    private static final String REVIEWER = "reviewer";

    /**
     * editable is only reported through isEditable; the checklists themselves are built the same
     * way either way.
     */
    public WorkflowModel(MTStore store, MTCompleteModel model, boolean editable) {
        this.store = store;
        this.model = model;
        this.editable = editable;

        // Maintainer role: reads and writes the model's maintainers and uses the "modelers" i18n
        // keys.
        maintainers = createUserSelector(new Adapter() {
            @Override
            public Collection<MTUserHeader> getRoleMembers(MTModel model) {
                return model.getMaintainers();
            }

            @Override
            public void updateRoleMembers(MTModel model, Set<MTUserHeader> members) {
                model.setMaintainers(members);
            }

            @Override
            public void saveRoleMembers(Map<MTModelHeader, Set<? extends MTUserHeader>> members) {
                store.getModelStore().setMaintainers(members);
            }

            @Override
            public String getMembersFilterHint() {
                return langBundle.getString("WorkflowModel.modelers.membersHint");
            }

            @Override
            public String getUsersTitle() {
                return langBundle.getString("WorkflowModel.modelers.members");
            }

            @Override
            public String getUsersFilterHint() {
                return langBundle.getString("WorkflowModel.modelers.usersHint");
            }

            @Override
            public String getUsersType() {
                return MAINTAINER;
            }

            @Override
            public String getNoSelectionText() {
                return langBundle.getString("WorkflowModel.modelers.emptySelection");
            }
        });

        // Reviewer role: same shape as the maintainer adapter, wired to the reviewer getter,
        // setter and store call.
        reviewers = createUserSelector(new Adapter() {
            @Override
            public Collection<MTUserHeader> getRoleMembers(MTModel model) {
                return model.getReviewers();
            }

            @Override
            public void updateRoleMembers(MTModel model, Set<MTUserHeader> members) {
                model.setReviewers(members);
            }

            @Override
            public void saveRoleMembers(Map<MTModelHeader, Set<? extends MTUserHeader>> members) {
                store.getModelStore().setReviewers(members);
            }

            @Override
            public String getMembersFilterHint() {
                return langBundle.getString("WorkflowModel.reviewers.membersHint");
            }

            @Override
            public String getUsersTitle() {
                return langBundle.getString("WorkflowModel.reviewers.members");
            }

            @Override
            public String getUsersFilterHint() {
                return langBundle.getString("WorkflowModel.reviewers.usersHint");
            }

            @Override
            public String getUsersType() {
                return REVIEWER;
            }

            @Override
            public String getNoSelectionText() {
                return langBundle.getString("WorkflowModel.reviewers.emptySelection");
            }
        });

        // Approver role: same shape again, wired to the approver getter, setter and store call.
        approvers = createUserSelector(new Adapter() {
            @Override
            public Collection<MTUserHeader> getRoleMembers(MTModel model) {
                return model.getApprovers();
            }

            @Override
            public void updateRoleMembers(MTModel model, Set<MTUserHeader> members) {
                model.setApprovers(members);
            }

            @Override
            public void saveRoleMembers(Map<MTModelHeader, Set<? extends MTUserHeader>> members) {
                store.getModelStore().setApprovers(members);
            }

            @Override
            public String getMembersFilterHint() {
                return langBundle.getString("WorkflowModel.approvers.membersHint");
            }

            @Override
            public String getUsersTitle() {
                return langBundle.getString("WorkflowModel.approvers.members");
            }

            @Override
            public String getUsersFilterHint() {
                return langBundle.getString("WorkflowModel.approvers.usersHint");
            }

            @Override
            public String getUsersType() {
                return APPROVER;
            }

            @Override
            public String getNoSelectionText() {
                return langBundle.getString("WorkflowModel.approvers.emptySelection");
            }
        });

        subscribers = createSubscriberSelector();
    }

    public UIChecklist<String, MTUserHeader> getMaintainers() {
        return maintainers;
    }

    public UIChecklist<String, MTUserHeader> getReviewers() {
        return reviewers;
    }

    public UIChecklist<String, MTUserHeader> getApprovers() {
        return approvers;
    }

    public UIChecklist<Long, MTSubscriber> getSubscribers() {
        return subscribers;
    }

    /**
     * Required because every checklist is created with setDisposeOnRemove(false), so removing it
     * from a container does not release it.
     */
    public void dispose() {
        maintainers.dispose();
        reviewers.dispose();
        approvers.dispose();
        subscribers.dispose();
    }

    /**
     * Saves the roles in a fixed order, then subscribers; each step is skipped when its checklist
     * was not touched. Any failure, checked or not, is rethrown as a RuntimeException, and roles
     * saved before the failing step stay saved.
     */
    public void persist() {
        try {
            saveWorkflowRoles(maintainers);
            saveWorkflowRoles(reviewers);
            saveWorkflowRoles(approvers);

            saveSubscribers();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    @Override
    public String getLogID() {
        return "Workflow";
    }

    @Override
    public void fireChange() {
        // A new ChangeEvent is built for each listener, with this model as source.
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(new ChangeEvent(this));
        }
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    /**
     * Strategy that lets one checklist builder and one save routine serve all three roles; each
     * implementation maps to one role's model accessors, store setter and labels.
     */
    private interface Adapter {

        Collection<MTUserHeader> getRoleMembers(MTModel model);

        void updateRoleMembers(
                MTModel model,
                Set<MTUserHeader> members);

        void saveRoleMembers(
                Map<MTModelHeader, Set<? extends MTUserHeader>> members);

        String getMembersFilterHint();

        String getUsersTitle();

        String getUsersFilterHint();

        String getUsersType();

        String getNoSelectionText();
    }

    /**
     * Writes a role only when its checklist was touched and the selection really differs from the
     * model's members. Both sides become sets, so order does not matter: selection {A, B} against
     * members [B, A] is equal and nothing is written. When they differ, the model is updated in
     * memory first, then the store gets a one-entry map keyed by this model.
     */
    private void saveWorkflowRoles(
            UIChecklist<String, MTUserHeader> selector) throws Exception {

        // The cast unboxes the property; it is seeded with false in createUserSelector, so it is
        // never null for these checklists.
        if ((boolean) selector.getClientProperty("changed")) {
            Set<MTUserHeader> selectedUsers = selector
                    .getSelectedItems()
                    .get()
                    .stream()
                    .collect(Collectors.toSet());

            Map<MTModelHeader, Set<? extends MTUserHeader>> updateMap = new HashMap<>();
            // The adapter was stored on the checklist at creation, which is how this shared method
            // knows which role it is saving.
            Adapter adapter = (Adapter) selector.getClientProperty("adapter");
            if (!selectedUsers.equals(new HashSet<>(adapter.getRoleMembers(model)))) {
                updateMap.put(model, selectedUsers);
                adapter.updateRoleMembers(model, selectedUsers);
                adapter.saveRoleMembers(updateMap);
            }
        }
    }

    /**
     * Same compare-then-write rule as saveWorkflowRoles, applied to the model's subscribers and
     * the store's subscriber setter.
     */
    private void saveSubscribers() throws Exception {
        if ((boolean) subscribers.getClientProperty("changed")) {
            Set<MTSubscriber> selectedSubscribers = subscribers
                    .getSelectedItems()
                    .get()
                    .stream()
                    .collect(Collectors.toSet());
            Map<MTModelHeader, Set<MTSubscriber>> updateMap = new HashMap<>();
            if (!selectedSubscribers.equals(new HashSet<>(model.getSubscribers()))) {
                updateMap.put(model, selectedSubscribers);
                model.setSubscribers(selectedSubscribers);
                store.getModelStore().setSubscribers(updateMap);
            }
        }
    }

    /**
     * Builds one role checklist. The same data source and viewer feed both the checklist and its
     * add-user multi-selector, so both show users the same way. The editor argument is null, and
     * the last argument is a predicate that returns true for every user.
     */
    private UIChecklist<String, MTUserHeader> createUserSelector(
            Adapter adapter) {

        UserDataSource dataSource = new UserDataSource(adapter);
        UserItemViewer viewer = new UserItemViewer();

        MultiSelector<String, MTUserHeader> multiSelector = createMultiSelector(
                adapter.getUsersType(),
                dataSource,
                viewer);

        UIChecklist<String, MTUserHeader> userSelector = new UIChecklist<>(
                dataSource,
                viewer,
                null,
                multiSelector,
                user -> true);

        // The owner disposes the checklist explicitly in dispose(), not on removal from the UI.
        userSelector.setDisposeOnRemove(false);
        userSelector.setSelectedTitle("");
        userSelector.setSelectedFilterVisible(false);
        // Labels come from the adapter, which is what makes the three role checklists look
        // different.
        userSelector.setSelectedFilterHint(adapter.getMembersFilterHint());
        userSelector.setChecklistTitle(adapter.getUsersTitle());
        userSelector.setChecklistFilterHint(adapter.getUsersFilterHint());
        userSelector.setNoSelectionText(adapter.getNoSelectionText());
        userSelector.setChecklistFilterVisible(false);

        // Seeding false matters: saveWorkflowRoles unboxes this property, and a missing value
        // would throw a NullPointerException there.
        userSelector.putClientProperty("changed", false);
        // On selection or deselection the multi-selector is reloaded so its list reflects the
        // current picks; any item event then marks this checklist and the whole model as changed
        // and notifies listeners.
        userSelector.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.DESELECTED) {
                multiSelector.load();
            }
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                multiSelector.load();
            }

            userSelector.putClientProperty("changed", true);
            changed = true;
            fireChange();
        });
        // Stored so saveWorkflowRoles can recover the role from the checklist alone.
        userSelector.putClientProperty("adapter", adapter);

        return userSelector;
    }

    /**
     * Picks the singular "add" label by role key; the three cases differ only in the i18n key, and
     * all use the same user icon.
     */
    private MultiSelector<String, MTUserHeader> createMultiSelector(
            String usersType,
            UserDataSource dataSource,
            UserItemViewer viewer) {
        HiDpiIcon icon = new HiDpiIcon(getClass().getResource("/icons/user.png"));
        switch (usersType) {
            case MAINTAINER:
                return new MultiSelector<>(
                        dataSource,
                        viewer,
                        text("WorkflowModel.modelers.usersSingle"),
                        icon);
            case REVIEWER:
                return new MultiSelector<>(
                        dataSource,
                        viewer,
                        text("WorkflowModel.reviewers.usersSingle"),
                        icon);
            case APPROVER:
                return new MultiSelector<>(
                        dataSource,
                        viewer,
                        text("WorkflowModel.approvers.usersSingle"),
                        icon);
            default:
                return null;
        }
    }

    /**
     * Like createUserSelector, but with an editor for creating and editing subscribers,
     * subscriber-specific labels, and no adapter client property.
     */
    private UIChecklist<Long, MTSubscriber> createSubscriberSelector() {
        SubscriberDataSource dataSource = new SubscriberDataSource();
        SubscriberItemViewer viewer = new SubscriberItemViewer();
        MultiSelector<Long, MTSubscriber> multiSelector = new MultiSelector<>(
                dataSource,
                viewer,
                text("WorkflowModel.addSubscribersSingle"),
                new HiDpiIcon(getClass().getResource("/icons/user.png")));

        UIChecklist<Long, MTSubscriber> subscriberSelector = new UIChecklist<>(
                dataSource,
                viewer,
                createSubscriberEditor(),
                multiSelector,
                subscriber -> true);
        subscriberSelector.setDisposeOnRemove(false);
        subscriberSelector.setSelectedTitle("");
        subscriberSelector.setSelectedFilterHint(text("WorkflowModel.filterSubscribers"));
        subscriberSelector.setChecklistTitle(text("WorkflowModel.addSubscribersSingle"));
        subscriberSelector.setChecklistFilterHint(text("WorkflowModel.filterSubscribersAll"));
        subscriberSelector.setNoSelectionText(text("WorkflowModel.subscribers.emptySelection"));
        subscriberSelector.setChecklistFilterVisible(false);

        // Seeded for the same reason as in createUserSelector: saveSubscribers unboxes this
        // property.
        subscriberSelector.putClientProperty("changed", false);
        // Same listener logic as the role checklists: reload the multi-selector, then flag this
        // checklist and the model as changed.
        subscriberSelector.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.DESELECTED) {
                multiSelector.load();
            }
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                multiSelector.load();
            }

            subscriberSelector.putClientProperty("changed", true);
            changed = true;
            fireChange();
        });

        return subscriberSelector;
    }

    /**
     * Editor form for subscribers. A group gets only a name field. Anything else, including the
     * empty create form, gets email, first name and last name. Only the email field has a real
     * validator; the name validators accept anything.
     */
    private UIChecklistEditor<MTSubscriber> createSubscriberEditor() {
        return new UIChecklistBasicEditor<MTSubscriber>() {
            public List<Field<MTSubscriber>> getFields(Optional<MTSubscriber> value) {
                // An empty value means a new entry, which falls to the person form, so groups
                // cannot be created through this editor.
                if (value.isPresent() && value.get().isGroup()) {
                    return Arrays.asList(
                            new Field<>("firstName",
                                    text("GroupEditor.name"),
                                    value.flatMap(MTSubscriber::getFirstName).orElse(""),
                                    (subscriber, firstName) -> subscriber.setFirstName(firstName),
                                    name -> true));
                } else {
                    return Arrays.asList(
                            new Field<>("email",
                                    text("SubscriberEditor.email"),
                                    value.map(MTSubscriber::getEmail).orElse(""),
                                    (subscriber, email) -> subscriber.setEmail(email),
                                    email -> isEmailValid(email)),
                            new Field<>("firstName",
                                    text("SubscriberEditor.firstName"),
                                    value.flatMap(MTSubscriber::getFirstName).orElse(""),
                                    (subscriber, firstName) -> subscriber.setFirstName(firstName),
                                    name -> true),
                            new Field<>("lastName",
                                    text("SubscriberEditor.lastName"),
                                    value.flatMap(MTSubscriber::getLastName).orElse(""),
                                    (subscriber, lastName) -> subscriber.setLastName(lastName),
                                    name -> true));
                }
            }

            private boolean isEmailValid(
                    String email) {
                // Both flags are false, so addresses with local-network domains are rejected.
                EmailValidator validator = EmailValidator.getInstance(false, false);
                return validator.isValid(email);
            }

            // Saves the edited subscriber, or a new one created on the server with an empty
            // string, on a worker thread, and returns the worker as a Future so the caller can
            // wait for the saved entity. Because orElse evaluates its argument first,
            // createSubscriber is called on every OK, also when an existing entity is being
            // edited.
            public Optional<Future<MTSubscriber>> onOk() {
                MTSubscriber subscriber = getEntity()
                        .orElse(store.getServer().createSubscriber(""));
                // When updateValues returns false, nothing is saved and the empty Optional signals
                // that to the checklist.
                if (updateValues(subscriber)) {
                    SwingWorker<MTSubscriber, Void> worker = new SwingWorker<MTSubscriber, Void>() {
                        @Override
                        protected MTSubscriber doInBackground() throws Exception {
                            subscriber.save();
                            return subscriber;
                        }
                    };
                    worker.execute();
                    return Optional.of(worker);
                } else {
                    return Optional.empty();
                }
            }

            public boolean isCreatable() {
                return true;
            }

            public String getCreateText() {
                return text("SubscriberEditor.create");
            }
        };
    }

    /**
     * Removal check for a subscriber: asks for confirmation with the subscriber's full name
     * inserted into the message, using group or person wording. Yes starts a background removal
     * and returns true at once, before the removal completes; No returns false and changes
     * nothing. The full name is read with Optional.get, so it must be present.
     */
    private Predicate<MTSubscriber> createSubscriberRemover() {
        return subscriber -> {
            int result = JOptionPane.showConfirmDialog(subscribers,
                    text(subscriber.isGroup()
                            ? "GroupEditor.removeMsg"
                            : "SubscriberEditor.removeMsg",
                            subscriber.getFullName().get()),
                    text(subscriber.isGroup()
                            ? "GroupEditor.removeTitle"
                            : "SubscriberEditor.removeTitle"),
                    JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        removedSubscribers.add(subscriber.getId());
                        subscriber.remove();
                        return null;
                    }
                }.execute();
                return true;
            } else {
                return false;
            }
        };
    }

    /**
     * Data source for the role checklists; "all" and "filtered" come from workspace queries,
     * "selected" from the model through the adapter.
     */
    private class UserDataSource implements
            UIChecklistDataSource<String, MTUserHeader> {

        private final Adapter adapter;

        public UserDataSource(
                Adapter adapter) {
            this.adapter = adapter;
        }

        /**
         * All users in the current workspace, sorted by title ascending in the current language
         * and the default locale.
         */
        public List<String> loadAllIDs() throws Exception {
            MTQueryResult result = store.getCurrentWorkspace()
                    .createQuery()
                    .users()
                    .selectAll()
                    .sort(
                            MTQuery.SortColumn.TITLE,
                            true,
                            store.getCurrentLanguage(),
                            Locale.getDefault())
                    .execute();
            return result.getIDs(MTUser.class);
        }

        /**
         * Current role members sorted case-insensitively by full name; the LinkedHashSet keeps
         * that order, so "bob" and "Alice" come out as Alice, bob.
         */
        public Set<String> loadSelectedIDs() {
            return adapter
                    .getRoleMembers(model)
                    .stream()
                    .sorted((o1, o2) -> o1.getFullName().compareToIgnoreCase(o2.getFullName()))
                    .map(MTUserHeader::getUserId)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        /**
         * Pattern matching is done by the server query; wrapping the result in a HashSet drops the
         * query's order.
         */
        public Set<String> loadFilteredIDs(
                String pattern) {
            List<String> ids = store.getCurrentWorkspace()
                    .createQuery()
                    .users()
                    .selectAll()
                    .withPattern(pattern, store.getCurrentLanguage(), false, true)
                    .execute()
                    .getIDs(MTUser.class);
            return new HashSet<>(ids);
        }

        /**
         * Local match on lower-cased name and global id joined with no separator, so a pattern can
         * span the join: "Ann Lee" plus "x@y" gives "ann leex@y", which matches "eex".
         */
        @Override
        public boolean filter(
                MTUserHeader user,
                String pattern) {
            String nameAndEmail = user.getFullName().toLowerCase()
                    + user.getGlobalID().map(String::toLowerCase).orElse("");
            return nameAndEmail.contains(pattern.toLowerCase());
        }

        /**
         * Turns ids back into headers through the user store, for display in the checklist.
         */
        public List<MTUserHeader> loadItemsFromIDs(
                List<String> ids) {
            return store.getUserStore().findUserHeaders(ids);
        }

        @Override
        public String getIDFromItem(MTUserHeader user) {
            return user.getUserId();
        }
    }

    /**
     * Users show avatar, full name and global id; they can be removed from a role but not edited
     * here.
     */
    private class UserItemViewer implements
            UIChecklistItemViewer<MTUserHeader> {

        @Override
        public Icon getIcon(MTUserHeader user) {
            return user.getAvatar24();
        }

        @Override
        public String getTitle(MTUserHeader user) {
            return user.getFullName();
        }

        @Override
        public String getTooltip(MTUserHeader user) {
            return getDescription(user);
        }

        @Override
        public String getDescription(MTUserHeader user) {
            return user.getGlobalID().orElse("");
        }

        @Override
        public boolean isEditable(MTUserHeader user) {
            return false;
        }

        @Override
        public boolean isRemovable(MTUserHeader user) {
            return true;
        }
    }

    /**
     * Data source for the subscriber checklist; "all", "filtered" and "by id" lookups are
     * subscriber queries in the current workspace.
     */
    private class SubscriberDataSource implements
            UIChecklistDataSource<Long, MTSubscriber> {

        /**
         * Sorted by title, or by email where there is no title, ascending in the current language
         * and the default locale.
         */
        public List<Long> loadAllIDs() throws Exception {
            MTQueryResult result = store.getCurrentWorkspace()
                    .createQuery()
                    .subscribers()
                    .selectAll()
                    .sort(
                            MTQuery.SortColumn.TITLE_OR_EMAIL,
                            true,
                            store.getCurrentLanguage(),
                            Locale.getDefault())
                    .execute();
            return result.getIDs(MTSubscriber.class);
        }

        public Set<Long> loadSelectedIDs() throws Exception {
            return model.getSubscribers()
                    .stream()
                    .sorted((o1, o2) -> {
                        // Each subscriber is ordered by its name, or by its email where it has no
                        // name. The LinkedHashSet keeps this order for display.
                        return o1.getFullName().orElse(o1.getEmail())
                                .compareToIgnoreCase(o2.getFullName().orElse(o2.getEmail()));
                    })
                    .map(MTSubscriber::getId)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        /**
         * Server-side pattern match; the HashSet discards the query's order.
         */
        public Set<Long> loadFilteredIDs(String pattern) throws Exception {
            List<Long> ids = store.getCurrentWorkspace()
                    .createQuery()
                    .subscribers()
                    .selectAll()
                    .withPattern(pattern, store.getCurrentLanguage(), false, true)
                    .execute()
                    .getIDs(MTSubscriber.class);
            return new HashSet<>(ids);
        }

        @Override
        public boolean filter(
                MTSubscriber subscriber,
                String pattern) {
            // Groups match on name only, since they have no email; other subscribers match on name
            // followed directly by email.
            String nameAndEmail = subscriber.getFullName().orElse("").toLowerCase();
            if (!subscriber.isGroup()) {
                nameAndEmail += subscriber.getEmail().toLowerCase();
            }
            return nameAndEmail.contains(pattern.toLowerCase());
        }

        /**
         * Loads the subscribers for the given ids in one query; the list follows the query's
         * iteration order.
         */
        public List<MTSubscriber> loadItemsFromIDs(List<Long> ids) throws Exception {
            List<MTSubscriber> result = new ArrayList<>();
            store.getCurrentWorkspace()
                    .createQuery()
                    .subscribers()
                    .select(ids)
                    .execute()
                    .getIterator(MTSubscriber.class)
                    .forEach(result::add);
            return result;
        }

        @Override
        public Long getIDFromItem(MTSubscriber subscriber) {
            return subscriber.getId();
        }
    }

    private class SubscriberItemViewer implements
            UIChecklistItemViewer<MTSubscriber> {

        /**
         * Icon by kind: group, user, or any other subscriber.
         */
        @Override
        public Icon getIcon(MTSubscriber s) {
            if (s.isGroup()) {
                return new HiDpiIcon(URLS.createURL("icon:o24/users_relation.png"));
            } else if (s.isUser()) {
                return new HiDpiIcon(URLS.createURL("icon:o24/user.png"));
            } else {
                return new HiDpiIcon(URLS.createURL("icon:o24/user_earth.png"));
            }
        }

        @Override
        public String getTitle(MTSubscriber s) {
            if (s.isGroup()) {
                return s.getFullName().orElse("");
            } else {
                String name = s.getFullName().orElse("");
                return name.isBlank() ? s.getEmail() : name;
            }
        }

        /**
         * A group with three members shows "3 " followed by the localized label; others show their
         * email.
         */
        @Override
        public String getTooltip(MTSubscriber s) {
            if (s.isGroup()) {
                return String.format("%d %s",
                        s.getMembers().size(),
                        langBundle.getString("WorkflowModel.subscribers"));
            } else {
                return s.getEmail();
            }
        }

        /**
         * Email appears here only when the title is the name, so it is never shown twice: named
         * "Ann" shows the email, unnamed shows "".
         */
        @Override
        public String getDescription(MTSubscriber s) {
            if (s.isGroup()) {
                return "";
            } else {
                String name = s.getFullName().orElse("");
                return name.isBlank() ? "" : s.getEmail();
            }
        }

        /**
         * Subscribers that are users cannot be edited here; groups and other subscribers can.
         */
        @Override
        public boolean isEditable(MTSubscriber s) {
            return !s.isUser();
        }

        @Override
        public boolean isRemovable(MTSubscriber s) {
            return true;
        }
    }

    /**
     * Formats only when parameters are given, so text("key") returns the raw string even if it
     * contains format specifiers such as %s.
     */
    private String text(String key, Object... params) {
        String s = langBundle.getString(key);
        return params.length == 0 ? s : String.format(s, params);
    }
}
