/*
 * Tests the RACI, web component, used-in and swimlanes tabs of the properties dialog through a
 * TestHost. Each test opens a PropertiesDialog for a seeded object at a named tab and lets the
 * shared show helper bring up that tab's panel. It then drives the panel's components on the event
 * thread and saves with ok. Saved results are checked by reloading the stored symbol or model.
 * Actions that may open modal dialogs are posted with invokeLater, so the test thread stays free
 * to wait for them or answer them.
 */
package se.pelrabex.dataobject.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.dataobject.editor.DescriptionAndDocumentsTest.answerMessage;
import static se.pelrabex.dataobject.editor.DescriptionAndDocumentsTest.button;
import static se.pelrabex.dataobject.editor.DescriptionAndDocumentsTest.ok;
import static se.pelrabex.dataobject.editor.DescriptionAndDocumentsTest.recordEdits;
import static se.pelrabex.dataobject.editor.DescriptionAndDocumentsTest.show;
import static se.pelrabex.dataobject.editor.TestHost.edt;
import static se.pelrabex.dataobject.editor.TestHost.find;
import static se.pelrabex.dataobject.editor.TestHost.onEdt;
import static se.pelrabex.dataobject.editor.TestHost.waitFor;
import static se.pelrabex.dataobject.editor.TestHost.windows;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import se.pelrabex.dataobject.editor.view.AddRelationPopup;
import se.pelrabex.dataobject.editor.view.PropertiesDialog;
import se.pelrabex.dataobject.editor.view.RACIPanel;
import se.pelrabex.dataobject.editor.view.SwimlanePanel;
import se.pelrabex.dataobject.editor.view.SwimlanesPanel;
import se.pelrabex.dataobject.editor.view.UsedInPanel;
import se.pelrabex.dataobject.editor.view.WebComponentPanel;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.host.HostTypes;
import se.pelrabex.host.MemorySwimlaneModel;
import se.pelrabex.host.MemorySymbol;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;
import se.pelrabex.mt.ui.text.UIBoundedTextField;

/** The RACI, web component, used-in and swimlanes tabs. */
class TabsTest {

    /**
     * Buttons and messages are found by their localised text, so the tests follow the bundle
     * rather than hard-coded labels.
     */
    private static final ResourceBundle I18N = ResourceBundle.getBundle("i18n");
    /**
     * Key passed with every WebComponent property read from the stored symbol.
     */
    private static final String WEB = "3e47e390-7b90-11df-8c4a-0800200c9a66";

    /** Later on the event thread: what it opens may be a modal dialog. */
    private static void doubleClick(JList<?> list, int index) {
        javax.swing.SwingUtilities.invokeLater(() -> {
            // The click lands 2 pixels inside the cell's top-left corner with a click count of 2,
            // which the list's listeners treat as a double click; an invalid index gives null
            // bounds and fails on the event thread.
            Rectangle r = list.getCellBounds(index, index);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1));
        });
    }

    @Test
    void raciListShowsTheRolesAndOpensAnEntry() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog d = t.openProperties(t.host.task, "raci");
            JList<?> list = find(show(d, "raci", RACIPanel.class), JList.class).get(0);
            // A reload builds the list again; the entry still opens once.
            t.host.store.lockRevision(t.host.task);
            waitFor(() -> d.getModel().isLoaded() && d.getModel().isRevisionLocked(), "reloaded");
            // The list mixes role headings, shown as plain strings, with the symbols under them:
            // entry 0 is the "Responsible" heading and entry 1 the Writer symbol.
            assertEquals("Responsible", onEdt(() -> list.getModel().getElementAt(0)));
            assertEquals("Writer", onEdt(() -> ((MTSymbol) list.getModel().getElementAt(1)).getTitle()));
            List<Object[]> edits = recordEdits(t);
            doubleClick(list, 1);
            waitFor(() -> !edits.isEmpty(), "RACI entry opened");
            // The recorded edit targets the role symbol behind the clicked entry.
            assertEquals(t.host.role.getUUID(), ((MTSymbol) edits.get(0)[0]).getUUID());
            waitFor(() -> windows(w -> w instanceof PropertiesDialog).size() == 2, "entry's dialog");
            // Only the entry's dialog is closed; the flush that follows lets any second opening
            // reach the recorder.
            edt(() -> windows(w -> w instanceof PropertiesDialog && w != d).forEach(Window::dispose));
            edt(() -> { });
            // Exactly one edit shows that the rebuilt list did not keep a second listener that
            // would open the entry twice.
            assertEquals(1, edits.size());
        }
    }

    @Test
    void webComponentTypeUrlAndLinkAreSavedAndEmbeddedHtmlPreviewed() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog d = t.openProperties(t.host.webComponent, "component");
            WebComponentPanel panel = show(d, "component", WebComponentPanel.class);
            JTextField url = find(panel, UIBoundedTextField.class).get(0);
            // The URL field is the bounded one; the on-click link is the other text field in the
            // panel.
            JTextField link = find(panel, JTextField.class).stream().filter(f -> f != url).findFirst().get();
            edt(() -> {
                url.setText("u".repeat(1100));
                link.setText("https://example.com/report");
            });
            // The URL field caps its text at 1024 characters, so 1100 typed characters become
            // 1024.
            assertEquals(1024, onEdt(() -> url.getText().length()));
            edt(() -> url.setText("https://example.com/chart.png"));
            ok(d);
            MemorySymbol saved = t.host.webComponent.load();
            // For this .png URL the saved content type is "image".
            assertEquals("image", saved.getProperty(WEB, "WebComponent.contentType"));
            assertEquals("https://example.com/chart.png", saved.getProperty(WEB, "WebComponent.url"));
            assertEquals("https://example.com/report", saved.getProperty(WEB, "WebComponent.onClickUrl"));

            PropertiesDialog again = t.openProperties(t.host.webComponent, "component");
            WebComponentPanel panel2 = show(again, "component", WebComponentPanel.class);
            JTextField url2 = find(panel2, UIBoundedTextField.class).get(0);
            assertEquals("https://example.com/chart.png", onEdt(url2::getText));
            String html = "<html><body>Sales up</body></html>";
            edt(() -> {
                // The third radio button switches to embedded HTML, and the URL field then holds
                // the markup itself.
                find(panel2, JRadioButton.class).get(2).doClick();
                url2.setText(html);
                button(panel2, I18N.getString("DOSettingsWebComponent.loadContent")).doClick();
            });
            // The preview is the editor pane inside one of the panel's scroll panes; after
            // loading, it shows the markup's text.
            assertTrue(onEdt(() -> ((JEditorPane) find(panel2, JScrollPane.class).stream()
                    .map(s -> s.getViewport().getView()).filter(v -> v instanceof JEditorPane).findFirst().get())
                    .getText().contains("Sales up")));
            ok(again);
            saved = t.host.webComponent.load();
            assertEquals("html-embedded", saved.getProperty(WEB, "WebComponent.contentType"));
            assertEquals(html, saved.getProperty(WEB, "WebComponent.url"));
            // In embedded HTML mode the on-click link is saved empty, although one was stored
            // before.
            assertEquals("", saved.getProperty(WEB, "WebComponent.onClickUrl"));
        }
    }

    @Test
    void usedInListsTheModelsAndOpensOne() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog d = t.openProperties(t.host.task, "used-in");
            JList<?> list = find(show(d, "used-in", UsedInPanel.class), JList.class).get(0);
            // Only one model uses the task.
            assertEquals(1, onEdt(() -> list.getModel().getSize()));
            doubleClick(list, 0);
            // Double-clicking a model selects it in the shell's object list, which is what the
            // test waits for.
            waitFor(() -> t.host.shell.getObjectList().getSelectedValue() != null, "model opened in the shell");
            assertEquals(t.host.process.getUUID(), onEdt(() -> t.host.shell.getObjectList().getSelectedValue().getUUID()));
        }
    }

    @Test
    void swimlanesAndRelationsAreAddedRemovedAndSaved() {
        // The swimlanes model is seeded with a TASK lane holding one relation to EVENT via FLOW,
        // forward.
        try (TestHost t = new TestHost(h -> h.swimlanes = h.store.seed(h.swimlanes, m -> ((MemorySwimlaneModel) m)
                .setSwimlaneSettings(Map.of(HostTypes.TASK, Map.of(HostTypes.EVENT,
                        new EdgeTypeWithDirection(HostTypes.FLOW, SwimlaneRelationDirection.FORWARD))))))) {
            PropertiesDialog d = t.openProperties(t.host.swimlanes, "swimlanes");
            SwimlanesPanel panel = show(d, "swimlanes", SwimlanesPanel.class);
            edt(() -> {
                find(panel, UIDropDownButton.class).get(0).doClick();
                // The drop-down shows its menu through the menu selection manager; the first
                // element of the selected path is that popup, and choosing "Role" adds a lane.
                find((java.awt.Container) MenuSelectionManager.defaultManager().getSelectedPath()[0], JMenuItem.class).stream()
                        .filter(i -> "Role".equals(i.getText())).findFirst().get().doClick();
            });
            List<SwimlanePanel> lanes = find(panel, SwimlanePanel.class);
            assertEquals(2, lanes.size());
            // On a lane, the button without a tooltip removes the lane, so the Role lane just
            // added is taken away again.
            edt(() -> find(lanes.get(1), JButton.class).stream().filter(b -> b.getToolTipText() == null).findFirst().get().doClick());
            assertEquals(1, find(panel, SwimlanePanel.class).size());

            SwimlanePanel task = lanes.get(0);
            JList<?> relations = find(task, JList.class).get(0);
            edt(() -> {
                button(task, I18N.getString("SwimlanePanel.add")).doClick();
                Window popup = windows(w -> !find(w, AddRelationPopup.class).isEmpty()).get(0);
                // In the add-relation popup the first combo picks the other type, the second the
                // direction and the third the edge type.
                List<JComboBox> combos = find(popup, JComboBox.class);
                combos.get(0).setSelectedItem(HostTypes.ROLE);
                combos.get(2).setSelectedItem(HostTypes.FLOW);
                button(popup, UIManager.getString("OptionPane.okButtonText")).doClick();
            });
            // The TASK lane now lists the seeded EVENT relation and the new ROLE relation.
            assertEquals(2, onEdt(() -> relations.getModel().getSize()));
            edt(() -> {
                relations.setSelectedIndex(0);
                button(task, I18N.getString("SwimlanePanel.remove")).doClick();
            });
            ok(d);

            Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> saved =
                    ((MemorySwimlaneModel) t.host.swimlanes.load()).getSwimlaneSettings();
            // Only the TASK lane is saved, as the Role lane was removed.
            assertEquals(List.of(HostTypes.TASK), List.copyOf(saved.keySet()));
            EdgeTypeWithDirection relation = saved.get(HostTypes.TASK).get(HostTypes.ROLE);
            // Removing row 0 dropped the EVENT relation, leaving only the ROLE one via FLOW with
            // the default forward direction.
            assertEquals(1, saved.get(HostTypes.TASK).size());
            assertEquals(HostTypes.FLOW, relation.getEdgeType());
            assertEquals(SwimlaneRelationDirection.FORWARD, relation.getDirection());
        }
    }

    @Test
    void aDirectionWithNoPossibleRelationTellsTheUserAndListsNoEdge() {
        try (TestHost t = new TestHost(h -> {
            // With recommendations forced, the only edge allowed between TASK and ROLE is FLOW,
            // defined for that direction alone.
            h.config.setEdgeRecommendationsForced(true);
            h.config.setRecommendedEdgeTypes("TASK", "ROLE", List.of("FLOW"));
            h.swimlanes = h.store.seed(h.swimlanes, m -> ((MemorySwimlaneModel) m).setSwimlaneSettings(Map.of(HostTypes.TASK, Map.of())));
        })) {
            PropertiesDialog d = t.openProperties(t.host.swimlanes, "swimlanes");
            SwimlanePanel task = find(show(d, "swimlanes", SwimlanesPanel.class), SwimlanePanel.class).get(0);
            edt(() -> button(task, I18N.getString("SwimlanePanel.add")).doClick());
            Window popup = windows(w -> !find(w, AddRelationPopup.class).isEmpty()).get(0);
            @SuppressWarnings("rawtypes")
            List<JComboBox> combos = find(popup, JComboBox.class);
            edt(() -> combos.get(0).setSelectedItem(HostTypes.ROLE));
            // Forward from TASK to ROLE, the edge combo offers the recommended FLOW.
            assertEquals(HostTypes.FLOW, onEdt(() -> combos.get(2).getItemAt(0)));

            AtomicReference<Throwable> thrown = new AtomicReference<>();
            AtomicBoolean done = new AtomicBoolean();
            // Choosing the backward direction shows a modal message, so the choice is posted
            // later; any exception it throws is kept for the assertion below, and done marks that
            // the choice has returned.
            SwingUtilities.invokeLater(() -> {
                try {
                    combos.get(1).setSelectedItem(SwimlaneRelationDirection.BACKWARD);
                } catch (Throwable e) {
                    thrown.set(e);
                } finally {
                    done.set(true);
                }
            });
            assertEquals(I18N.getString("There_are_no_possible_relations_defined_between_the_two_chosen_object_types."), answerMessage());
            waitFor(done::get, "direction chosen");
            assertNull(thrown.get());
            // Backward there is no recommended edge, so after the message the edge combo is left
            // empty.
            assertEquals(0, onEdt(() -> combos.get(2).getItemCount()));
        }
    }
}
