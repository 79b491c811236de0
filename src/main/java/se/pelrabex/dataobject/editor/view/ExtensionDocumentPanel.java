package se.pelrabex.dataobject.editor.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import se.pelrabex.dataobject.editor.model.ExtensionDocumentTableModel;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Lists the documents of one document service that are connected to the edited object, and lets
 * the user add documents picked from the service or remove them. Adding and removing follow the
 * enabled state of the enclosing property panel, which is enabled only for an editable object.
 */
public class ExtensionDocumentPanel extends JPanel {

    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final DocumentService service;
    private final ExtensionDocumentFactory factory;
    private final JTable table = new JTable();
    private final Action addAction;
    private final Action removeAction;
    private ExtensionDocumentTableModel tableModel;
    private Component enabler;
    private final PropertyChangeListener enablerListener = evt -> enableButtons();

    public ExtensionDocumentPanel(DocumentService service, ExtensionDocumentFactory factory) {
        super(new BorderLayout(6, 0));
        this.service = service;
        this.factory = factory;

        addAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/plus.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                add();
            }
        };
        addAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("document.panel.addbutton"));
        removeAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                remove();
            }
        };
        removeAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("document.panel.removebutton"));

        UIToolBar toolBar = new UIToolBar(SwingConstants.VERTICAL);
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        toolBar.addTop(addAction);
        toolBar.addTop(removeAction);

        table.setDefaultRenderer(MTExtensionDocument.class, new ExtensionDocumentCellRenderer());
        table.getSelectionModel().addListSelectionListener(e -> enableButtons());

        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(toolBar, BorderLayout.EAST);
        enableButtons();
    }

    public void setTableModel(ExtensionDocumentTableModel tableModel) {
        this.tableModel = tableModel;
        table.setModel(tableModel);
        enableButtons();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The enclosing property panel is enabled only while the object is loaded and editable.
        enabler = SwingUtilities.getAncestorOfClass(PropertyPanel.class, this);
        if (enabler != null) {
            enabler.addPropertyChangeListener("enabled", enablerListener);
        }
        enableButtons();
    }

    @Override
    public void removeNotify() {
        if (enabler != null) {
            enabler.removePropertyChangeListener("enabled", enablerListener);
            enabler = null;
        }
        super.removeNotify();
    }

    private boolean isEditable() {
        return tableModel != null && enabler != null && enabler.isEnabled();
    }

    private void enableButtons() {
        addAction.setEnabled(isEditable());
        removeAction.setEnabled(isEditable() && table.getSelectedRowCount() > 0);
    }

    /**
     * Browses the service in a modal dialog; the documents picked there are added to the table,
     * skipping those already in it.
     */
    private void add() {
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), service.getServiceName(), Dialog.ModalityType.APPLICATION_MODAL);
        // A new picker each time, so a cancelled browse cannot return an earlier selection.
        DocumentServicePanel picker = new DocumentServicePanel(service, factory);
        picker.setDialog(dialog);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().add(picker);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        for (MTExtensionDocument doc : picker.getSelected()) {
            tableModel.addDocument(doc);
        }
    }

    private void remove() {
        // The documents are looked up before any is removed, because removing shifts the rows.
        List<MTExtensionDocument> toRemove = new ArrayList<>();
        for (int row : table.getSelectedRows()) {
            toRemove.add(tableModel.get(table.convertRowIndexToModel(row)));
        }
        for (MTExtensionDocument doc : toRemove) {
            tableModel.removeDocument(doc);
        }
    }

    /**
     * Shows an extension document by its name and its stored icon.
     */
    private static class ExtensionDocumentCellRenderer extends DefaultTableCellRenderer {

        private final Map<byte[], Icon> icons = new IdentityHashMap<>();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value instanceof MTExtensionDocument) {
                MTExtensionDocument doc = (MTExtensionDocument) value;
                setText(doc.getName());
                setToolTipText(doc.getHref());
                byte[] bytes = doc.getIcon();
                setIcon(bytes == null ? null : icons.computeIfAbsent(bytes, ImageIcon::new));
            } else {
                setIcon(null);
            }
            return this;
        }
    }
}
