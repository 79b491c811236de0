/*
 * Drives a real PropertiesDialog, hosted by TestHost, through its description, documents and
 * attributes tabs. Buttons are clicked on the event thread, and each test then reloads the stored
 * object to check what the OK press saved. Helpers find components by type, by button text or by
 * tooltip, and wait for panels that fill in later and for modal message dialogs. A recording
 * editor factory can be put ahead of the test factory to capture the shell's edit requests. Each
 * test opens its own TestHost in try-with-resources, so the host is closed however the test ends.
 */
package se.pelrabex.dataobject.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.dataobject.editor.TestHost.edt;
import static se.pelrabex.dataobject.editor.TestHost.find;
import static se.pelrabex.dataobject.editor.TestHost.onEdt;
import static se.pelrabex.dataobject.editor.TestHost.waitFor;
import static se.pelrabex.dataobject.editor.TestHost.windows;

import java.awt.Container;
import java.awt.Desktop;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import se.pelrabex.dataobject.editor.view.DescriptionPanel;
import se.pelrabex.dataobject.editor.view.DocumentPanel;
import se.pelrabex.dataobject.editor.view.DocumentServicePanel;
import se.pelrabex.dataobject.editor.view.ExtensionDocumentPanel;
import se.pelrabex.dataobject.editor.view.GroupedDescriptionPanel;
import se.pelrabex.dataobject.editor.view.PropertiesDialog;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.host.HostTypes;
import se.pelrabex.host.MemoryAttributeType;
import se.pelrabex.host.MemoryDocument;
import se.pelrabex.host.MemoryExtensionDocument;
import se.pelrabex.host.PlainTextAttributes;
import se.pelrabex.jseditor.WebEditor;

/** The description, documents and fields tabs. */
class DescriptionAndDocumentsTest {

    /**
     * Button texts are looked up in the "i18n" bundle, so the tests find buttons by bundle key
     * rather than by fixed text.
     */
    private static final ResourceBundle I18N = ResourceBundle.getBundle("i18n");

    /**
     * Records what reaches the shell's edit requests, ahead of the real factory. It takes a
     * document, with an editor that does nothing, so that the shell opens nothing for it.
     */
    static List<Object[]> recordEdits(TestHost t) {
        // A copy-on-write list, because requests may be recorded on the event thread while the
        // test thread reads the list.
        List<Object[]> calls = new CopyOnWriteArrayList<>();
        EditorFactory recorder = new EditorFactory() {
            public String getName() {
                return "recorder";
            }

            public UUID getUUID() {
                // A fresh random UUID on each call, so the recorder has no stable identity across
                // calls.
                return UUID.randomUUID();
            }

            public EditSupport getSupport(Object toEdit, String context) {
                // Each request is stored as {toEdit, context}; the tests read index 0 as the
                // object that was asked for.
                calls.add(new Object[] {toEdit, context});
                return new EditSupport() {
                    public boolean isSupporting() {
                        // Only documents are claimed; every other object is left to the factories
                        // after this one.
                        return toEdit instanceof Document;
                    }

                    public SupportReason getReason() {
                        return null;
                    }
                };
            }

            public Editor getEditor(EditSupport support) {
                // The editor ignores startEdit and never reports editing, so a claimed document
                // opens no window.
                return new Editor() {
                    public void startEdit(EditSupport s, int x, int y) {
                    }

                    public boolean isEditing() {
                        return false;
                    }

                    public boolean stopEdit() {
                        return true;
                    }

                    public void cancelEdit() {
                    }

                    public void stopAll() {
                    }
                };
            }
        };
        // Removing the test factory and adding it again after the recorder puts the recorder
        // first, ahead of the real factory. Without the removal, the test factory would keep its
        // earlier place.
        t.host.shell.removeEditorFactory(t.factory);
        t.host.shell.addEditorFactory(recorder);
        t.host.shell.addEditorFactory(t.factory);
        return calls;
    }

    static <T extends Container> T show(PropertiesDialog d, String context, Class<T> type) {
        // setContext runs on the event thread to switch the tab. The first component of the type
        // is returned, and the get fails if the tab holds none.
        edt(() -> d.setContext(context));
        return find(d, type).get(0);
    }

    static JButton button(Container root, String text) {
        // Matching the tooltip as well covers buttons that show only an icon; the first match
        // wins, and no match fails the test.
        return find(root, JButton.class).stream().filter(b -> text.equals(b.getText()) || text.equals(b.getToolTipText()))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + text));
    }

    static void ok(PropertiesDialog d) {
        edt(() -> button(d, I18N.getString("ok")).doClick());
        // Waits until the dialog is disposed, so a save that is refused and leaves the dialog open
        // keeps this waiting.
        waitFor(() -> !d.isDisplayable(), "dialog saved and closed");
    }

    /** Waits for the showing message dialog, returns its message and closes it with its first button. */
    static String answerMessage() {
        // Any window holding a JOptionPane counts as the message dialog.
        waitFor(() -> !windows(w -> !find(w, JOptionPane.class).isEmpty()).isEmpty(), "message dialog");
        Window w = windows(x -> !find(x, JOptionPane.class).isEmpty()).get(0);
        // String.valueOf turns a non-string message into text, and a null message into "null".
        String message = onEdt(() -> String.valueOf(find(w, JOptionPane.class).get(0).getMessage()));
        // The first button is clicked, which closes a plain message that has a single button.
        edt(() -> find(w, JButton.class).get(0).doClick());
        waitFor(() -> !w.isShowing(), "message dialog closed");
        return message;
    }

    private static String editorText(PropertiesDialog d) {
        DescriptionPanel panel = show(d, "description", DescriptionPanel.class);
        // The WebEditor appears in the panel only some time after the tab is shown, so the text is
        // read only once it is there.
        waitFor(() -> !find(panel, WebEditor.class).isEmpty(), "rich-text editor");
        return onEdt(() -> find(panel, JEditorPane.class).get(0).getText());
    }

    @Test
    void richTextDescriptionIsSavedAndShownOnNextLoad() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog d = t.openProperties(t.host.task, "description");
            // Called first so the rich-text editor exists before its text is set; the returned
            // text is not needed here.
            editorText(d);
            edt(() -> find(d, JEditorPane.class).get(0).setText("<html><body><p>Collect the <b>figures</b></p></body></html>"));
            ok(d);
            // Loads the task again from the store to check that both the words and the bold markup
            // were kept.
            String saved = t.host.task.load().getAttribute(t.host.description).getData();
            assertTrue(saved.contains("figures") && saved.contains("<b>"), saved);

            // A second dialog is opened after the first one closed, so the text it shows comes
            // from the store.
            assertTrue(editorText(t.openProperties(t.host.task, "description")).contains("figures"));
        }
    }

    @Test
    void documentsAreConnectedOrderedRemovedOpenedAndServiceDocumentsSaved() {
        try (TestHost t = new TestHost(h -> {
            // The handbook is connected before the dialog opens, and "Manual" is added to the
            // repository without being connected.
            MemoryDocument handbook = h.store.getCurrentRepository().getDocuments().get(0);
            h.store.seed(h.task, s -> s.connectDocument(handbook));
            h.store.getCurrentRepository().addDocument("Manual", null);
        })) {
            PropertiesDialog d = t.openProperties(t.host.task, "documents");
            // Installed after the dialog has opened, so only the Edit button's request below is
            // recorded.
            List<Object[]> edits = recordEdits(t);
            DocumentPanel panel = show(d, "documents", DocumentPanel.class);
            JTable table = find(panel, JTable.class).get(0);
            edt(() -> {
                button(panel, I18N.getString("document.panel.addbutton")).doClick();
                // The whole choose step runs in one event-thread block, so the Add popup must open
                // without blocking. Every row of its list is selected and then chosen.
                Window popup = windows(w -> w != d && find(w, JButton.class).stream().anyMatch(b -> "Choose".equals(b.getText()))).get(0);
                JList<?> list = find(popup, JList.class).get(0);
                list.setSelectionInterval(0, list.getModel().getSize() - 1);
                button(popup, "Choose").doClick();
            });
            assertEquals(List.of("Handbook", "Checklist", "Manual"), titles(table));

            JButton up = button(panel, I18N.getString("document.panel.upbutton"));
            JButton down = button(panel, I18N.getString("document.panel.downbutton"));
            // With the first row selected, Up wraps it to the end, and the selection follows the
            // moved row. From [Handbook, Checklist, Manual], Up gives [Checklist, Manual,
            // Handbook]. Down then wraps Handbook back to the top, and a second Down moves it to
            // index 1.
            edt(() -> {
                table.setRowSelectionInterval(0, 0);
                up.doClick();
            });
            assertEquals(List.of("Checklist", "Manual", "Handbook"), titles(table));
            edt(down::doClick);
            assertEquals(List.of("Handbook", "Checklist", "Manual"), titles(table));
            edt(down::doClick);
            assertEquals(List.of("Checklist", "Handbook", "Manual"), titles(table));
            // Removes row 2 (Manual), then asks to edit row 0 (Checklist), and that request
            // reaches the recorder.
            edt(() -> {
                table.setRowSelectionInterval(2, 2);
                button(panel, I18N.getString("document.panel.removebutton")).doClick();
                table.setRowSelectionInterval(0, 0);
                button(panel, I18N.getString("document.panel.editbutton")).doClick();
            });
            assertEquals(List.of("Checklist", "Handbook"), titles(table));
            // The last recorded request names the document that was in row 0 when Edit was
            // pressed.
            assertEquals("Checklist", ((Document) edits.get(edits.size() - 1)[0]).getTitle());

            ExtensionDocumentPanel files = find(panel, ExtensionDocumentPanel.class).get(0);
            JTable filesTable = find(files, JTable.class).get(0);
            edt(() -> find(panel, JTabbedPane.class).get(0).setSelectedComponent(files));
            // Posted later so the test thread stays free to find and drive the dialog this Add
            // opens.
            SwingUtilities.invokeLater(button(files, I18N.getString("document.panel.addbutton"))::doClick);
            waitFor(() -> !windows(w -> !find(w, DocumentServicePanel.class).isEmpty()).isEmpty(), "document service dialog");
            Window picker = windows(w -> !find(w, DocumentServicePanel.class).isEmpty()).get(0);
            JTree tree = find(picker, JTree.class).get(0);
            // Waits until the root has two children and the second child's user object is no
            // longer a String. Until then the list does not count as loaded.
            waitFor(() -> tree.getModel().getChildCount(tree.getModel().getRoot()) == 2
                    && !(((DefaultMutableTreeNode) tree.getModel().getChild(tree.getModel().getRoot(), 1)).getUserObject() instanceof String),
                    "service documents listed");
            edt(() -> {
                TreeNode root = (TreeNode) tree.getModel().getRoot();
                // Both service documents are selected together, so a single Select adds both rows.
                tree.setSelectionPaths(new TreePath[] {
                    new TreePath(new Object[] {root, root.getChildAt(0)}), new TreePath(new Object[] {root, root.getChildAt(1)})});
                button(picker, I18N.getString("Select")).doClick();
            });
            waitFor(() -> filesTable.getRowCount() == 2, "service documents added");
            edt(() -> {
                // Removes the first of the two added rows, so only the other one should be stored
                // on OK.
                filesTable.setRowSelectionInterval(0, 0);
                button(files, I18N.getString("document.panel.removebutton")).doClick();
            });
            ok(d);

            // Connected documents are saved in the order they have in the table, not the order
            // they were seeded.
            assertEquals(List.of("Checklist", "Handbook"),
                    t.host.task.load().findConnectedDocuments().stream().map(Document::getTitle).collect(Collectors.toList()));
            List<MemoryExtensionDocument> stored = t.host.store.getExtensionDocuments();
            // Only the file left in the table is stored, with its provider and the task as target.
            assertEquals(List.of("Policy.pdf"), stored.stream().map(MTExtensionDocument::getName).collect(Collectors.toList()));
            assertEquals("Files", stored.get(0).getProvider());
            assertEquals(t.host.task.getUUID(), stored.get(0).getTargetUUID());
        }
    }

    private static List<String> titles(JTable table) {
        return onEdt(() -> {
            List<String> result = new java.util.ArrayList<>();
            for (int i = 0; i < table.getRowCount(); i++) {
                // Column 0 holds the Document itself, not its title, and the cast depends on that.
                result.add(((Document) table.getValueAt(i, 0)).getTitle());
            }
            return result;
        });
    }

    @Test
    void testingALinkWithoutABrowserTellsTheUser() {
        // Skips the test where a browser could really be opened, because the message checked here
        // appears only when browsing is unsupported.
        Assumptions.assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE),
                "a browser would really be opened");
        try (TestHost t = new TestHost(h -> {
            MemoryDocument handbook = h.store.getCurrentRepository().getDocuments().get(0);
            h.store.seed(h.task, s -> s.connectDocument(handbook));
        })) {
            PropertiesDialog d = t.openProperties(t.host.task, "documents");
            DocumentPanel panel = show(d, "documents", DocumentPanel.class);
            JButton test = button(panel, I18N.getString("document.panel.testbutton"));
            // A row must be selected before the Test button is enabled.
            edt(() -> find(panel, JTable.class).get(0).setRowSelectionInterval(0, 0));
            assertTrue(onEdt(test::isEnabled));
            // Clicked later because the message it shows is modal and would block the event
            // thread.
            SwingUtilities.invokeLater(test::doClick);
            assertEquals(I18N.getString("DocumentPanel.couldNotOpenWebBrowser"), answerMessage());
        }
    }

    /** An editor that reports values with a space as invalid, as a host's checking editor would. */
    static final class CheckingEditor extends PlainTextAttributes.TextEditor {
        /**
         * Registered under the editor name "checked-field", which the attribute type in the test
         * below asks for.
         */
        CheckingEditor() {
            super("checked-field");
        }

        @Override
        public JComponent createSwingEditor(Edit edit, EditCallback callback, AttributeWidget.WidgetType type) {
            // Wraps the given Edit so that the base editor's setValue goes through the space
            // check; the prepared attribute is passed through unchanged.
            return super.createSwingEditor(new Edit() {
                public se.pelrabex.extensions.attribute.PreparedAttribute getPreparedAttribute() {
                    return edit.getPreparedAttribute();
                }

                public void setValue(String value) {
                    if (value.contains(" ")) {
                        // An invalid value is not passed on, so the attribute keeps its earlier
                        // value.
                        edit.setInvalid("No spaces in a code");
                    } else {
                        edit.setValue(value);
                    }
                }
            }, callback, type);
        }
    }

    /** Rows arrive in any order; each editor is added right after its title. */
    private static JTextField fieldAfter(GroupedDescriptionPanel panel, String title) {
        return onEdt(() -> {
            java.awt.Component[] row = panel.getComponents();
            // Assumes each editor is the component right after its label; a different component
            // there fails the cast.
            for (int i = 0; i < row.length - 1; i++) {
                if (row[i] instanceof javax.swing.JLabel l && title.equals(l.getText())) {
                    return (JTextField) row[i + 1];
                }
            }
            throw new AssertionError("no field " + title);
        });
    }

    @Test
    void plainAttributesAreSavedAndAnInvalidValueBlocksOk() throws Exception {
        // A one-element array lets the setup lambda hand back the attribute type it creates.
        MemoryAttributeType[] code = new MemoryAttributeType[1];
        try (TestHost t = new TestHost(h -> code[0] = h.store.getCurrentRepository()
                .addAttributeType("Code", PlainTextAttributes.TEXT, "checked-field").connectTo(HostTypes.TASK, 2))) {
            // Added before the dialog opens, so that the Code row is built with the checking
            // editor.
            t.factory.addAttributeEditors(new CheckingEditor());
            PropertiesDialog d = t.openProperties(t.host.task, "attributes");
            GroupedDescriptionPanel panel = show(d, "attributes", GroupedDescriptionPanel.class);
            // Two fields are expected: the host's Note and the added Code.
            waitFor(() -> find(panel, JTextField.class).size() == 2, "attribute editors");
            // "loaded" twice before the first load's editors are prepared: one row each.
            PropertyChangeListener panelLoad = Arrays.stream(d.getModel().getPropertyChangeListeners("loaded"))
                    .filter(l -> l.getClass().getName().startsWith(GroupedDescriptionPanel.class.getName())).findFirst().orElseThrow();
            // Two "loaded" events are sent in one event-thread block, so the second arrives before
            // the first load's editors are prepared.
            edt(() -> {
                panelLoad.propertyChange(new PropertyChangeEvent(d.getModel(), "loaded", false, true));
                panelLoad.propertyChange(new PropertyChangeEvent(d.getModel(), "loaded", false, true));
            });
            waitFor(() -> find(panel, JTextField.class).size() >= 2, "attribute editors again");
            // The wait above already passes at two fields, so the pause gives any extra rows time
            // to appear before the exact count is checked.
            Thread.sleep(500);
            assertEquals(2, find(panel, JTextField.class).size());
            JTextField note = fieldAfter(panel, "Note:");
            JTextField codeField = fieldAfter(panel, "Code:");
            edt(() -> {
                note.setText("Ask Bo first");
                // "R 12" contains a space, so the Code edit is marked invalid and OK is refused,
                // with the checking editor's message.
                codeField.setText("R 12");
                button(d, I18N.getString("ok")).doClick();
            });
            assertEquals("No spaces in a code", answerMessage());
            assertTrue(onEdt(d::isShowing));
            // A refused OK saves nothing, so the valid Note change is not stored either.
            assertEquals("", t.host.task.load().getAttribute(t.host.note).getData());

            edt(() -> codeField.setText("R12"));
            ok(d);
            assertEquals("Ask Bo first", t.host.task.load().getAttribute(t.host.note).getData());
            assertEquals("R12", t.host.task.load().getAttribute(code[0]).getData());
        }
    }

    @Test
    void anAttributeSetBackToItsValueClearsTheUnsavedMark() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog d = t.openProperties(t.host.task, "attributes");
            GroupedDescriptionPanel panel = show(d, "attributes", GroupedDescriptionPanel.class);
            waitFor(() -> !find(panel, JTextField.class).isEmpty(), "attribute editors");
            JTextField note = fieldAfter(panel, "Note:");
            edt(() -> note.setText("Ask Bo first"));
            // A change marks the dialog title with " *"; setting the field back to its loaded
            // empty value removes the mark.
            assertTrue(onEdt(d::getTitle).endsWith(" *"));
            edt(() -> note.setText(""));
            assertFalse(onEdt(d::getTitle).endsWith(" *"), onEdt(d::getTitle));
        }
    }
}
