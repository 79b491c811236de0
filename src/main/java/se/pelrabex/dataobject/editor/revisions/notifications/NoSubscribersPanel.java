/*
 * Swing panel that shows a fixed message about a model having no subscribers, next to an orange
 * hand-cursor link. Clicking the link converts the click to screen coordinates, opens the shell's
 * "subscribers" editor for the model there, and runs the reload callback. The link is hidden for
 * users without the workflow privilege, so they see only the message.
 */
package se.pelrabex.dataobject.editor.revisions.notifications;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Shown when a model has no subscribers. The link opens the subscriber editor and asks the caller
 * to reload.
 */
public class NoSubscribersPanel extends JPanel {

    /**
     * Each panel loads the "i18n" bundle itself, and a missing key throws MissingResourceException
     * from getString inside initComponents.
     */
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");

    public NoSubscribersPanel(MTStore store, Shell shell, MTModel model, Runnable reload) {
        // initComponents must run first, because labelLink is null until it creates the labels and
        // the listener is attached to it next.
        initComponents();
        labelLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Point p = e.getPoint();
                // convertPointToScreen changes p in place, turning coordinates relative to the
                // link into screen coordinates that shell.edit uses to place the editor.
                SwingUtilities.convertPointToScreen(p, labelLink);
                // The callback reloads only if the edited model ends up with subscribers. reload
                // also runs once shell.edit returns, whatever the outcome.
                shell.edit(model, p.x, p.y, "subscribers", m -> {
                    // The callback argument is cast to MTModel, so any other type throws
                    // ClassCastException.
                    if (!( (MTModel) m).getSubscribers().isEmpty()) {
                        reload.run();
                    }
                });
                reload.run();
            }
        });

        // Users without MANAGE_WORKFLOW privilege see only the message, not the link.
        if (!store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW)) {
            labelLink.setVisible(false);
        }

    }

    /**
     * This assigns the label fields declared at the end of the class, and the constructor depends
     * on them being set here.
     */
    private void initComponents() {
        label = new JLabel();
        labelLink = new JLabel();

        label.setText(langBundle.getString("NoSubscribersPanel.noSubscribers"));

        labelLink.setForeground(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
        labelLink.setText(langBundle.getString("NoSubscribersPanel.addSubscribers"));
        labelLink.setCursor(new Cursor(Cursor.HAND_CURSOR));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                        addGroup(layout.createSequentialGroup().
                                addContainerGap().
                                addComponent(label).
                                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                                addComponent(labelLink).
                                addContainerGap(399, Short.MAX_VALUE)
                        )
        );
        // The baseline group aligns the message and the link text on one line.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                        addGroup(layout.createSequentialGroup().
                                addContainerGap().
                                addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).
                                        addComponent(label).
                                        addComponent(labelLink)
                                ).
                                addContainerGap(307, Short.MAX_VALUE)
                        )
        );
    }

    private JLabel label;
    private JLabel labelLink;

}
