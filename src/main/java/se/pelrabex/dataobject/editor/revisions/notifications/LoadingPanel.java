/*
 * Panel showing an animated loading icon in a label that fills its center. The animation starts on
 * construction, starts again whenever the panel is shown, and stops when it is hidden.
 */
package se.pelrabex.dataobject.editor.revisions.notifications;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

public class LoadingPanel extends JPanel {

    private UIBarsLoadIcon bli = new UIBarsLoadIcon(new Dimension(64, 64), 4);

    private JLabel loadLabel;

    public LoadingPanel() {
        initComponents();
        // initComponents must run first so that the label exists before the icon animates it.
        bli.start(loadLabel);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            bli.start(loadLabel);
        } else {
            bli.stop();
        }
        super.setVisible(visible);
    }

    private void initComponents() {
        loadLabel = new JLabel(bli);

        setLayout(new BorderLayout());
        add(loadLabel, BorderLayout.CENTER);
    }

}
