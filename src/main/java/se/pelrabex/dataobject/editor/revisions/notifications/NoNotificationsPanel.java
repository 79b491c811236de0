/*
 * Shows a single localized message label in the panel's top-left corner, with no other controls or
 * state.
 */
package se.pelrabex.dataobject.editor.revisions.notifications;

import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shown when the model has subscribers but none were notified for the revision.
 */
public class NoNotificationsPanel extends JPanel {

    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");

    public NoNotificationsPanel() {
        initComponents();
    }

    private void initComponents() {
        label = new JLabel();

        label.setText(langBundle.getString("NoNotificationsPanel.noNotifications"));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The trailing gap prefers 399 pixels and can grow without limit, so extra width goes to
        // the right of the label and it stays at the left edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                        addGroup(layout.createSequentialGroup().
                                addContainerGap().
                                addComponent(label).
                                addContainerGap(399, Short.MAX_VALUE)
                        )
        );
        // In the same way, the gap below the label prefers 307 pixels and takes all extra height,
        // which keeps the label at the top.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                        addGroup(layout.createSequentialGroup().
                                addContainerGap().
                                addComponent(label).
                                addContainerGap(307, Short.MAX_VALUE)
                        )
        );
    }

    private JLabel label;

}
