package se.pelrabex.dataobject.editor.revisions.notifications;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import se.pelrabex.extensions.store.MTNotificationReceipt;

/**
 * The receipts of one revision, one section per publication. The combo box picks the section, and
 * the one table shows that publication's receipts; a click on a column header sorts by it.
 */
public class NotificationReceiptsPanel extends JPanel {

    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");

    private final List<NotificationTableModel> tableModels = new ArrayList<>();
    private final List<String> sectionTitles = new ArrayList<>();
    /**
     * Models the user has sorted. Until then the rows keep their given order and no column shows
     * a sort arrow.
     */
    private final Set<NotificationTableModel> sortedModels = new HashSet<>();

    public NotificationReceiptsPanel(List<NotificationRecieptDataModel> dataModels) {
        for (NotificationRecieptDataModel dataModel : dataModels) {
            // The table model sorts its list in place, so it gets its own copy.
            tableModels.add(new NotificationTableModel(new ArrayList<>(dataModel.getNotificationReceipts().entrySet())));
            long confirmed = dataModel.getNotificationReceipts().keySet().stream().filter(MTNotificationReceipt::isConfirmed).count();
            sectionTitles.add(MessageFormat.format(langBundle.getString("NotificationReceiptsPanel.publication"),
                    String.valueOf(dataModel.getNotificationModel().getPublicationId()),
                    dataModel.getPublication().getProfileId(),
                    String.valueOf(confirmed),
                    String.valueOf(dataModel.getNotificationReceipts().size())));
        }
        if (tableModels.isEmpty()) {
            tableModels.add(new NotificationTableModel(new ArrayList<>()));
            sectionTitles.add("");
        }
        initComponents();
    }

    public JTable getTable() {
        return table;
    }

    private NotificationTableModel getTableModel() {
        return (NotificationTableModel) table.getModel();
    }

    private void initComponents() {
        publicationCombo = new JComboBox<>(sectionTitles.toArray(new String[0]));
        table = new JTable(tableModels.get(0));

        // All models have the same columns, so the columns are built once and kept when the
        // model is swapped.
        table.setAutoCreateColumnsFromModel(false);
        table.setFillsViewportHeight(true);
        table.setRowHeight(Math.max(table.getRowHeight(), 26));
        table.getTableHeader().setReorderingAllowed(false);

        TableCellRenderer plafHeaderRenderer = table.getTableHeader().getDefaultRenderer();
        TableCellRenderer headerRenderer = (t, value, isSelected, hasFocus, row, column) -> {
            Component c = plafHeaderRenderer.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
            if (c instanceof JLabel) {
                JLabel label = (JLabel) c;
                NotificationTableModel model = getTableModel();
                int modelColumn = t.convertColumnIndexToModel(column);
                String text = langBundle.getString(model.getHeaderText(modelColumn));
                if (sortedModels.contains(model) && model.getSortColumn() == modelColumn) {
                    text += model.isSortAscending() ? " \u25B2" : " \u25BC";
                }
                label.setText(text);
                label.setIcon(model.getHeaderIcon(modelColumn));
            }
            return c;
        };
        TableCellRenderer cellRenderer = new ReceiptRenderer();
        NotificationTableModel firstModel = tableModels.get(0);
        for (int i = 0; i < table.getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            column.setMinWidth(firstModel.getMinWidth(i));
            column.setMaxWidth(firstModel.getMaxWidth(i));
            column.setHeaderRenderer(headerRenderer);
            column.setCellRenderer(cellRenderer);
        }

        // A click on the sorted column flips the direction; another column sorts ascending. The
        // model starts as column 0 ascending, so a first click on column 0 sorts it descending.
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int viewColumn = table.columnAtPoint(e.getPoint());
                if (viewColumn < 0) {
                    return;
                }
                int column = table.convertColumnIndexToModel(viewColumn);
                NotificationTableModel model = getTableModel();
                boolean ascending = model.getSortColumn() != column || !model.isSortAscending();
                sortedModels.add(model);
                model.setSortColumn(column, ascending);
                table.getTableHeader().repaint();
            }
        });

        publicationCombo.addActionListener(e -> {
            int index = publicationCombo.getSelectedIndex();
            if (index >= 0) {
                table.setModel(tableModels.get(index));
                table.getTableHeader().repaint();
            }
        });

        JPanel sectionPanel = new JPanel(new BorderLayout());
        sectionPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        sectionPanel.add(publicationCombo, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(sectionPanel, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /**
     * Text and icon come from the model; the tooltip tells whether the receipt is confirmed.
     */
    private class ReceiptRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
            NotificationTableModel model = (NotificationTableModel) table.getModel();
            int modelColumn = table.convertColumnIndexToModel(column);
            setText(model.getText(row, modelColumn));
            setIcon(model.getIcon(row, modelColumn));
            setToolTipText(langBundle.getString(model.getToolTipText(row)));
            return this;
        }

    }

    private JComboBox<String> publicationCombo;
    private JTable table;

}
