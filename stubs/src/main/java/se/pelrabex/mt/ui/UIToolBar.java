// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * A fixed (non-floatable) tool bar whose buttons are made from actions, added in order from the
 * top (vertical bar) or from the left (horizontal bar).
 */
public class UIToolBar extends JToolBar {

    public UIToolBar(int orientation) {
        super(orientation);
        setFloatable(false);
        setRollover(true);
    }

    public JButton addTop(Action action) {
        return addButton(action);
    }

    public JButton addLeft(Action action) {
        return addButton(action);
    }

    private JButton addButton(Action action) {
        JButton button = add(action);
        button.setFocusable(false);
        return button;
    }
}
