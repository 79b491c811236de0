/*
 * Tests the revisions page, its notification receipts and the subscribers popup by driving real
 * Swing components inside a TestHost. Helpers open pages through the host's shell and poll with
 * waitFor until asynchronously loaded components appear. Component reads and changes run on the
 * event thread through edt and onEdt. Popup helpers locate the dialog holding a SubscribersPanel,
 * toggle entries in its checklist and confirm through the root pane's default button. Each test
 * builds its own TestHost in try-with-resources so that it is closed afterwards, and anything that
 * opens a modal dialog is started with invokeLater so the test thread can keep answering it.
 */
package se.pelrabex.dataobject.editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.dataobject.editor.DescriptionAndDocumentsTest.answerMessage;
import static se.pelrabex.dataobject.editor.TestHost.edt;
import static se.pelrabex.dataobject.editor.TestHost.find;
import static se.pelrabex.dataobject.editor.TestHost.onEdt;
import static se.pelrabex.dataobject.editor.TestHost.waitFor;
import static se.pelrabex.dataobject.editor.TestHost.windows;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.dataobject.editor.revisions.RevisionViewer;
import se.pelrabex.dataobject.editor.revisions.RevisionsModel;
import se.pelrabex.dataobject.editor.revisions.notifications.LoadingPanel;
import se.pelrabex.dataobject.editor.revisions.notifications.NoNotificationsPanel;
import se.pelrabex.dataobject.editor.revisions.notifications.NoSubscribersPanel;
import se.pelrabex.dataobject.editor.revisions.notifications.NotificationReceiptsPanel;
import se.pelrabex.dataobject.editor.revisions.notifications.SubscribersPanel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.host.MemoryNotificationStore;
import se.pelrabex.mt.ui.checklist.UIChecklist;
import se.pelrabex.mt.ui.search.table.UITableSearch;

/** The revisions page, notification receipts and the subscribers popup. */
class RevisionsAndSubscribersTest {

    /**
     * Asks the shell for the model's "revisions" page, polls until the binder holds a page, and
     * returns the first page's component as the viewer; it assumes no other page is open.
     */
    static RevisionViewer openRevisions(TestHost t, MTModelHeader model) {
        t.host.shell.edit(model, "revisions");
        waitFor(() -> !t.host.binder.findAllPages().isEmpty(), "revisions page");
        return (RevisionViewer) t.host.binder.findAllPages().get(0).getComponent();
    }

    /**
     * Polls until at least one component of the type lies under root, then returns the first in
     * find's order; the type's simple name labels the wait.
     */
    static <T extends Component> T waitForIn(Container root, Class<T> type) {
        waitFor(() -> !find(root, type).isEmpty(), type.getSimpleName());
        return find(root, type).get(0);
    }

    /**
     * Reads the subscribers straight from the notification store rather than from the UI, so tests
     * can check what was actually saved; ids are collected into a set.
     */
    static Set<Long> storedSubscribers(TestHost t, MTModelHeader model) {
        return t.host.store.getNotificationStore().findSubscribersInModel(model.getID()).stream()
                .map(MTSubscriber::getId).collect(Collectors.toSet());
    }

    /** The subscribers popup's window, once its checklist has loaded n items. */
    static JDialog popup(int n) {
        // Requires exactly one window holding a SubscribersPanel; if a second popup were open,
        // this wait would not pass.
        waitFor(() -> windows(w -> !find(w, SubscribersPanel.class).isEmpty()).size() == 1, "subscribers popup");
        JDialog popup = (JDialog) windows(w -> !find(w, SubscribersPanel.class).isEmpty()).get(0);
        // The checklist fills asynchronously, so the popup is only returned once its full list has
        // n entries.
        waitFor(() -> all(popup).getModel().getSize() == n, n + " subscribers listed");
        return popup;
    }

    /** The checklist of all subscribers (the second list; the first holds the selection). */
    @SuppressWarnings("unchecked")
    static JList<MTSubscriber> all(JDialog popup) {
        return find(find(popup, UIChecklist.class).get(0), JList.class).get(1);
    }

    static void toggle(JList<MTSubscriber> list, String email) {
        edt(() -> {
            // Selects the first row whose e-mail matches; getAsInt throws if no row matches. The
            // list's own "toggleItem" action then flips that row's check, as the keyboard would.
            list.setSelectedIndex(IntStream.range(0, list.getModel().getSize())
                    .filter(i -> list.getModel().getElementAt(i).getEmail().equals(email)).findFirst().getAsInt());
            list.getActionMap().get("toggleItem").actionPerformed(null);
        });
    }

    static void confirm(JDialog popup) {
        // Relies on the popup having a default button; clicking it is how the selection is
        // confirmed.
        edt(() -> popup.getRootPane().getDefaultButton().doClick());
    }

    /** Presses the button later (it opens a modal dialog) and returns the dialog with that title. */
    static JDialog openEditor(JButton button, String title) {
        SwingUtilities.invokeLater(button::doClick);
        // Finds the dialog by exact title equality; if several match, the first is returned.
        waitFor(() -> !windows(w -> w instanceof JDialog d && title.equals(d.getTitle())).isEmpty(), title);
        return (JDialog) windows(w -> w instanceof JDialog d && title.equals(d.getTitle())).get(0);
    }

    static void fill(JDialog form, String field, String text) {
        // Text fields are told apart by their component name; get throws if no field has that
        // name.
        edt(() -> find(form, JTextField.class).stream().filter(f -> field.equals(f.getName())).findFirst().get().setText(text));
    }

    static JButton button(Container root, String text) {
        // Matches the button's exact text and throws if none has it.
        return find(root, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    @Test
    void revisionsPageListsNewestFirstAndIsReused() {
        try (TestHost t = new TestHost()) {
            RevisionViewer viewer = openRevisions(t, t.host.swimlanes);
            RevisionsModel model = (RevisionsModel) t.host.binder.findAllPages().get(0).getContent();
            // The model holds revisions newest first, so for the two seeded revisions the order is
            // 2 then 1.
            assertEquals(List.of(2, 1), model.getRevisionInfos().stream().map(MTRevisionInfo::getRevision).toList());
            @SuppressWarnings("unchecked")
            JList<MTRevisionInfo> list = find(viewer, JList.class).get(0);
            assertEquals(List.of(2, 1), onEdt(() -> IntStream.range(0, list.getModel().getSize())
                    .mapToObj(i -> list.getModel().getElementAt(i).getRevision()).toList()));
            // The header label and the viewer's name both carry the model's title.
            assertEquals("Revisions of Reporting lanes", find(viewer, JLabel.class).get(0).getText());
            assertEquals("Revisions of Reporting lanes", onEdt(viewer::getName));

            t.host.shell.edit(t.host.swimlanes, "revisions");
            // An empty task on the event thread flushes the events queued by the second edit, so a
            // reload it started would already show as busy.
            edt(() -> { });
            assertFalse(t.host.shell.isBusy(), "a second load was started");
            // Opening the same model again reuses its page instead of adding a second one.
            assertEquals(1, t.host.binder.findAllPages().size());
        }
    }

    @Test
    void receiptsAreSearchableAndARevisionWithoutNotificationsSaysSo() {
        try (TestHost t = new TestHost()) {
            RevisionViewer viewer = openRevisions(t, t.host.swimlanes);
            // The search field appears only once the receipts have loaded, so waiting for it also
            // waits for the data.
            UITableSearch search = waitForIn(viewer, UITableSearch.class);
            NotificationReceiptsPanel receipts = find(viewer, NotificationReceiptsPanel.class).get(0);
            JTable table = receipts.getTable();
            assertEquals(2, onEdt(table::getRowCount));
            // The combo's first entry summarises the publication: its number, the channel in
            // brackets, and how many receipts were confirmed, here 1 of 2.
            assertTrue(onEdt(() -> find(receipts, JComboBox.class).get(0).getItemAt(0).toString())
                    .matches("Publication \\d+ \\(web\\): 1 of 2 confirmed"));
            // Row order is not fixed, so the test looks up which row holds dora before checking
            // selections.
            int dora = onEdt(() -> "dora@example.com".equals(table.getValueAt(0, 0)) ? 0 : 1);

            // Searching selects the matching rows rather than filtering the table; "dahl" selects
            // only dora's row.
            edt(() -> search.setText("dahl"));
            assertArrayEquals(new int[] {dora}, onEdt(table::getSelectedRows));
            // Matching ignores case: "EXAMPLE.com" selects both rows.
            edt(() -> search.setText("EXAMPLE.com"));
            assertEquals(2, onEdt(table::getSelectedRowCount));
            // A term with no match leaves no row selected.
            edt(() -> search.setText("nobody"));
            assertEquals(0, onEdt(table::getSelectedRowCount));

            // Revision 1 got no notification, while the model has subscribers.
            edt(() -> find(viewer, JList.class).get(0).setSelectedIndex(1));
            // The receipts panel is replaced by the no-notifications panel for that revision.
            waitForIn(viewer, NoNotificationsPanel.class);
            assertTrue(find(viewer, NotificationReceiptsPanel.class).isEmpty());
        }
    }

    @Test
    void aReceiptWhoseSubscriberIsGoneEndsTheLoading() {
        // The receipt names a subscriber that was never saved, so the store does not find it.
        try (TestHost t = new TestHost(h -> ((MemoryNotificationStore.Notification) h.store.getNotificationStore()
                .findNotificationModels(h.swimlanes.getUUID()).get(0))
                .addReceipt(h.store.getServer().createSubscriber("gone@example.com"), null))) {
            RevisionViewer viewer = openRevisions(t, t.host.swimlanes);
            // Loading must finish even when a receipt's subscriber cannot be found; the test fails
            // by timeout if the loading panel stays.
            waitFor(() -> find(viewer, LoadingPanel.class).isEmpty(), "loading ended");
            // With a receipt whose subscriber is missing, no receipts table is shown.
            assertTrue(find(viewer, NotificationReceiptsPanel.class).isEmpty());
        }
    }

    @Test
    void noSubscribersLinkOpensThePopupAndReloadsAfterSaving() {
        try (TestHost t = new TestHost()) {
            // The frame stands partly left of the screen, so that a popup at the link fits on it unmoved.
            edt(() -> {
                t.host.shell.getShellFrame().setLocation(-400, 0);
                t.host.shell.getShellFrame().setVisible(true);
            });
            RevisionViewer viewer = openRevisions(t, t.host.process);
            // In the no-subscribers panel the second label is the clickable link.
            JLabel link = find(waitForIn(viewer, NoSubscribersPanel.class), JLabel.class).get(1);
            // getLocationOnScreen throws unless the component is showing, hence the wait.
            waitFor(link::isShowing, "link shown");
            Point at = onEdt(link::getLocationOnScreen);
            edt(() -> {
                // The click is handed straight to the link's listeners at point (1, 1) in link
                // coordinates, bypassing the event queue.
                MouseEvent click = new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false);
                for (MouseListener l : link.getMouseListeners()) {
                    l.mouseClicked(click);
                }
            });
            JDialog popup = popup(3);
            // The popup is expected at the link's screen position plus the click offset, (1, 1).
            at.translate(1, 1);
            assertEquals(at, onEdt(popup::getLocationOnScreen), "the popup opens where the link was clicked");
            toggle(all(popup), "erik@example.com");
            confirm(popup);
            // Saving reloads the page; the process now has a subscriber but no notification, so
            // the no-notifications panel replaces the no-subscribers one.
            waitForIn(viewer, NoNotificationsPanel.class);
            assertEquals(1, storedSubscribers(t, t.host.process).size());
        }
    }

    @Test
    void noSubscribersLinkNeedsManageWorkflow() {
        try (TestHost t = new TestHost(h -> h.store.setCurrentUser(h.otherUser))) {
            RevisionViewer viewer = openRevisions(t, t.host.process);
            JLabel link = find(waitForIn(viewer, NoSubscribersPanel.class), JLabel.class).get(1);
            // For the other user the link stays hidden, so the popup cannot be opened from the
            // page.
            assertFalse(onEdt(link::isVisible));
        }
    }

    @Test
    void subscribersPopupCreatesEditsAndSavesTheSelection() {
        try (TestHost t = new TestHost()) {
            AtomicReference<Set<Long>> storedOnSave = new AtomicReference<>();
            AtomicReference<Object> saved = new AtomicReference<>();
            // The onSave callback records the stored subscribers at the moment it runs, so the
            // final assertion proves the selection is written before onSave is called.
            t.host.shell.edit(t.host.process, 100, 100, "subscribers", m -> {
                storedOnSave.set(storedSubscribers(t, t.host.process));
                saved.set(m);
            });
            JDialog popup = popup(3);
            JList<MTSubscriber> all = all(popup);
            toggle(all, "dora@example.com");

            JDialog form = openEditor(button(popup, "Create subscriber"), "Create subscriber");
            fill(form, "email", "fia@localhost");
            fill(form, "firstName", "Fia");
            // An e-mail without a proper domain is rejected: the form stays open and the store
            // still holds three subscribers.
            edt(() -> form.getRootPane().getDefaultButton().doClick());
            assertTrue(onEdt(form::isShowing), "a bad e-mail was accepted");
            assertEquals(3, t.host.store.getNotificationStore().allSubscribers().size());
            fill(form, "email", "fia@example.com");
            edt(() -> form.getRootPane().getDefaultButton().doClick());
            // The new subscriber is added to the open checklist without reopening the popup.
            waitFor(() -> all.getModel().getSize() == 4, "created subscriber listed");
            // The created subscriber is appended after the three existing ones, at index 3.
            MTSubscriber fia = t.host.store.getNotificationStore().allSubscribers().get(3);
            assertEquals("fia@example.com", fia.getEmail());

            edt(() -> all.setSelectedValue(t.host.subscriber, false));
            // The edit dialog is titled with the subscriber's full name.
            JDialog edit = openEditor(button(popup, "Edit..."), "Dora Dahl");
            fill(edit, "lastName", "Dahlberg");
            edt(() -> edit.getRootPane().getDefaultButton().doClick());
            waitFor(() -> t.host.store.getNotificationStore().findSubscribers(List.of(t.host.subscriber.getId()))
                    .get(0).getLastName().get().equals("Dahlberg"), "edited subscriber saved");

            confirm(popup);
            waitFor(() -> saved.get() != null, "onSave called");
            assertSame(t.host.process, saved.get());
            // The saved selection holds the toggled subscriber and the newly created one.
            assertEquals(Set.of(t.host.subscriber.getId(), fia.getId()), storedOnSave.get());
        }
    }

    @Test
    void confirmingAnUnchangedSelectionWritesNothingButCallsOnSave() {
        try (TestHost t = new TestHost()) {
            AtomicInteger changes = new AtomicInteger();
            AtomicReference<Object> saved = new AtomicReference<>();
            t.host.shell.edit(t.host.swimlanes, 100, 100, "subscribers", saved::set);
            JDialog popup = popup(3);
            // The change listener is added only after the popup has loaded, so only writes caused
            // by confirming are counted.
            t.host.store.onChange(changes::incrementAndGet);
            confirm(popup);
            waitFor(() -> saved.get() != null, "onSave called");
            // Confirming an untouched selection makes no store change, yet onSave still runs and
            // the model keeps its two subscribers.
            assertEquals(0, changes.get());
            assertEquals(2, storedSubscribers(t, t.host.swimlanes).size());
        }
    }

    @Test
    void uncheckingASubscriberAsksAndRemovesIt() {
        try (TestHost t = new TestHost()) {
            t.host.shell.edit(t.host.store.getModelStore().findModel(t.host.swimlanes.getID()), 100, 100, "subscribers", m -> { });
            JDialog popup = popup(3);
            // Unchecking opens a modal confirmation, so the toggle is posted later and the test
            // thread answers the dialog.
            SwingUtilities.invokeLater(() -> toggle(all(popup), "erik@example.com"));
            assertEquals("Do you want to remove the subscriber Erik Ek?", answerMessage());
            // After the confirmation the subscriber is deleted from the store, leaving two of the
            // three.
            waitFor(() -> t.host.store.getNotificationStore().allSubscribers().size() == 2, "subscriber removed");
        }
    }
}
