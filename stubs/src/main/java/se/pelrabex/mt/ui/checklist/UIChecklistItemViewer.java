// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.checklist;

import javax.swing.Icon;

/**
 * Tells a checklist how to show an item and what the user may do with it.
 */
public interface UIChecklistItemViewer<T> {

    Icon getIcon(T item);

    String getTitle(T item);

    String getDescription(T item);

    String getTooltip(T item);

    /** Whether the checklist's editor may edit the item. */
    boolean isEditable(T item);

    /** Whether the item may be taken out of the selection. */
    boolean isRemovable(T item);
}
