// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.search.table;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;

import se.pelrabex.mt.ui.text.UIDocumentAdapter;

/**
 * A search field for a table: while typing, the rows with a matching cell are selected and the
 * first one is scrolled into view. The hint is shown while the field is empty.
 */
public class UITableSearch extends JTextField {

    private final JTable table;
    private final String hint;
    private final Color normalForeground;

    public UITableSearch(JTable table, String hint, int columns) {
        super(columns);
        this.table = table;
        this.hint = hint;
        this.normalForeground = getForeground();
        getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                search();
            }
        });
    }

    private void search() {
        String text = getText().trim();
        List<SearchResults.SearchResult> results = SearchResults.find(table.getModel(), text).getResults();
        table.clearSelection();
        int first = -1;
        int firstColumn = 0;
        for (SearchResults.SearchResult result : results) {
            int viewRow = table.convertRowIndexToView(result.getRow());
            if (viewRow < 0) {
                continue;
            }
            table.addRowSelectionInterval(viewRow, viewRow);
            if (first < 0) {
                first = viewRow;
                firstColumn = Math.max(0, table.convertColumnIndexToView(result.getColumn()));
            }
        }
        if (first >= 0) {
            table.scrollRectToVisible(table.getCellRect(first, firstColumn, true));
        }
        setForeground(!text.isEmpty() && first < 0 ? Color.RED.darker() : normalForeground);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getDocument().getLength() == 0 && hint != null) {
            Insets insets = getInsets();
            Color hintColor = UIManager.getColor("TextField.inactiveForeground");
            g.setColor(hintColor != null ? hintColor : Color.GRAY);
            g.setFont(getFont());
            g.drawString(hint, insets.left, insets.top + g.getFontMetrics().getAscent());
        }
    }
}
