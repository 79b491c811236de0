// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.dialog;

import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Asks whether unsaved changes should be saved before a window closes.
 */
public final class CloseWindowDialog {

    private CloseWindowDialog() {
    }

    /**
     * Returns JOptionPane.YES_OPTION (save), NO_OPTION (discard) or CANCEL_OPTION (keep the window
     * open). Closing the question without an answer counts as CANCEL_OPTION. May be called from
     * any thread; the question is always asked on the event thread.
     */
    public static int showDialog(Window owner) {
        if (!SwingUtilities.isEventDispatchThread()) {
            int[] answer = {JOptionPane.CANCEL_OPTION};
            try {
                SwingUtilities.invokeAndWait(() -> answer[0] = showDialog(owner));
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ex) {
                throw new RuntimeException(ex.getCause());
            }
            return answer[0];
        }
        int answer = JOptionPane.showConfirmDialog(owner,
                "Do you want to save your changes?",
                "Unsaved changes",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        return answer == JOptionPane.CLOSED_OPTION ? JOptionPane.CANCEL_OPTION : answer;
    }
}
