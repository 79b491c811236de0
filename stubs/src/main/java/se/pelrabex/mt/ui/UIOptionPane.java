// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui;

import javax.swing.JOptionPane;

/**
 * The toolkit's option pane; the static dialogs and message constants are JOptionPane's.
 */
public class UIOptionPane extends JOptionPane {
}
