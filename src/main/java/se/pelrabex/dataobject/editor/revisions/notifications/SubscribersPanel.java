/*
 * Swing panel for choosing which subscribers a model has, built on a checklist component fed by
 * inner classes: a data source, an item viewer, an editor and a remover. The constructor lays out
 * the container and then adds the checklist to it. saveChanges compares the checklist's selection
 * with the model's current subscribers and writes only on a change, in the background. It then
 * calls onSave with the model on the event thread. The editor creates or edits subscribers with a
 * validated email, and the remover deletes after the user confirms. Store writes and deletions run
 * in SwingWorkers.
 */
package se.pelrabex.dataobject.editor.revisions.notifications;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.apache.commons.validator.routines.EmailValidator;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.checklist.UIChecklist;
import se.pelrabex.mt.ui.checklist.UIChecklistBasicEditor;
import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;
import se.pelrabex.mt.ui.checklist.UIChecklistEditor;
import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SubscribersPanel extends JPanel {

    /**
     * Loaded once per class and shared by text(), which reads every label and message from it.
     */
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final MTStore store;
    private final MTModel model;
    /**
     * Assigned in setupSubscriberSelector and read by saveChanges to get the current selection.
     */
    private UIChecklist<Long, MTSubscriber> subscriberSelector;

    public SubscribersPanel(MTStore store, MTModel model) {
        this.store = store;
        this.model = model;

        // Must run first, because setupSubscriberSelector adds the checklist to subscribersPanel,
        // which initComponents creates; in the other order that add would throw
        // NullPointerException.
        initComponents();

        setupSubscriberSelector();
    }

    /**
     * Returns the worker as a Future so a caller can wait for the save. onSave may be null, in
     * which case no callback is made.
     */
    public Future saveChanges(Consumer onSave) {
        SwingWorker worker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                // getSelectedItems yields a future whose get() blocks this worker thread, not the
                // event thread. Turning it into a set makes the comparison below ignore order and
                // duplicates, relying on MTSubscriber's equals and hashCode.
                Set<MTSubscriber> selectedSubscribers = subscriberSelector.getSelectedItems().get().stream().collect(Collectors.toSet());
                Map<MTModelHeader, Set<MTSubscriber>> updateMap = new HashMap<>();
                // Only a changed selection is written. The model object is updated once the store
                // has saved the map, so a failed save is still a change on the next try.
                if (!selectedSubscribers.equals(new HashSet<>(model.getSubscribers()))) {
                    updateMap.put(model, selectedSubscribers);
                }

                // The map holds at most this one model, so an empty map means the selection was
                // unchanged and nothing is written.
                if (!updateMap.isEmpty()) {
                    store.getModelStore().setSubscribers(updateMap);
                    model.setSubscribers(selectedSubscribers);
                }

                return null;
            }

            @Override
            protected void done() {
                try {
                    get();

                    // Reached only when get() did not throw, so the callback sees the model after
                    // a successful save or when no save was needed.
                    if (onSave != null) {
                        onSave.accept(model);
                    }
                } catch (ExecutionException | InterruptedException ex) {
                    // A background failure is rethrown unchecked from done() on the event thread,
                    // and onSave is not called.
                    throw new RuntimeException(ex);
                }
            }

        };
        worker.execute();

        return worker;
    }

    private void setupSubscriberSelector() {
        // The checklist is keyed by subscriber ID (Long). The remover's predicate decides whether
        // an item leaves the list.
        subscriberSelector = new UIChecklist(new SubscriberDataSource(), new SubscriberItemViewer(),
                createSubscriberEditor(), createRemover());
        subscriberSelector.setSelectedTitle(text("WorkflowModel.subscribers"));
        subscriberSelector.setSelectedFilterHint(text("WorkflowModel.filterSubscribers"));
        subscriberSelector.setChecklistTitle(text("WorkflowModel.addSubscribersSingle"));
        subscriberSelector.setChecklistFilterHint(text("WorkflowModel.filterSubscribersAll"));

        // subscribersPanel uses BorderLayout, so adding without a constraint places the checklist
        // in the centre and lets it fill the panel.
        subscribersPanel.add(subscriberSelector);
    }

    private UIChecklistEditor<MTSubscriber> createSubscriberEditor() {
        return new UIChecklistBasicEditor<MTSubscriber>() {
            @Override
            public List<Field<MTSubscriber>> getFields(Optional<MTSubscriber> value) {
                // When a subscriber is being edited, each field starts from its current value;
                // when one is being created, the field starts empty. The name getters return
                // Optional, hence flatMap. Only the email has a real validator; both name fields
                // accept any text, including empty.
                return Arrays.asList(
                        new Field<>("email", text("SubscriberEditor.email"),
                                value.map(MTSubscriber::getEmail).orElse(""),
                                (subscriber, email) -> subscriber.setEmail(email),
                                email -> isEmailValid(email)),
                        new Field<>("firstName", text("SubscriberEditor.firstName"),
                                value.flatMap(MTSubscriber::getFirstName).orElse(""),
                                (subscriber, firstName) -> subscriber.setFirstName(firstName),
                                name -> true),
                        new Field<>("lastName", text("SubscriberEditor.lastName"),
                                value.flatMap(MTSubscriber::getLastName).orElse(""),
                                (subscriber, lastName) -> subscriber.setLastName(lastName),
                                name -> true));
            }

            private boolean isEmailValid(String email) {
                // With both options off, addresses at local hosts and at bare top-level domains
                // fail validation.
                EmailValidator validator = EmailValidator.getInstance(false, false);
                return validator.isValid(email);
            }

            @Override
            public Optional<Future<MTSubscriber>> onOk() {
                // An existing entity is edited in place; otherwise a new subscriber with an empty
                // email is made and filled by updateValues.
                MTSubscriber subscriber = getEntity().orElse(store.getServer().createSubscriber(""));

                // When updateValues reports false, nothing is saved and an empty Optional goes
                // back to the checklist.
                if (updateValues(subscriber)) {
                    SwingWorker<MTSubscriber, Void> worker = new SwingWorker<MTSubscriber, Void>() {

                        @Override
                        protected MTSubscriber doInBackground() throws Exception {
                            // The save runs off the event thread; the returned future yields the
                            // same subscriber object once saved.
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

            @Override
            public boolean isCreatable() {
                return true;
            }

            @Override
            public String getCreateText() {
                return text("SubscriberEditor.create");
            }

        };
    }

    /**
     * Asks for confirmation, with separate texts for groups and single subscribers. A subscriber
     * with no full name is named by its email. Returns true as soon as the user confirms, while the
     * removal runs afterwards in the background.
     */
    private Predicate<MTSubscriber> createRemover() {
        return subscriber -> {
            // The name or email is passed as a format argument through text(), which inserts it
            // into the message.
            int result = JOptionPane.showConfirmDialog(this,
                    text(subscriber.isGroup() ? "GroupEditor.removeMsg" : "SubscriberEditor.removeMsg", subscriber.getFullName().orElse(subscriber.getEmail())),
                    text(subscriber.isGroup() ? "GroupEditor.removeTitle" : "SubscriberEditor.removeTitle"),
                    JOptionPane.YES_NO_OPTION);
            // Any other answer, including closing the dialog, keeps the subscriber and returns
            // false.
            if (result == JOptionPane.YES_OPTION) {
                SwingWorker worker = new SwingWorker<Void, Void>() {

                    @Override
                    protected Void doInBackground() throws Exception {
                        subscriber.remove();
                        return null;
                    }
                };

                worker.execute();
                return true;
            }

            return false;
        };
    }

    /**
     * Format parameters are applied only when some are given, so a message used without parameters
     * is returned exactly as stored. For example, text("SubscriberEditor.removeMsg", "Ann")
     * substitutes "Ann" into that message's format.
     */
    private String text(String key, Object... params) {
        String s = langBundle.getString(key);
        return params.length == 0 ? s : String.format(s, params);
    }

    /**
     * All IDs and items come from queries on the current workspace; only the selected IDs come
     * from the model's own subscriber list.
     */
    private class SubscriberDataSource implements UIChecklistDataSource<Long, MTSubscriber> {

        @Override
        public List<Long> loadAllIDs() throws Exception {
            // All subscribers, ordered by the title-or-email column in the store's current
            // language and the default locale. This order decides how the checklist lists them.
            MTQueryResult result = store.getCurrentWorkspace().createQuery().subscribers()
                    .selectAll()
                    .sort(MTQuery.SortColumn.TITLE_OR_EMAIL, true,
                            store.getCurrentLanguage(), Locale.getDefault())
                    .execute();
            return result.getIDs(MTSubscriber.class);
        }

        @Override
        public Set<Long> loadSelectedIDs() throws Exception {
            return model.getSubscribers().stream().map(MTSubscriber::getId).collect(Collectors.toSet());
        }

        @Override
        public Set<Long> loadFilteredIDs(String pattern) throws Exception {
            // A store-side pattern search, returned as a set because only membership matters.
            List<Long> ids = store.getCurrentWorkspace().createQuery().subscribers()
                    .selectAll()
                    .withPattern(pattern, store.getCurrentLanguage(), false, true)
                    .execute().getIDs(MTSubscriber.class);
            return new HashSet<>(ids);
        }

        @Override
        public boolean filter(MTSubscriber subscriber, String pattern) {
            String nameAndEmail = subscriber.getFullName().orElse("").toLowerCase();
            if (!subscriber.isGroup()) {
                nameAndEmail += subscriber.getEmail().toLowerCase();
            }
            return nameAndEmail.contains(pattern.toLowerCase());
        }

        @Override
        public List<MTSubscriber> loadItemsFromIDs(List<Long> ids) throws Exception {
            // Items are added in the order the query's iterator returns them.
            List<MTSubscriber> result = new ArrayList<>();
            store.getCurrentWorkspace().createQuery().subscribers()
                    .select(ids).execute()
                    .getIterator(MTSubscriber.class).forEach(result::add);
            return result;
        }

        @Override
        public Long getIDFromItem(MTSubscriber subscriber) {
            return subscriber.getId();
        }

    }

    private class SubscriberItemViewer implements UIChecklistItemViewer<MTSubscriber> {

        @Override
        public Icon getIcon(MTSubscriber s) {
            // Three icons: groups first, then users, and the third for every other subscriber.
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
                // A non-group with a blank or missing name shows its email as the title;
                // getDescription then returns "" so the email is not shown twice.
                return name.isBlank() ? s.getEmail() : name;
            }
        }

        @Override
        public String getTooltip(MTSubscriber s) {
            // Both branches return the email, so groups and other subscribers get the same
            // tooltip.
            if (s.isGroup()) {
                return s.getEmail();
            } else {
                return s.getEmail();
            }
        }

        @Override
        public String getDescription(MTSubscriber s) {
            if (s.isGroup()) {
                return "";
            } else {
                String name = s.getFullName().orElse("");
                // The email appears as the description only when the name is used as the title.
                return name.isBlank() ? "" : s.getEmail();
            }
        }

        @Override
        public boolean isEditable(MTSubscriber s) {
            return true;
        }

        @Override
        public boolean isRemovable(MTSubscriber s) {
            return true;
        }

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // The inner panel is the only child. It gets a preferred width of 525 and can grow
        // horizontally, a fixed height of 467, and a gap below that starts at 20 and stretches.
        subscribersPanel = new javax.swing.JPanel();

        subscribersPanel.setLayout(new java.awt.BorderLayout());

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(subscribersPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 525, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(subscribersPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 467, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(20, Short.MAX_VALUE))
        );
    }


    /**
     * Created in initComponents; the checklist is added to it in setupSubscriberSelector.
     */
    private javax.swing.JPanel subscribersPanel;
}
