// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.dialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

/**
 * A dialog that can be marked busy: while busy it shows a wait cursor and a transparent layer
 * above its content swallows mouse and key input. The glass pane is left to the subclass.
 */
public class UIDialog extends JDialog {

    private final JComponent blocker = new JComponent() {
    };
    private Component focusBeforeBusy;

    public UIDialog(Frame owner, boolean modal) {
        super(owner, modal);
        blocker.setOpaque(false);
        blocker.setFocusable(true);
        blocker.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        MouseAdapter swallowMouse = new MouseAdapter() {
        };
        blocker.addMouseListener(swallowMouse);
        blocker.addMouseMotionListener(swallowMouse);
        blocker.addMouseWheelListener(swallowMouse);
        blocker.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                e.consume();
            }

            @Override
            public void keyReleased(KeyEvent e) {
                e.consume();
            }

            @Override
            public void keyTyped(KeyEvent e) {
                e.consume();
            }
        });
    }

    /**
     * May be called from any thread; the change is made on the event thread.
     */
    public void setBusy(boolean busy) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> setBusy(busy));
            return;
        }
        JLayeredPane layers = getLayeredPane();
        if (busy == (blocker.getParent() == layers)) {
            return;
        }
        if (busy) {
            focusBeforeBusy = getFocusOwner();
            blocker.setBounds(0, 0, layers.getWidth(), layers.getHeight());
            layers.add(blocker, JLayeredPane.DRAG_LAYER);
            blocker.requestFocusInWindow();
        } else {
            layers.remove(blocker);
            if (focusBeforeBusy != null) {
                focusBeforeBusy.requestFocusInWindow();
            }
            focusBeforeBusy = null;
        }
        layers.repaint();
    }
}
