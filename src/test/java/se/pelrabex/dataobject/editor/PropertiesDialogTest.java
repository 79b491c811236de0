/*
 * Tests the PropertiesDialog's general behaviour through a TestHost: which tab buttons show for
 * each kind of object, and how the open context picks and remembers a tab. Other tests cover
 * locking on load and release on close, reloads when revisions change, validation that refuses OK,
 * saving and loading values again, and the questions asked when a changed dialog is closed. Static
 * helpers read the tab buttons of the UIButtonBar and find header components placed directly in
 * the content pane. They also drive JOptionPane questions by pressing buttons later, so a modal
 * question cannot block the test thread. Saved results are checked through stored(), which loads
 * the object from the store again.
 */
package se.pelrabex.dataobject.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.dataobject.editor.TestHost.edt;
import static se.pelrabex.dataobject.editor.TestHost.find;
import static se.pelrabex.dataobject.editor.TestHost.onEdt;
import static se.pelrabex.dataobject.editor.TestHost.waitFor;
import static se.pelrabex.dataobject.editor.TestHost.windows;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import se.pelrabex.dataobject.editor.model.AttributeModel;
import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.dataobject.editor.view.GroupedDescriptionPanel;
import se.pelrabex.dataobject.editor.view.PropertiesDialog;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.host.HostTypes;
import se.pelrabex.host.MemoryLanguage;
import se.pelrabex.host.MemoryModel;
import se.pelrabex.host.MemoryObject;
import se.pelrabex.host.MemorySymbol;
import se.pelrabex.mt.ui.buttons.UIButtonBar;

class PropertiesDialogTest {

    /**
     * The label of the button offered for a locked revision; it is found by this exact text.
     */
    private static final String EDIT_LOCKED = "Edit locked revision";

    /** The action commands of the tab buttons shown in the dialog's button bar. */
    static Set<String> tabs(PropertiesDialog d) {
        UIButtonBar bar = find(d, UIButtonBar.class).get(0);
        // Hidden toggle buttons are left out, and the TreeSet lets the tests compare the tabs as a
        // set, in any order.
        return onEdt(() -> find(bar, JToggleButton.class).stream().filter(AbstractButton::isVisible)
                .map(AbstractButton::getActionCommand).collect(Collectors.toCollection(TreeSet::new)));
    }

    static String selectedTab(PropertiesDialog d) {
        UIButtonBar bar = find(d, UIButtonBar.class).get(0);
        return onEdt(() -> find(bar, JToggleButton.class).stream().filter(AbstractButton::isSelected)
                .map(AbstractButton::getActionCommand).findFirst().orElse(null));
    }

    static List<Window> dialogs() {
        return windows(w -> w instanceof PropertiesDialog);
    }

    static JButton button(PropertiesDialog d, String text) {
        // Matches the exact button text only, and throws when no button has it.
        return find(d, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    static boolean shows(PropertiesDialog d, String text) {
        return onEdt(() -> button(d, text).isVisible());
    }

    /** Presses later: the press may show a modal question that blocks the event thread. */
    static void press(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    /** The header's component of that type, outside the tabs. */
    static <T extends JComponent> T header(PropertiesDialog d, Class<T> type) {
        // Keeping only direct children of the content pane leaves out components of the same type
        // inside the tabs.
        return find(d.getContentPane(), type).stream().filter(c -> c.getParent() == d.getContentPane()).findFirst().orElseThrow();
    }

    static JTextField titleField(PropertiesDialog d) {
        return header(d, JTextField.class);
    }

    static JToggleButton translatedButton(PropertiesDialog d) {
        return header(d, JToggleButton.class);
    }

    static void showTab(PropertiesDialog d, String command) {
        UIButtonBar bar = find(d, UIButtonBar.class).get(0);
        edt(() -> find(bar, JToggleButton.class).stream().filter(b -> command.equals(b.getActionCommand())).findFirst()
                .orElseThrow().doClick());
    }

    static List<JOptionPane> questions() {
        // Every JDialog that is not a PropertiesDialog counts as a question window, and all its
        // option panes are collected.
        return windows(w -> w instanceof JDialog && !(w instanceof PropertiesDialog)).stream()
                .flatMap(w -> find((JDialog) w, JOptionPane.class).stream()).collect(Collectors.toList());
    }

    /** Waits for the one modal message or question that is showing. */
    static JOptionPane question() {
        waitFor(() -> !questions().isEmpty(), "a message");
        List<JOptionPane> shown = questions();
        // Exactly one question must show; a second one fails the test.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    /** Presses the option ("yes", "no", "cancel", "ok") of the showing message and waits for it to go. */
    static void answer(JOptionPane pane, String option) {
        // The button text comes from the look and feel in the pane's locale: "no", for example,
        // reads the key OptionPane.noButtonText.
        String text = UIManager.getString("OptionPane." + option + "ButtonText", pane.getLocale());
        press(find(pane, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow());
        waitFor(() -> !pane.isShowing(), "message answered");
    }

    static String titleOf(JOptionPane pane) {
        return onEdt(() -> ((JDialog) SwingUtilities.getWindowAncestor(pane)).getTitle());
    }

    static void closed(PropertiesDialog d) {
        waitFor(() -> !d.isShowing(), "dialog closed");
    }

    static void cancelUnchanged(PropertiesDialog d) {
        // For a dialog without changes only: with changes a question would appear, and closed
        // would keep waiting.
        press(button(d, "Cancel"));
        closed(d);
    }

    /** Opens the dialog by a second request, with a new window, and waits for its load. */
    static PropertiesDialog next(PropertiesDialog old) {
        // The model is checked for null because a new dialog window can exist before its model is
        // set, and it must also be loaded.
        waitFor(() -> dialogs().stream().anyMatch(w -> w != old && ((PropertiesDialog) w).getModel() != null
                && ((PropertiesDialog) w).getModel().isLoaded()), "second dialog loaded");
        return (PropertiesDialog) dialogs().stream().filter(w -> w != old).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    static <T extends MemoryObject> T stored(T obj) {
        // Loads a fresh copy from the store; any object that is not a symbol is treated as a
        // model.
        return obj instanceof MemorySymbol s ? (T) s.load() : (T) ((MemoryModel) obj).load();
    }

    @Test
    void opensTheTabsThatApplyToSymbolModelAndVertex() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog d = t.openProperties(t.host.task, "");
            assertEquals(Set.of("attributes", "description", "documents", "raci", "used-in"), tabs(d));
            edt(d::dispose);
            d = t.openProperties(t.host.process, "");
            assertEquals(Set.of("attributes", "description", "documents"), tabs(d));
            edt(d::dispose);
            d = t.openProperties(t.host.swimlanes, "");
            assertEquals(Set.of("description", "documents", "swimlanes"), tabs(d));
            edt(d::dispose);
            d = t.openProperties(t.host.webComponent, "");
            assertEquals(Set.of("component", "description", "documents", "used-in"), tabs(d));
            edt(d::dispose);

            // place returns a vertex of the task in the process, and the dialog edits the task
            // itself.
            d = t.openProperties(t.host.store.place(t.host.task, t.host.process, false), "");
            assertEquals(Set.of("attributes", "description", "documents", "raci", "used-in"), tabs(d));
            assertEquals(t.host.task, d.getModel().getDataObject());
            assertTrue(onEdt(d.getModel()::isEditable));
            edt(d::dispose);
            // A vertex in a draft offers no used-in tab; one in a new model is read-only.
            MemoryModel draft = t.host.store.seed(t.host.process, m -> m.setWorkflowState(WorkflowState.DRAFT));
            // In a draft model the vertex gets no used-in tab, and in a model in the NEW state it
            // is not editable.
            d = t.openProperties(t.host.store.place(t.host.task, draft, false), "");
            assertFalse(tabs(d).contains("used-in"));
            edt(d::dispose);
            MemoryModel fresh = t.host.store.seed(t.host.process, m -> m.setWorkflowState(WorkflowState.NEW));
            d = t.openProperties(t.host.store.place(t.host.task, fresh, false), "");
            assertFalse(onEdt(d.getModel()::isEditable));
        }
    }

    @Test
    void contextPicksTheTabRepeatOpensNothingAndTheLastTabIsRemembered() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog d = t.openProperties(t.host.process, "");
            // With an empty context a process opens on the description tab.
            assertEquals("description", onEdt(d::getContext));
            cancelUnchanged(d);

            // The part before "|" picks the tab.
            d = t.openProperties(t.host.task, "documents|main");
            assertEquals("documents", onEdt(d::getContext));
            assertEquals("documents", selectedTab(d));
            // The same request again opens nothing. The empty edt call lets queued events run
            // before the dialogs are counted.
            t.host.shell.edit(t.host.task, "documents|main");
            edt(() -> { });
            assertEquals(List.of(d), dialogs());
            cancelUnchanged(d);

            // The tab shown last is remembered: an empty context now opens on documents rather
            // than description.
            d = t.openProperties(t.host.process, "");
            assertEquals("documents", onEdt(d::getContext));
            assertEquals("documents", selectedTab(d));
        }
    }

    @Test
    void closingOrStoppingAllEndsEditingSoAnEqualRequestOpensANewDialog() {
        try (TestHost t = new TestHost()) {
            // This editor reports editing once the dialog opens, so the factory returns the same
            // editor the shell uses for this task.
            DataObjectEditor editor = (DataObjectEditor) t.factory.getEditor(t.factory.getSupport(t.host.task, ""));
            PropertiesDialog d = t.openProperties(t.host.task, "");
            assertTrue(onEdt(editor::isEditing));
            cancelUnchanged(d);
            // Editing ends only some time after the last dialog closes, so it is waited for.
            waitFor(() -> !editor.isEditing(), "editing ended with the last dialog");

            d = t.openProperties(t.host.task, "");
            // Later: the dialog that opens is modal.
            SwingUtilities.invokeLater(() -> {
                // stopAll ends editing, so an equal startEdit opens a new dialog instead of
                // reusing the old one; next waits for that dialog.
                editor.stopAll();
                editor.startEdit(t.factory.getSupport(t.host.task, ""), 0, 0);
            });
            d = next(d);
            SwingUtilities.invokeLater(() -> {
                // stopAllDeactivated must end editing the same way, so another equal request opens
                // another new dialog.
                editor.stopAllDeactivated();
                editor.startEdit(t.factory.getSupport(t.host.task, ""), 0, 0);
            });
            next(d);
        }
    }

    @Test
    void aSaveRefusedWhileDeactivatingFailsTheDeactivation() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog d = t.openProperties(t.host.task, "");
            // The dialog holds an unsaved change, and another user's lock makes saving it fail.
            // deactivate reports that failure as a CompletionException.
            edt(() -> d.getModel().setTitle("Renamed"));
            t.host.store.lockAs(t.host.task, t.host.otherUser);
            assertThrows(CompletionException.class, () -> t.factory.deactivate(null, Map.of()));
        }
    }

    @Test
    void loadLocksTheObjectAndCloseReleasesIt() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog d = t.openProperties(t.host.task, "");
            // Loading takes the lock for the current test user.
            assertEquals(Optional.of("anna"), t.host.store.getLockHolder(t.host.task));
            assertTrue(onEdt(d.getModel()::isEditable));
            assertTrue(onEdt(titleField(d)::isEnabled));
            cancelUnchanged(d);
            // The lock is released only some time after the dialog closes.
            waitFor(() -> t.host.store.getLockHolder(t.host.task).isEmpty(), "lock released");
        }
    }

    @Test
    void objectLockedByAnotherUserOpensReadOnly() {
        try (TestHost t = new TestHost()) {
            t.host.store.lockAs(t.host.task, t.host.otherUser);
            PropertiesDialog d = t.openProperties(t.host.task, "");
            assertFalse(onEdt(d.getModel()::isEditable));
            assertFalse(onEdt(titleField(d)::isEnabled));
            // A dialog that opens read-only because of another user's lock asks no question.
            assertTrue(questions().isEmpty());
        }
    }

    @Test
    void revisionCreatedOrLockedElsewhereReloadsTheDialog() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog d = t.openProperties(t.host.process, "");
            GeneralPropertyModel model = d.getModel();
            assertEquals("1", onEdt(model::getRevision));
            MemoryModel second = t.host.store.createRevision(t.host.process);
            // A new revision made in the store reloads the open dialog, which then shows revision
            // 2 and stays editable.
            waitFor(() -> model.isLoaded() && "2".equals(model.getRevision()), "reloaded revision 2");
            assertTrue(onEdt(model::isEditable));
            t.host.store.lockRevision(second);
            // Locking that revision reloads the dialog again, this time as not editable.
            waitFor(() -> model.isLoaded() && !model.isEditable(), "reloaded locked revision");
            assertTrue(onEdt(model::isRevisionLocked));
        }
    }

    @Test
    void objectThatCannotBeLoadedClosesWithAccessDenied() {
        try (TestHost t = new TestHost()) {
            // With permissions switched on and every flag false, the load fails: a message shows
            // and no dialog stays open.
            t.host.store.getCurrentRepository().setEnablePermissions(true);
            t.host.store.seed(t.host.task, s -> s.setPermissions(new MemoryObject.Permissions(false, false, false, false, false, false)));
            t.host.shell.edit(t.host.task, "");
            JOptionPane message = question();
            assertEquals("The object could not be opened. You may not have permission to view it.", message.getMessage());
            assertTrue(dialogs().isEmpty());
            answer(message, "ok");
            // The closed dialog no longer follows the object's revisions.
            t.host.store.createRevision(t.host.task);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            assertTrue(questions().isEmpty());
        }
    }

    @Test
    void titleShowsSoftHyphenAsNotSignAndSavesItBack() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog d = t.openProperties(t.host.task, "");
            JTextField title = titleField(d);
            // The stored title holds a soft hyphen (U+00AD). The field shows it as a not sign
            // (U+00AC), and the window title leaves it out entirely.
            assertEquals("Write\u00ACreport", onEdt(title::getText));
            assertEquals("Writereport", onEdt(d::getTitle));
            assertFalse(onEdt(translatedButton(d)::isVisible));
            edt(() -> {
                title.setCaretPosition(2);
                // The platform's menu shortcut key with minus is the key stroke the title field
                // binds.
                KeyStroke ctrlMinus = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
                Object key = title.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(ctrlMinus);
                // The bound action is invoked directly, so the field does not need focus. With the
                // caret at 2 it inserts a mark: "Write¬report" becomes "Wr¬ite¬report".
                title.getActionMap().get(key).actionPerformed(new ActionEvent(title, ActionEvent.ACTION_PERFORMED, null));
            });
            assertEquals("Wr\u00ACite\u00ACreport", onEdt(title::getText));
            assertEquals("Wr\u00ACite\u00ACreport", onEdt(d.getModel()::getTitle));
            assertEquals("Writereport *", onEdt(d::getTitle));
            press(button(d, "OK"));
            closed(d);
            // On save each not sign becomes a soft hyphen again.
            assertEquals("Wr\u00ADite\u00ADreport", stored(t.host.task).getRawTitle());
        }
    }

    @Test
    void translatedToggleShowsInAnotherLanguageAndIsSavedForIt() {
        try (TestHost t = new TestHost()) {
            MemoryLanguage english = (MemoryLanguage) t.host.store.getCurrentLanguage();
            MemoryLanguage swedish = t.host.store.addLanguage("Svenska", false);
            // A second language is made current, and the role's translated flag is set under it.
            t.host.store.setCurrentLanguage(swedish);
            PropertiesDialog d = t.openProperties(t.host.role, "");
            JToggleButton translated = translatedButton(d);
            assertTrue(onEdt(() -> translated.isVisible() && translated.isEnabled()));
            press(translated);
            waitFor(() -> d.getModel().isTranslated(), "translated set");
            press(button(d, "OK"));
            closed(d);
            assertTrue(stored(t.host.role).isTranslated());
            // The translated flag is kept per language, so under the first language it still reads
            // false.
            t.host.store.setCurrentLanguage(english);
            assertFalse(stored(t.host.role).isTranslated());
        }
    }

    @Test
    void okRefusesAReferenceIDOrPrefixInUseAndAnInvalidField() {
        try (TestHost t = new TestHost()) {
            // The role takes "R-1" and "RP", so the task using either one collides.
            t.host.store.seed(t.host.role, r -> {
                r.setReferenceID("R-1");
                r.setPrefix("RP");
            });
            PropertiesDialog d = t.openProperties(t.host.task, "");
            GeneralPropertyModel model = d.getModel();
            edt(() -> model.setReferenceID("R-1"));
            press(button(d, "OK"));
            JOptionPane refused = question();
            assertEquals("The reference ID is already in use. Please enter another one.", refused.getMessage());
            // Refusals show in a message titled "Validation error".
            assertEquals("Validation error", titleOf(refused));
            answer(refused, "ok");

            edt(() -> {
                // The reference ID is cleared so that the next refusal comes from the prefix
                // alone.
                model.setReferenceID("");
                model.setPrefix("RP");
            });
            press(button(d, "OK"));
            refused = question();
            assertEquals("The prefix is already in use. Please enter another one.", refused.getMessage());
            answer(refused, "ok");

            edt(() -> {
                model.setPrefix("TP");
                // A validation text set on the Note attribute becomes the message of the refusal.
                model.getAttributes().stream().filter(a -> a.getTitle().equals("Note")).findFirst().orElseThrow()
                        .setValidation("Note must be short");
            });
            press(button(d, "OK"));
            refused = question();
            assertEquals("Note must be short", refused.getMessage());
            answer(refused, "ok");
            assertTrue(d.isShowing());
            // None of the refused OK presses saved anything, so the stored prefix is still empty.
            assertEquals("", stored(t.host.task).getPrefix());
        }
    }

    @Test
    void okSavesAndTheValuesAreThereOnTheNextLoad() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog d = t.openProperties(t.host.task, "");
            showTab(d, "attributes");
            GroupedDescriptionPanel fields = find(d, GroupedDescriptionPanel.class).get(0);
            // The first text field in the attributes panel is the Note field.
            JTextField note = find(fields, JTextField.class).get(0);
            edt(() -> {
                note.setText("Due on Friday");
                d.getModel().setReferenceID("T-1");
                d.getModel().setPrefix("TP");
            });
            press(button(d, "OK"));
            closed(d);
            MemorySymbol saved = stored(t.host.task);
            assertEquals("T-1", saved.getReferenceID());
            assertEquals("TP", saved.getPrefix());
            assertEquals("Due on Friday", saved.getAttribute(t.host.note).getData());

            PropertiesDialog again = t.openProperties(t.host.task, "");
            assertEquals("T-1", onEdt(again.getModel()::getReferenceID));
            assertEquals("TP", onEdt(again.getModel()::getPrefix));
            assertEquals("Due on Friday", onEdt(() -> again.getModel().getAttributes().stream()
                    .filter(a -> a.getTitle().equals("Note")).map(AttributeModel::getText).findFirst().orElseThrow()));
            // A freshly loaded dialog reports no changes, even though its values differ from the
            // defaults.
            assertFalse(onEdt(again.getModel()::isChanged));
        }
    }

    @Test
    void renamingASymbolRenamesTheBreakdownModelsThatCarriedItsOldTitle() {
        try (TestHost t = new TestHost()) {
            // Both models are breakdowns of the role, but only the one titled "Writer", the role's
            // current title, should follow the rename.
            MemoryModel same = t.host.store.addModel(HostTypes.PROCESS_MODEL, "Writer");
            MemoryModel other = t.host.store.addModel(HostTypes.PROCESS_MODEL, "Writing guide");
            t.host.store.setBreakdown(same, t.host.role);
            t.host.store.setBreakdown(other, t.host.role);
            PropertiesDialog d = t.openProperties(t.host.role, "");
            edt(() -> titleField(d).setText("Author"));
            press(button(d, "OK"));
            closed(d);
            assertEquals("Author", stored(t.host.role).getTitle());
            assertEquals("Author", stored(same).getTitle());
            assertEquals("Writing guide", stored(other).getTitle());
        }
    }

    @Test
    void cancelWithChangesAsksAndCancelKeepsTheDialogAndNoDiscards() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog d = t.openProperties(t.host.role, "");
            edt(() -> titleField(d).setText("Author"));
            press(button(d, "Cancel"));
            JOptionPane ask = question();
            // A second close request while the question is open asks nothing more.
            press(button(d, "Cancel"));
            edt(() -> { });
            assertEquals(1, questions().size());
            // Answering cancel keeps the dialog open with the edited title.
            answer(ask, "cancel");
            edt(() -> { });
            assertTrue(d.isShowing());
            assertEquals("Author", onEdt(d.getModel()::getTitle));

            press(button(d, "Cancel"));
            // Answering no closes the dialog without saving, so the stored title is unchanged.
            answer(question(), "no");
            closed(d);
            assertEquals("Writer", stored(t.host.role).getTitle());
        }
    }

    @Test
    void closingTheWindowWithChangesAndYesSaves() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog d = t.openProperties(t.host.role, "");
            edt(() -> titleField(d).setText("Author"));
            // The WINDOW_CLOSING event is posted later because it raises a modal question;
            // answering yes saves before the dialog closes.
            SwingUtilities.invokeLater(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
            answer(question(), "yes");
            closed(d);
            assertEquals("Author", stored(t.host.role).getTitle());
        }
    }

    @Test
    void editLockedRevisionOpensTheObjectAgainInThatMode() {
        try (TestHost t = new TestHost()) {
            // The setting is on and the process revision is locked, so the dialog opens read-only
            // and offers the button.
            t.host.config.setEditLockedRevisionsEnabled(true);
            t.host.store.lockRevision(t.host.process);
            PropertiesDialog d = t.openProperties(t.host.process, "documents");
            assertFalse(onEdt(d.getModel()::isEditable));
            assertTrue(shows(d, EDIT_LOCKED));
            press(button(d, EDIT_LOCKED));
            // The button opens a second dialog in edit-locked mode on the same tab and closes the
            // first one. Saving from it keeps the revision locked.
            PropertiesDialog locked = next(d);
            closed(d);
            assertTrue(onEdt(locked.getModel()::isEditLockedRevision));
            assertTrue(onEdt(locked.getModel()::isEditable));
            assertFalse(shows(locked, EDIT_LOCKED));
            assertEquals("documents", onEdt(locked::getContext));
            edt(() -> titleField(locked).setText("Reporting"));
            press(button(locked, "OK"));
            closed(locked);
            assertEquals("Reporting", stored(t.host.process).getTitle());
            assertTrue(stored(t.host.process).isRevisionLocked());
        }
    }

    @Test
    void editLockedRevisionNeedsSettingPrivilegeWriteAccessAndALockedRevision() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog d = t.openProperties(t.host.role, "");
            assertFalse(shows(d, EDIT_LOCKED), "revision not locked");
            cancelUnchanged(d);
            // Each open below changes one condition: first the revision is locked, then the
            // setting is switched on, and only then does the button show.
            t.host.store.lockRevision(t.host.role);
            d = t.openProperties(t.host.role, "");
            assertFalse(shows(d, EDIT_LOCKED), "setting off");
            cancelUnchanged(d);
            t.host.config.setEditLockedRevisionsEnabled(true);
            d = t.openProperties(t.host.role, "");
            assertTrue(shows(d, EDIT_LOCKED));
            cancelUnchanged(d);

            // A read-only view keeps the lock its load took; bo must not find it locked by anna.
            t.host.store.releaseLockOf(t.host.role);
            // Switching to a user without the needed privilege hides the button.
            t.host.store.setCurrentUser(t.host.store.user("bo"));
            d = t.openProperties(t.host.role, "");
            assertFalse(shows(d, EDIT_LOCKED), "no EDIT_APPROVED");
            cancelUnchanged(d);
            t.host.store.setCurrentUser(t.host.user);
            // A lock held by another user hides the button as well.
            t.host.store.lockAs(t.host.role, t.host.otherUser);
            d = t.openProperties(t.host.role, "");
            assertFalse(shows(d, EDIT_LOCKED), "locked by another user");
            cancelUnchanged(d);
            t.host.store.releaseLockOf(t.host.role);
            t.host.store.getCurrentRepository().setEnablePermissions(true);
            // With permissions switched on and write access off, the button stays hidden.
            t.host.store.seed(t.host.role, r -> r.setPermissions(new MemoryObject.Permissions(true, false, true, false, true, false)));
            d = t.openProperties(t.host.role, "");
            assertFalse(shows(d, EDIT_LOCKED), "no write access");
        }
    }
}
