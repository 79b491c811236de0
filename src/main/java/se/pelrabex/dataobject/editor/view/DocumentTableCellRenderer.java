/*
 * Renders a table cell holding a Document as its title, also used as tooltip; any other value
 * keeps the default text.
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import se.pelrabex.extensions.documents.Document;

/**
 * Shows a connected document by its title.
 */
public class DocumentTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass call sets selection colours, focus border and default text, which the
        // title then overrides.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Document) {
            String title = ((Document) value).getTitle();
            setText(title);
            setToolTipText(title);
        }
        // One renderer component is reused for every cell.
        return this;
    }
}
