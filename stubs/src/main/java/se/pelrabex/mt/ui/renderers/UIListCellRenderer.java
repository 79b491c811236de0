// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A list renderer whose subclasses adjust the label in updateRendererComponent, after the
 * default rendering of the value.
 */
public class UIListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        updateRendererComponent(this, value);
        return this;
    }

    /**
     * Adds padding around the label; overriders call this first, then set text and icon.
     */
    public void updateRendererComponent(JLabel label, Object value) {
        label.setBorder(BorderFactory.createCompoundBorder(label.getBorder(), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
    }
}
