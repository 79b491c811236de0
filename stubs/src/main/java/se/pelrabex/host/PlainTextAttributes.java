// Stand-in for the host program: a plain text editor for plain attributes and the attribute data types (the real host can't be had).
package se.pelrabex.host;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;

public final class PlainTextAttributes {

    /** Data type of plain text attributes. */
    public static final String TEXT = "se.pelrabex.text";
    /** Data type of rich text (HTML) attributes, edited on the Description tab. */
    public static final String RICH_TEXT = "se.pelrabex.rich.text";
    /** Input type edited by the TextEditor. */
    public static final String TEXT_FIELD = "text-field";
    /** Input type of rich text attributes. */
    public static final String RICH_TEXT_EDITOR = "rich-text-editor";

    private PlainTextAttributes() {
    }

    /** An attribute data type, equal to another with the same ID. */
    public record DataType(String id) implements AttributeDataType {
        @Override
        public String getID() {
            return id;
        }
    }

    /** The text an attribute starts with. */
    public record PreparedText(String text) implements PreparedAttribute {
    }

    /**
     * A text field. It reports started on focus, each change through setValue, stopped when focus
     * leaves, and cancelled on Escape after restoring the text it started with.
     */
    public static class TextEditor implements AttributeEditor {
        private final String id;

        public TextEditor() {
            this(TEXT_FIELD);
        }

        public TextEditor(String id) {
            this.id = id;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public Collection<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
            return List.of(AttributeWidget.WidgetType.INLINE);
        }

        @Override
        public PreparedAttribute prepare(String text, String refinement, AttributeDataType dataType, String objectUUID) {
            return new PreparedText(text == null ? "" : text);
        }

        @Override
        public JComponent createSwingEditor(Edit edit, EditCallback callback, AttributeWidget.WidgetType widgetType) {
            String original = ((PreparedText) edit.getPreparedAttribute()).text();
            JTextField field = new JTextField(original);
            field.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    edit.setValue(field.getText());
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    edit.setValue(field.getText());
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                }
            });
            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    callback.started();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    callback.stopped();
                }
            });
            field.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        field.setText(original);
                        callback.cancelled();
                    }
                }
            });
            return field;
        }

        @Override
        public boolean isFullWidth(PreparedAttribute prepared) {
            return false;
        }

        @Override
        public boolean setMainColumnWidth(int width, JComponent editor) {
            editor.setPreferredSize(new Dimension(width, editor.getPreferredSize().height));
            return true;
        }
    }
}
