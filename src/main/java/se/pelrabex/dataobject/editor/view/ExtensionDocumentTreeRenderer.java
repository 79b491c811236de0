package se.pelrabex.dataobject.editor.view;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import se.pelrabex.extensions.documentservice.Document;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.mt.ui.tree.UILoadingTreeNode;

/**
 * Shows the folders and documents of a document service by name and with the service's icon.
 * Anything else, such as an error text, is shown as text with the default icon.
 */
public class ExtensionDocumentTreeRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (value instanceof UILoadingTreeNode) {
            value = ((UILoadingTreeNode) value).getUserObject();
        }
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        String name = null;
        Icon icon = null;
        if (value instanceof DocumentHierarchy) {
            name = ((DocumentHierarchy) value).getName();
            icon = ((DocumentHierarchy) value).getIcon();
        } else if (value instanceof Document) {
            name = ((Document) value).getName();
            icon = ((Document) value).getIcon();
        }
        if (name != null) {
            setText(name);
        }
        // Without an icon of its own, the default folder or leaf icon stays.
        if (icon != null) {
            setIcon(icon);
        }
        return this;
    }
}
