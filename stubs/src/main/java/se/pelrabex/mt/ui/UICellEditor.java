// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * A table cell editor that edits the cell text in the given text field.
 */
public class UICellEditor extends DefaultCellEditor {

    public UICellEditor(JTextField textField) {
        super(textField);
    }
}
