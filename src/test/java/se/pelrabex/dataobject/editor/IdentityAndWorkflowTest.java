package se.pelrabex.dataobject.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.dataobject.editor.DescriptionAndDocumentsTest.button;
import static se.pelrabex.dataobject.editor.DescriptionAndDocumentsTest.ok;
import static se.pelrabex.dataobject.editor.DescriptionAndDocumentsTest.recordEdits;
import static se.pelrabex.dataobject.editor.DescriptionAndDocumentsTest.show;
import static se.pelrabex.dataobject.editor.TestHost.edt;
import static se.pelrabex.dataobject.editor.TestHost.find;
import static se.pelrabex.dataobject.editor.TestHost.onEdt;
import static se.pelrabex.dataobject.editor.TestHost.waitFor;
import static se.pelrabex.dataobject.editor.TestHost.windows;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.LineBorder;

import org.junit.jupiter.api.Test;

import se.pelrabex.dataobject.editor.view.GeneralPropertyPanel;
import se.pelrabex.dataobject.editor.view.PropertiesDialog;
import se.pelrabex.dataobject.editor.view.WorkflowPanel;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.host.MemoryModel;
import se.pelrabex.host.MemorySymbol;
import se.pelrabex.mt.ui.checklist.UIChecklist;

/** Jobs 17 and 18, behind the licence: identity, revision and permission group; workflow roles. */
class IdentityAndWorkflowTest {

    private static final ResourceBundle I18N = ResourceBundle.getBundle("i18n");

    @Test
    void identityAndPermissionGroupAreSaved() {
        try (TestHost t = new TestHost(true, h -> h.store.getCurrentRepository().setEnablePermissions(true))) {
            PropertiesDialog d = t.openProperties(t.host.task, "general");
            GeneralPropertyPanel panel = show(d, "general", GeneralPropertyPanel.class);
            List<JFormattedTextField> fields = find(panel, JFormattedTextField.class);
            JToggleButton lock = find(panel, JToggleButton.class).get(0);
            @SuppressWarnings("unchecked")
            JComboBox<MTPermissionGroup> groups = find(panel, JComboBox.class).get(0);
            assertTrue(onEdt(() -> groups.isShowing() && groups.isEnabled()));
            edt(() -> {
                fields.get(0).setText("REF-1.a");
                fields.get(1).setText("P:1/(a)");
                lock.doClick();
                groups.setSelectedIndex(1);
            });
            assertFalse(onEdt(fields.get(1)::isEnabled));
            ok(d);

            MemorySymbol saved = t.host.task.load();
            assertEquals("REF-1.a", saved.getReferenceID());
            assertEquals("P:1/(a)", saved.getPrefix());
            assertTrue(saved.isPrefixLocked());
            assertEquals("Editors", saved.getGroup().getTitle());
        }
    }

    @Test
    void identityFieldsRefuseTooLongOrBadInput() {
        try (TestHost t = new TestHost(true)) {
            PropertiesDialog d = t.openProperties(t.host.task, "general");
            List<JFormattedTextField> fields = find(show(d, "general", GeneralPropertyPanel.class), JFormattedTextField.class);
            JFormattedTextField id = fields.get(0);
            JFormattedTextField prefix = fields.get(1);
            edt(() -> {
                id.setText("x".repeat(128));
                id.setText("x".repeat(129));
                prefix.setText("p".repeat(21));
            });
            assertEquals(128, onEdt(() -> id.getText().length()));
            assertEquals("", onEdt(prefix::getText));
            edt(() -> {
                prefix.setText("p".repeat(20));
                id.setText("AB 12");
            });
            assertEquals(20, onEdt(() -> prefix.getText().length()));
            assertEquals(128, onEdt(() -> id.getText().length()));
            assertEquals("x".repeat(128), d.getModel().getReferenceID());
        }
    }

    @Test
    void aForcedReferenceIdIsMarkedUntilGiven() {
        try (TestHost t = new TestHost(true, h -> h.config.setSymbolReferenceIDForced(true))) {
            PropertiesDialog d = t.openProperties(t.host.task, "general");
            JFormattedTextField id = find(show(d, "general", GeneralPropertyPanel.class), JFormattedTextField.class).get(0);
            assertTrue(onEdt(() -> id.getBorder() instanceof LineBorder b && Color.RED.equals(b.getLineColor())));
            edt(() -> id.setText("R1"));
            assertFalse(onEdt(() -> id.getBorder() instanceof LineBorder b && Color.RED.equals(b.getLineColor())));
        }
    }

    @Test
    void onlyUsersWithLockPrefixMayLockAndALockedPrefixIsReadOnly() {
        try (TestHost t = new TestHost(true, h -> {
            h.store.setCurrentUser(h.otherUser);
            h.store.seed(h.task, s -> {
                s.setPrefix("LOCKED");
                s.setPrefixLocked(true);
            });
        })) {
            PropertiesDialog d = t.openProperties(t.host.task, "general");
            GeneralPropertyPanel panel = show(d, "general", GeneralPropertyPanel.class);
            assertFalse(onEdt(() -> find(panel, JToggleButton.class).get(0).isVisible()));
            assertFalse(onEdt(() -> find(panel, JFormattedTextField.class).get(1).isEnabled()));
        }
    }

    @Test
    void viewRevisionsIsOfferedFromTheSecondRevision() {
        try (TestHost t = new TestHost(true)) {
            PropertiesDialog first = t.openProperties(t.host.process, "general");
            assertFalse(onEdt(() -> button(show(first, "general", GeneralPropertyPanel.class), "View revisions").isEnabled()));
            edt(first::dispose);

            PropertiesDialog second = t.openProperties(t.host.swimlanes, "general");
            List<Object[]> edits = recordEdits(t);
            edt(() -> button(show(second, "general", GeneralPropertyPanel.class), "View revisions").doClick());
            waitFor(() -> !edits.isEmpty(), "revisions requested");
            assertEquals(t.host.swimlanes.getUUID(), ((MemoryModel) edits.get(0)[0]).getUUID());
            assertEquals("revisions", edits.get(0)[1]);
        }
    }

    /** The four checklists of the workflow tab, loaded. */
    private static List<UIChecklist<?, ?>> checklists(PropertiesDialog d) {
        WorkflowPanel panel = show(d, "workflow", WorkflowPanel.class);
        @SuppressWarnings("unchecked")
        List<UIChecklist<?, ?>> lists = find(panel, UIChecklist.class).stream().map(c -> (UIChecklist<?, ?>) c).collect(Collectors.toList());
        assertEquals(4, lists.size());
        waitFor(() -> lists.stream().allMatch(c -> find(c, JList.class).get(1).getModel().getSize() > 0), "checklists loaded");
        return lists;
    }

    /** Ticks the item with this title in the checklist's list of all items. */
    private static void tick(UIChecklist<?, ?> checklist, String title) {
        edt(() -> {
            JList<?> all = find(checklist, JList.class).get(1);
            for (int i = 0; i < all.getModel().getSize(); i++) {
                Object item = all.getModel().getElementAt(i);
                String name = item instanceof MTUserHeader u ? u.getFullName() : ((MTSubscriber) item).getFullName().orElse("");
                if (name.equals(title)) {
                    all.setSelectedIndex(i);
                    all.getActionMap().get("toggleItem").actionPerformed(new ActionEvent(all, 0, ""));
                    return;
                }
            }
            throw new AssertionError("no item " + title);
        });
    }

    private static List<String> names(java.util.Collection<? extends MTUserHeader> users) {
        return users.stream().map(MTUserHeader::getUserId).sorted().collect(Collectors.toList());
    }

    @Test
    void workflowRolesAndSubscribersAreSaved() {
        try (TestHost t = new TestHost(true)) {
            PropertiesDialog d = t.openProperties(t.host.process, "workflow");
            List<UIChecklist<?, ?>> lists = checklists(d);
            tick(lists.get(0), "Bo Berg");
            tick(lists.get(1), "Carl Carlsson");
            tick(lists.get(2), "Anna Andersson");
            tick(lists.get(3), "Dora Dahl");
            ok(d);

            MemoryModel saved = t.host.process.load();
            assertEquals(List.of("bo"), names(saved.getMaintainers()));
            assertEquals(List.of("carl"), names(saved.getReviewers()));
            assertEquals(List.of("anna"), names(saved.getApprovers()));
            assertEquals(List.of("dora@example.com"), saved.getSubscribers().stream().map(MTSubscriber::getEmail).collect(Collectors.toList()));
        }
    }

    @Test
    void rolesOfAReadOnlyModelAreStillSaved() {
        try (TestHost t = new TestHost(true, h -> h.store.seed(h.process, m -> m.setWorkflowState(WorkflowState.APPROVED)))) {
            PropertiesDialog d = t.openProperties(t.host.process, "workflow");
            assertFalse(d.getModel().isEditable());
            tick(checklists(d).get(0), "Carl Carlsson");
            ok(d);
            assertEquals(List.of("carl"), names(t.host.process.load().getMaintainers()));
        }
    }

    @Test
    void aSubscriberWithABadEmailIsRefused() {
        try (TestHost t = new TestHost(true)) {
            int before = t.host.store.getNotificationStore().allSubscribers().size();
            PropertiesDialog d = t.openProperties(t.host.process, "workflow");
            UIChecklist<?, ?> subscribers = checklists(d).get(3);
            javax.swing.SwingUtilities.invokeLater(button(subscribers, I18N.getString("SubscriberEditor.create"))::doClick);
            Function<Window, JTextField> email = w -> find(w, JTextField.class).stream().filter(f -> "email".equals(f.getName())).findFirst().orElse(null);
            waitFor(() -> !windows(w -> w != d && email.apply(w) != null).isEmpty(), "subscriber form");
            Window form = windows(w -> w != d && email.apply(w) != null).get(0);
            edt(() -> {
                email.apply(form).setText("dora(at)example");
                button(form, javax.swing.UIManager.getString("OptionPane.okButtonText")).doClick();
            });
            assertTrue(onEdt(form::isShowing));
            assertNotEquals(null, onEdt(() -> email.apply(form).getToolTipText()));
            edt(form::dispose);
            assertEquals(before, t.host.store.getNotificationStore().allSubscribers().size());
        }
    }
}
