/*
 * Backs a searchable table of notification receipts, one row per receipt and subscriber pair, with
 * e-mail, name and confirmation-time columns. Each Column constant holds the header text, icon and
 * width bounds, and getColumn maps a column index onto it by declaration order. Cell text, icons
 * and tooltips are read directly from the list entry at the row index. Sorting reorders the list
 * passed to the constructor in place and then fires a data-changed event, so row indices always
 * follow the current list order.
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

  private final List<Map.Entry<MTNotificationReceipt, MTSubscriber>> content;
  /**
   * These record the last requested sort. The list is left in the order it was given until
   * setSortColumn changes one of them.
   */
  private boolean sortAscending = true;
  private int sortColumn;

  public static enum Column {

    /**
     * Arguments are the header text, the header icon, and the minimum and maximum column width.
     */
    E_MAIL("NotificationTableModel.header.email",
            new HiDpiIcon(URLS.createURL("icon:t16/mail.png")), 70, 400),
    NAME("NotificationTableModel.header.name",
            new HiDpiIcon(URLS.createURL("icon:t16/font.png")), 70, 350),
    DATE("NotificationTableModel.header.date",
            new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png")), 70,
            150);

    private final String text;
    private final Icon icon;
    private final int minWidth, maxWidth;

    private Column(String text, Icon icon, int minWidth, int maxWidth) {
      this.text = text;
      this.icon = icon;
      this.minWidth = minWidth;
      this.maxWidth = maxWidth;
    }
  }

  NotificationTableModel(
          List<Map.Entry<MTNotificationReceipt, MTSubscriber>> content) {
    this.content = content;
    sortColumn = 0;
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

  /**
   * Only the e-mail column gets an icon, which is the ok image when the receipt is confirmed and
   * the error image otherwise. A new icon is built on every call.
   */
  final public Icon getIcon(int rowIndex, int columnIndex) {
    if (getColumn(columnIndex) == Column.E_MAIL) {
      Map.Entry<MTNotificationReceipt, MTSubscriber> entry = content.get(
              rowIndex);
      return new HiDpiIcon(
              URLS.createURL(
                      "icon:t24/" + (entry.getKey().isConfirmed()
                      ? "color1=c9d34c/ok.png"
                      : "color1=c8c8c8/error.png")));
    }
    return null;
  }

  /**
   * An index outside the list fails in content.get with IndexOutOfBoundsException; the exception
   * below only covers a null entry.
   */
  final String getToolTipText(int rowIndex) {
    Map.Entry<MTNotificationReceipt, MTSubscriber> entry = content.get(rowIndex);
    if (entry != null) {
      return entry.getKey().isConfirmed()
              ? "NotificationTableModel.tooltip.confirmed"
              : "NotificationTableModel.tooltip.unconfirmed";
    }
    throw new IllegalArgumentException("Unknown rowIndex: " + rowIndex);
  }

  /**
   * Dates are shown with the pattern yyyy-MM-dd HH:mm. An unconfirmed receipt and a subscriber
   * without a full name both give an empty string.
   */
  final String getText(int rowIndex, int columnIndex) {
    Map.Entry<MTNotificationReceipt, MTSubscriber> entry = content.get(
            rowIndex);
    if (entry != null) {
      switch(getColumn(columnIndex)) {
        case E_MAIL -> {
          return entry.getValue().getEmail();
        }
        case NAME -> {
          return entry.getValue().getFullName().orElse("");
        }
        case DATE -> {
          Date confirmedTime = entry.getKey().getConfirmedTime();
          if (confirmedTime != null) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            return df.format(confirmedTime);
          }
          return "";
        }
      }
    }
    throw new IllegalArgumentException(
            "Unknown rowIndex: " + rowIndex + ", columnIndex: " + columnIndex);
  }

  boolean isSortAscending() {
    return sortAscending;
  }

  int getSortColumn() {
    return sortColumn;
  }

  /**
   * Calling again with the same column and direction does nothing, so the list is not re-sorted
   * after its content has changed. Descending order reverses the ascending comparator.
   */
  void setSortColumn(int column, boolean ascending) {
    if (sortColumn != column || ascending != sortAscending) {
      sortColumn = column;
      sortAscending = ascending;
      Comparator<Map.Entry<MTNotificationReceipt, MTSubscriber>> comp = getComparator(
              getColumn(sortColumn));
      if (!sortAscending) {
        comp = comp.reversed();
      }
      Collections.sort(content, comp);
      fireTableDataChanged();
    }
  }

  private Comparator<Map.Entry<MTNotificationReceipt, MTSubscriber>> getComparator(
          Column column) {
    return new Comparator<>() {
      @Override
      public int compare(
              Map.Entry<MTNotificationReceipt, MTSubscriber> o1,
              Map.Entry<MTNotificationReceipt, MTSubscriber> o2) {
        switch(column) {
          case E_MAIL -> {
            return o1.getValue().getEmail().compareTo(o2.
                    getValue().getEmail());
          }
          // Missing names sort after present ones. For example, ("Ann", none) gives -1, and two
          // missing names give 0. When the order is reversed, missing names come first.
          case NAME -> {
            String n1 = o1.getValue().getFullName().orElse(null);
            String n2 = o2.getValue().getFullName().orElse(null);
            if (n1 != null && n2 != null) {
              return n1.compareTo(n2);
            }
            else if (n1 == null) {
              return n2 == null ? 0 : 1;
            }
            else {
              return -1;
            }
          }
          // Receipts without a confirmation time follow the same rule as missing names and sort
          // last in ascending order.
          case DATE -> {
            Date d1 = o1.getKey().getConfirmedTime();
            Date d2 = o2.getKey().getConfirmedTime();
            if (d1 != null && d2 != null) {
              return d1.compareTo(d2);
            }
            else if (d1 == null) {
              return d2 == null ? 0 : 1;
            }
            else {
              return -1;
            }
          }
          default -> throw new IllegalArgumentException(
                  "Unknown column: " + column);
        }
      }
    };
  }

  /**
   * The indices 0 to 2 follow the declaration order, which also gives getColumnCount its value of
   * 3.
   */
  private Column getColumn(int index) {
    switch(index) {
      case 0 ->
        {
          return Column.E_MAIL;
        }
      case 1 ->
        {
          return Column.NAME;
        }
      case 2 ->
        {
          return Column.DATE;
        }
      default -> throw new IllegalArgumentException("Unknown index: " + index);
    }
  }

  @Override
  public int getRowCount() {
    return content.size();
  }

  @Override
  public int getColumnCount() {
    return Column.values().length;
  }

  /**
   * Unlike getText, the date column here returns the raw Date, which is null for an unconfirmed
   * receipt.
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    Map.Entry<MTNotificationReceipt, MTSubscriber> entry = content.get(
            rowIndex);
    if (entry != null) {
      switch(getColumn(columnIndex)) {
        case E_MAIL -> {
          return entry.getValue().getEmail();
        }
        case NAME -> {
          return entry.getValue().getFullName().orElse("");
        }
        case DATE -> {
          return entry.getKey().getConfirmedTime();
        }
      }
    }
    throw new IllegalArgumentException(
            "Unknown rowIndex: " + rowIndex + ", columnIndex: " + columnIndex);
  }

  @Override
  public Class<?> getSearchableClass() {
    return Object.class;
  }

  /**
   * Search matches against the displayed text, including the formatted date, rather than against
   * the raw values from getValueAt.
   */
  public String getSearchableValue(int row, int col) {
    return getText(row, col);
  }

  /**
   * Holds the matched text together with the start and end offsets that are highlighted within it.
   */
  static class StringSearchResult extends SearchResults.SearchResult {

    private final String value;
    private final int start, end;

    public StringSearchResult(int row, int column, String value, int start,
            int end) {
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
