// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.search.table;

import javax.swing.table.AbstractTableModel;

/**
 * A table model that UITableSearch searches through getSearchableValue, in the columns whose
 * class is assignable to getSearchableClass.
 */
public abstract class UIDefaultTableSearchModel extends AbstractTableModel {

    public abstract Class<?> getSearchableClass();

    public abstract String getSearchableValue(int row, int column);
}
