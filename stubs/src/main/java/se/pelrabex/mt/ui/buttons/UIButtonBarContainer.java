// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.buttons;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * A panel with an optional button bar on the left, a vertical separator next to it and a view
 * area filling the rest. Built with no arguments it is a plain panel with neither.
 */
public class UIButtonBarContainer extends JPanel {

    private final UIButtonBar buttonBar = new UIButtonBar();
    private final JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
    private JComponent viewComponent;

    public UIButtonBarContainer() {
        this(false, false);
    }

    public UIButtonBarContainer(boolean buttonBarVisible, boolean separatorVisible) {
        super(new BorderLayout());
        separator.setVisible(separatorVisible);
        if (buttonBarVisible) {
            JPanel side = new JPanel(new BorderLayout());
            side.add(buttonBar, BorderLayout.NORTH);
            side.add(separator, BorderLayout.EAST);
            add(side, BorderLayout.WEST);
        }
    }

    public UIButtonBar getButtonBar() {
        return buttonBar;
    }

    public void setSeparatorVisible(boolean visible) {
        separator.setVisible(visible);
    }

    /** Replaces the component shown in the view area. */
    public void setViewComponent(JComponent component) {
        if (viewComponent != null) {
            remove(viewComponent);
        }
        viewComponent = component;
        if (component != null) {
            add(component, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }
}
