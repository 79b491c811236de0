// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A popup with optional confirm and cancel buttons. The popup itself is the content panel (add to
 * it, or to getContentPane()); when shown it is placed in an undecorated window that closes itself
 * on confirm, cancel, Escape or when the user clicks outside it (which cancels).
 * Deliberately not a java.awt.Window itself.
 */
public abstract class UIPopup extends JPanel {

    private final Window owner;
    private final JButton confirmButton = new JButton(UIManager.getString("OptionPane.okButtonText"));
    private final JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
    private final List<WindowListener> windowListeners = new ArrayList<>();
    private Component glassPane;
    private JDialog window;
    private boolean closing;

    public UIPopup(boolean confirmButtonVisible, boolean cancelButtonVisible) {
        this(null, confirmButtonVisible, cancelButtonVisible);
    }

    public UIPopup(Window owner, boolean confirmButtonVisible, boolean cancelButtonVisible) {
        super(new BorderLayout());
        this.owner = owner;
        confirmButton.setVisible(confirmButtonVisible);
        cancelButton.setVisible(cancelButtonVisible);
        confirmButton.addActionListener(e -> close(true));
        cancelButton.addActionListener(e -> close(false));
    }

    protected abstract void onConfirm();

    protected abstract void onCancel();

    /** Called after onConfirm or onCancel, when the popup goes away. */
    protected abstract void onHide();

    /** Confirming is refused while this returns false. */
    protected boolean isInputValid() {
        return true;
    }

    public Container getContentPane() {
        return this;
    }

    public Component getGlassPane() {
        return window != null ? window.getGlassPane() : glassPane;
    }

    public void setGlassPane(Component glass) {
        glassPane = glass;
        if (window != null) {
            window.setGlassPane(glass);
            window.getRootPane().revalidate();
        }
    }

    /** The listeners get the events of the popup's window (opened, closed, ...). */
    public void addWindowListener(WindowListener listener) {
        windowListeners.add(listener);
        if (window != null) {
            window.addWindowListener(listener);
        }
    }

    public void setConfirmButtonEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
    }

    /** Resizes a showing popup to its preferred size (show() always does so). */
    public void pack() {
        if (window != null) {
            window.pack();
        }
    }

    /** Shows the popup at (x, y) in the invoker's coordinate space. */
    public void show(Component invoker, int x, int y) {
        Point p = new Point(x, y);
        SwingUtilities.convertPointToScreen(p, invoker);
        open(owner != null ? owner : SwingUtilities.getWindowAncestor(invoker), p.x, p.y);
    }

    /** Shows the popup at (x, y) on the screen. */
    public void show(int x, int y) {
        Window parent = owner != null ? owner
                : KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        open(parent, x, y);
    }

    /**
     * Closes the popup: confirming (refused while the input is invalid) calls onConfirm,
     * otherwise onCancel; then onHide, and the window listeners get windowClosed.
     */
    public void close(boolean confirm) {
        if (closing) {
            return;
        }
        if (confirm && !isInputValid()) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        closing = true;
        if (confirm) {
            onConfirm();
        } else {
            onCancel();
        }
        onHide();
        if (window != null) {
            JDialog w = window;
            window = null;
            w.dispose();
        }
    }

    private void open(Window parent, int x, int y) {
        if (window != null) {
            window.toFront();
            return;
        }
        closing = false;
        window = new JDialog(parent, Dialog.ModalityType.MODELESS);
        window.setUndecorated(true);
        window.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        JPanel frame = new JPanel(new BorderLayout());
        frame.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        frame.add(this, BorderLayout.CENTER);
        if (confirmButton.isVisible() || cancelButton.isVisible()) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(confirmButton);
            buttons.add(cancelButton);
            frame.add(buttons, BorderLayout.SOUTH);
        }
        window.setContentPane(frame);
        if (glassPane != null) {
            window.setGlassPane(glassPane);
        }
        if (confirmButton.isVisible()) {
            window.getRootPane().setDefaultButton(confirmButton);
        }
        window.getRootPane().registerKeyboardAction(e -> close(false),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        windowListeners.forEach(window::addWindowListener);
        JDialog shown = window;
        window.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                // A click elsewhere cancels; a window opened from the popup (a dialog) does not.
                if (!isOwnedBy(e.getOppositeWindow(), shown)) {
                    close(false);
                }
            }
        });
        window.pack();
        window.setLocation(fitOnScreen(window, x, y));
        window.setVisible(true);
    }

    private static boolean isOwnedBy(Window w, Window owner) {
        for (; w != null; w = w.getOwner()) {
            if (w == owner) {
                return true;
            }
        }
        return false;
    }

    private static Point fitOnScreen(Window w, int x, int y) {
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            Rectangle b = device.getDefaultConfiguration().getBounds();
            if (b.contains(x, y)) {
                return new Point(Math.max(b.x, Math.min(x, b.x + b.width - w.getWidth())),
                        Math.max(b.y, Math.min(y, b.y + b.height - w.getHeight())));
            }
        }
        return new Point(x, y);
    }
}
