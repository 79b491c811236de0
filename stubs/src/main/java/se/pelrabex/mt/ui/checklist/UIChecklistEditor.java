// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.checklist;

import java.util.Optional;
import java.util.concurrent.Future;

import javax.swing.JComponent;

/**
 * Creates and edits checklist items in a form the checklist shows in a dialog.
 */
public interface UIChecklistEditor<T> {

    /** The form for editing the item, or for creating a new one when it is empty. */
    JComponent getEditorComponent(Optional<T> item);

    /**
     * Called when the user confirms the form: the future yields the saved item, or the result is
     * empty when the input was refused (the form then stays open).
     */
    Optional<Future<T>> onOk();

    boolean isCreatable();

    String getCreateText();
}
