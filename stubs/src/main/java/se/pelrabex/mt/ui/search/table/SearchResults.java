// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.search.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.table.TableModel;

/**
 * The cells of a table model that contain a search text, in row order.
 */
public class SearchResults {

    /**
     * One matching cell (model coordinates) and the matched range within its text.
     */
    public abstract static class SearchResult {

        private final int row;
        private final int column;

        public SearchResult(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        public abstract int highlightStart();

        public abstract int highlightEnd();
    }

    private final List<SearchResult> results;

    private SearchResults(List<SearchResult> results) {
        this.results = results;
    }

    public List<SearchResult> getResults() {
        return results;
    }

    /**
     * Case-insensitive search. A UIDefaultTableSearchModel is searched through its searchable
     * values, in the columns whose class fits its searchable class; any other model through the
     * text of its values.
     */
    static SearchResults find(TableModel model, String text) {
        List<SearchResult> found = new ArrayList<>();
        String needle = text.toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            return new SearchResults(found);
        }
        UIDefaultTableSearchModel searchModel = model instanceof UIDefaultTableSearchModel m ? m : null;
        for (int row = 0; row < model.getRowCount(); row++) {
            for (int col = 0; col < model.getColumnCount(); col++) {
                String value;
                if (searchModel != null) {
                    if (!searchModel.getSearchableClass().isAssignableFrom(model.getColumnClass(col))) {
                        continue;
                    }
                    value = searchModel.getSearchableValue(row, col);
                } else {
                    Object v = model.getValueAt(row, col);
                    value = v == null ? null : v.toString();
                }
                int start = value == null ? -1 : value.toLowerCase(Locale.ROOT).indexOf(needle);
                if (start >= 0) {
                    int end = start + needle.length();
                    found.add(new SearchResult(row, col) {
                        @Override
                        public int highlightStart() {
                            return start;
                        }

                        @Override
                        public int highlightEnd() {
                            return end;
                        }
                    });
                }
            }
        }
        return new SearchResults(found);
    }
}
