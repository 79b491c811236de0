// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.jseditor;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;

/**
 * A rich-text (HTML) editor on Swing's HTMLEditorKit. A listener is told the text as loaded when it
 * is added; edits are reported to the content change listeners shortly after typing stops and on
 * flushChanges, with the text as loaded and the current text. The parent window, store, selector
 * factory and style sheets of the host's editor (links to model content, publishing styles) are
 * accepted but not used.
 */
public class WebEditor extends JPanel {

    @FunctionalInterface
    public interface ContentChangeListener {
        void contentChanged(String original, String text);
    }

    private final JEditorPane editor = new JEditorPane();
    private final List<ContentChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Timer changeTimer = new Timer(400, e -> fireChange());
    private final String original;
    private boolean changed;

    public WebEditor(Window parent, MTStore store, ContentSelectorFactory selectors, String html, boolean editable,
            Set<CSSStyleSheets> styleSheets, Supplier<Boolean> translationEnabled, Consumer<Boolean> setTranslated,
            Supplier<Boolean> isTranslated, boolean fontsEditable) {
        super(new BorderLayout());
        editor.setEditorKit(new HTMLEditorKit());
        editor.setText(html == null ? "" : html);
        // The kit's own serialization, so an unedited text compares equal to it.
        original = editor.getText();
        editor.setEditable(editable);
        editor.setCaretPosition(0);
        changeTimer.setRepeats(false);
        editor.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                edited();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                edited();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                edited();
            }
        });

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        if (editable) {
            toolBar.add(button(new StyledEditorKit.BoldAction(), "B"));
            toolBar.add(button(new StyledEditorKit.ItalicAction(), "I"));
            toolBar.add(button(new StyledEditorKit.UnderlineAction(), "U"));
            if (fontsEditable) {
                JComboBox<Integer> sizes = new JComboBox<>(new Integer[] {10, 12, 14, 18, 24});
                sizes.setSelectedItem(12);
                sizes.setFocusable(false);
                sizes.setMaximumSize(sizes.getPreferredSize());
                sizes.addActionListener(e -> new StyledEditorKit.FontSizeAction("size", (Integer) sizes.getSelectedItem())
                        .actionPerformed(new java.awt.event.ActionEvent(editor, e.getID(), e.getActionCommand())));
                toolBar.add(sizes);
            }
        }
        if (Boolean.TRUE.equals(translationEnabled.get())) {
            JCheckBox translated = new JCheckBox("Translated", Boolean.TRUE.equals(isTranslated.get()));
            translated.setEnabled(editable);
            translated.setFocusable(false);
            translated.addActionListener(e -> setTranslated.accept(translated.isSelected()));
            toolBar.add(translated);
        }
        if (toolBar.getComponentCount() > 0) {
            add(toolBar, BorderLayout.NORTH);
        }
        add(new JScrollPane(editor), BorderLayout.CENTER);
    }

    private static JButton button(Action action, String text) {
        JButton button = new JButton(action);
        button.setText(text);
        button.setFocusable(false);
        return button;
    }

    /** As the host's editor does once it has loaded the text, the new listener is told the text as loaded. */
    public void addContentChangeListener(ContentChangeListener listener) {
        listeners.add(listener);
        listener.contentChanged(original, original);
    }

    public void removeContentChangeListener(ContentChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reports a pending edit at once, on the event thread; completes when that is done.
     */
    public CompletableFuture<Void> flushChanges() {
        return CompletableFuture.runAsync(() -> {
            changeTimer.stop();
            fireChange();
        }, task -> {
            if (SwingUtilities.isEventDispatchThread()) {
                task.run();
            } else {
                SwingUtilities.invokeLater(task);
            }
        });
    }

    private void edited() {
        changed = true;
        changeTimer.restart();
    }

    private void fireChange() {
        if (!changed) {
            return;
        }
        changed = false;
        String text = editor.getText();
        listeners.forEach(listener -> listener.contentChanged(original, text));
    }
}
