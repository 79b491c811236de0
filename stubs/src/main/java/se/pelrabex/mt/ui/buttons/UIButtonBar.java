// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.buttons;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * A vertical bar of mutually exclusive buttons, one per action, addressed by the action command
 * (Action.ACTION_COMMAND_KEY, or the name when that is unset).
 */
public class UIButtonBar extends JPanel {

    private final ButtonGroup group = new ButtonGroup();
    private final Map<String, AbstractButton> buttons = new HashMap<>();

    public UIButtonBar() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    public void addButton(Action action) {
        JToggleButton button = new JToggleButton(action);
        button.setHorizontalAlignment(SwingConstants.LEADING);
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getPreferredSize().height));
        group.add(button);
        buttons.put(button.getActionCommand(), button);
        add(button);
        revalidate();
        repaint();
    }

    public void showButton(String command) {
        setButtonVisible(command, true);
    }

    public void hideButton(String command) {
        setButtonVisible(command, false);
    }

    /** Marks the command's button as the selected one (does not fire its action). */
    public void setSelected(String command) {
        AbstractButton button = buttons.get(command);
        if (button != null) {
            group.setSelected(button.getModel(), true);
        }
    }

    private void setButtonVisible(String command, boolean visible) {
        AbstractButton button = buttons.get(command);
        if (button != null) {
            button.setVisible(visible);
            revalidate();
            repaint();
        }
    }
}
