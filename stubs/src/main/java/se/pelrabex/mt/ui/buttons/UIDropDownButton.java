// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.buttons;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button that drops down a menu of its actions below itself when pressed.
 */
public class UIDropDownButton extends JButton {

    private final JPopupMenu menu = new JPopupMenu();

    public UIDropDownButton(String text) {
        super(text);
        addActionListener(e -> {
            if (menu.getComponentCount() > 0) {
                menu.show(this, 0, getHeight());
            }
        });
    }

    public void addAction(Action action) {
        menu.add(action);
    }

    /** Removes all actions. */
    public void clear() {
        menu.removeAll();
    }
}
