/*
 * Search-capable table model listing notification receipts with their subscribers in three
 * columns: e-mail, name and confirmation time. A column index maps to the Column enum through
 * getColumn (0, 1, 2), and the enum supplies the header key, icon and width limits. Rows are the
 * entries of the list passed in, which setSortColumn sorts in place before firing a data change.
 * getText formats values for display and for search, while getValueAt returns the raw Date. The
 * e-mail icon and the row tooltip depend on whether a receipt is confirmed.
 */
package se.pelrabex.dataobject.editor.revisions.notifications;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTNotificationReceipt;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.search.table.SearchResults;
import se.pelrabex.mt.ui.search.table.UIDefaultTableSearchModel;

public class NotificationTableModel extends UIDefaultTableSearchModel {

    /**
     * Declaration order must match getColumn's indices, and getColumnCount counts the constants
     * (three).
     */
    public enum Column {
        /**
         * The arguments are a header text key, the header icon, and the minimum and maximum column
         * widths.
         */
        E_MAIL("NotificationTableModel.header.email", new HiDpiIcon(URLS.createURL("icon:t16/mail.png")), 70, 400),
        NAME("NotificationTableModel.header.name", new HiDpiIcon(URLS.createURL("icon:t16/font.png")), 70, 350),
        DATE("NotificationTableModel.header.date", new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png")), 70, 150);

        private final String text;
        private final Icon icon;
        private final int minWidth;
        private final int maxWidth;

        Column(String text, Icon icon, int minWidth, int maxWidth) {
            this.text = text;
            this.icon = icon;
            this.minWidth = minWidth;
            this.maxWidth = maxWidth;
        }
    }

    /**
     * The caller's list is kept, not copied, and setSortColumn sorts it in place. It must
     * therefore be modifiable, and the caller sees the new order.
     */
    private final List<Map.Entry<MTNotificationReceipt, MTSubscriber>> content;
    private boolean sortAscending = true;
    /**
     * The model starts out marked as sorted by column 0 ascending without sorting the list, so a
     * first call of setSortColumn(0, true) does nothing.
     */
    private int sortColumn;

    NotificationTableModel(List<Map.Entry<MTNotificationReceipt, MTSubscriber>> content) {
        this.content = content;
        this.sortColumn = 0;
    }

    final int getMinWidth(int column) {
        return getColumn(column).minWidth;
    }

    final int getMaxWidth(int column) {
        return getColumn(column).maxWidth;
    }

    final Icon getHeaderIcon(int column) {
        return getColumn(column).icon;
    }

    final String getHeaderText(int column) {
        return getColumn(column).text;
    }

    public final Icon getIcon(int rowIndex, int columnIndex) {
        if (getColumn(columnIndex) == Column.E_MAIL) {
            Map.Entry<MTNotificationReceipt, MTSubscriber> entry = content.get(rowIndex);
            // Only the e-mail column gets an icon: confirmed receipts get one icon and unconfirmed
            // receipts another. All other columns return null.
            return new HiDpiIcon(URLS.createURL("icon:t24/" + (entry.getKey().isConfirmed() ? "color1=c9d34c/ok.png" : "color1=c8c8c8/error.png")));
        }
        return null;
    }

    final String getToolTipText(int rowIndex) {
        Map.Entry<MTNotificationReceipt, MTSubscriber> entry = content.get(rowIndex);
        // An out-of-range row throws from List.get before this check; only a null entry reaches
        // the exception below.
        if (entry != null) {
            // Returns a tooltip key that depends on the confirmation state.
            return entry.getKey().isConfirmed() ? "NotificationTableModel.tooltip.confirmed" : "NotificationTableModel.tooltip.unconfirmed";
        }
        throw new IllegalArgumentException("Unknown rowIndex: " + rowIndex);
    }

    final String getText(int rowIndex, int columnIndex) {
        Map.Entry<MTNotificationReceipt, MTSubscriber> entry = content.get(rowIndex);
        if (entry != null) {
            switch (getColumn(columnIndex)) {
                case E_MAIL:
                    return entry.getValue().getEmail();
                case NAME:
                    // A missing full name is shown as an empty string.
                    return entry.getValue().getFullName().orElse("");
                case DATE: {
                    Date confirmedTime = entry.getKey().getConfirmedTime();
                    if (confirmedTime != null) {
                        // Formats to minute precision in the default time zone; unconfirmed
                        // receipts show an empty string.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        return df.format(confirmedTime);
                    } else {
                        return "";
                    }
                }
            }
        }
        // Only a null entry gets here, because getColumn already throws for an unknown column and
        // the switch covers all three constants.
        throw new IllegalArgumentException("Unknown rowIndex: " + rowIndex + ", columnIndex: " + columnIndex);
    }

    boolean isSortAscending() {
        return sortAscending;
    }

    int getSortColumn() {
        return sortColumn;
    }

    void setSortColumn(int column, boolean ascending) {
        // The call is a no-op when both the column and the direction are unchanged.
        if (sortColumn != column || ascending != sortAscending) {
            this.sortColumn = column;
            this.sortAscending = ascending;
            // Reversing the comparator also reverses where nulls go. Ascending names [null, "b",
            // "a"] sort to a, b, null, and descending sort to null, b, a.
            Comparator<Map.Entry<MTNotificationReceipt, MTSubscriber>> comp = getComparator(getColumn(sortColumn));
            if (!sortAscending) {
                comp = comp.reversed();
            }
            // Collections.sort is stable, so rows with equal keys keep their previous relative
            // order.
            Collections.sort(content, comp);
            // Fired only after sorting, so views repaint with rows in the new order.
            super.fireTableDataChanged();
        }
    }

    private Comparator<Map.Entry<MTNotificationReceipt, MTSubscriber>> getComparator(Column column) {
        return new Comparator<Map.Entry<MTNotificationReceipt, MTSubscriber>>() {
            @Override
            public int compare(Map.Entry<MTNotificationReceipt, MTSubscriber> o1, Map.Entry<MTNotificationReceipt, MTSubscriber> o2) {
                switch (column) {
                    case E_MAIL:
                        // Case-sensitive comparison by String order, so upper-case letters sort
                        // before lower-case ones.
                        return o1.getValue().getEmail().compareTo(o2.getValue().getEmail());
                    case NAME: {
                        // Missing names count as null, and in ascending order they sort after all
                        // present names.
                        String n1 = o1.getValue().getFullName().orElse(null);
                        String n2 = o2.getValue().getFullName().orElse(null);
                        if (n1 != null && n2 != null) {
                            return n1.compareTo(n2);
                        } else if (n1 == null) {
                            if (n2 == null) {
                                return 0;
                            }
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                    case DATE: {
                        // Unconfirmed receipts have no time and, like missing names, sort last in
                        // ascending order.
                        Date d1 = o1.getKey().getConfirmedTime();
                        Date d2 = o2.getKey().getConfirmedTime();
                        if (d1 != null && d2 != null) {
                            return d1.compareTo(d2);
                        } else if (d1 == null) {
                            if (d2 == null) {
                                return 0;
                            }
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                    // Unreachable for the three constants; guards against a constant added to
                    // Column without a case here.
                    default:
                        throw new IllegalArgumentException("Unknown column: " + column);
                }
            }
        };
    }

    /**
     * Maps a model column index to its Column constant; any index outside 0 to 2 throws.
     */
    private Column getColumn(int index) {
        switch (index) {
            case 0:
                return Column.E_MAIL;
            case 1:
                return Column.NAME;
            case 2:
                return Column.DATE;
        }
        throw new IllegalArgumentException("Unknown index: " + index);
    }

    @Override
    public int getRowCount() {
        return content.size();
    }

    @Override
    public int getColumnCount() {
        return Column.values().length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Map.Entry<MTNotificationReceipt, MTSubscriber> entry = content.get(rowIndex);
        if (entry != null) {
            switch (getColumn(columnIndex)) {
                case E_MAIL:
                    return entry.getValue().getEmail();
                case NAME:
                    return entry.getValue().getFullName().orElse("");
                case DATE:
                    // Unlike getText, this returns the raw Date, which is null for unconfirmed
                    // receipts.
                    return entry.getKey().getConfirmedTime();
            }
        }
        throw new IllegalArgumentException("Unknown rowIndex: " + rowIndex + ", columnIndex: " + columnIndex);
    }

    @Override
    public Class<?> getSearchableClass() {
        return Object.class;
    }

    @Override
    public String getSearchableValue(int row, int col) {
        // Search matches the displayed text, so dates are matched in their formatted form and
        // missing names as empty strings.
        return getText(row, col);
    }

    /**
     * A search hit in one cell, holding the cell's text and the start and end offsets to highlight
     * within it.
     */
    static class StringSearchResult extends SearchResults.SearchResult {

        private final String value;
        private final int start;
        private final int end;

        public StringSearchResult(int row, int column, String value, int start, int end) {
            super(row, column);
            this.value = value;
            this.start = start;
            this.end = end;
        }

        public String getValue() {
            return value;
        }

        @Override
        public int highlightStart() {
            return start;
        }

        @Override
        public int highlightEnd() {
            return end;
        }

    }

}
