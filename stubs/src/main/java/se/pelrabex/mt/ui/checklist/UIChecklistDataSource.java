// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.checklist;

import java.util.List;
import java.util.Set;

/**
 * Supplies a checklist's items, identified by keys K. The load methods are called off the event
 * thread.
 */
public interface UIChecklistDataSource<K, V> {

    /** The keys of all items, in display order. */
    List<K> loadAllIDs() throws Exception;

    /** The keys of the items that are checked initially. */
    Set<K> loadSelectedIDs() throws Exception;

    /** The keys of the items matching a search pattern. */
    Set<K> loadFilteredIDs(String pattern) throws Exception;

    List<V> loadItemsFromIDs(List<K> ids) throws Exception;

    K getIDFromItem(V item);

    /** Local match of an item against a filter pattern. */
    boolean filter(V item, String pattern);
}
