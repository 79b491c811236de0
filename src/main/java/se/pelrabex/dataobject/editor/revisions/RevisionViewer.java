package se.pelrabex.dataobject.editor.revisions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import se.pelrabex.dataobject.editor.revisions.notifications.LoadingPanel;
import se.pelrabex.dataobject.editor.revisions.notifications.NotificationsModel;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

/**
 * Page listing the revisions of one model, newest first, with the notifications of the selected
 * revision beside the list. The page's content is the RevisionsModel, which is how open pages are
 * found and closed.
 */
public class RevisionViewer extends JPanel implements Page {

    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");

    private final RevisionsModel revisionsModel;
    private final NotificationsModel notificationsModel;

    /**
     * The renderer service and widget factory are accepted for the page's callers but not needed
     * by what the page shows.
     */
    public RevisionViewer(RevisionsModel revisionsModel, MTStore store, Shell shell, RendererService rendererService, WidgetFactory widgets) {
        this.revisionsModel = revisionsModel;
        this.notificationsModel = new NotificationsModel(shell, store, revisionsModel.getNotificationModels(), revisionsModel.getUploadProfiles());
        initComponents();
        revisionList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showNotifications(revisionList.getSelectedValue());
            }
        });
        if (!revisionsModel.getRevisionInfos().isEmpty()) {
            revisionList.setSelectedIndex(0);
        }
    }

    @Override
    public Object getContent() {
        return revisionsModel;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    /**
     * Subscribers belong to the model, so the current revision (cached by loadRevisions) is what
     * the notifications view gets. A panel that arrives after another revision was selected is
     * dropped.
     */
    private void showNotifications(MTRevisionInfo info) {
        if (info == null) {
            setNotificationContent(new JPanel());
            return;
        }
        MTModel model = revisionsModel.getCurrentRevision();
        notificationsModel.loadContent(model, info.getRevision(), panel -> {
            if (revisionList.getSelectedValue() == info) {
                setNotificationContent(panel);
            }
        });
    }

    private void setNotificationContent(JComponent content) {
        for (Component old : contentPanel.getComponents()) {
            // Hiding a loading panel stops its animation.
            if (old instanceof LoadingPanel) {
                old.setVisible(false);
            }
        }
        contentPanel.removeAll();
        contentPanel.add(content, BorderLayout.CENTER);
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    private void initComponents() {
        titleLabel = new JLabel(MessageFormat.format(langBundle.getString("RevisionViewer.title"), revisionsModel.getCurrentRevisionHeader().getTitle()));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // The page is named after its title, which the binder shows on the page's tab.
        setName(titleLabel.getText());

        // getRevisionInfos is already sorted newest first.
        revisionList = new JList<>(revisionsModel.getRevisionInfos().toArray(new MTRevisionInfo[0]));
        revisionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        revisionList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setText(MessageFormat.format(langBundle.getString("RevisionViewer.revision"), String.valueOf(((MTRevisionInfo) value).getRevision())));
                return this;
            }
        });

        contentPanel = new JPanel(new BorderLayout());

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(revisionList), contentPanel);
        splitPane.setDividerLocation(180);

        setLayout(new BorderLayout());
        add(titleLabel, BorderLayout.NORTH);
        add(splitPane, BorderLayout.CENTER);
    }

    private JLabel titleLabel;
    private JList<MTRevisionInfo> revisionList;
    private JPanel contentPanel;

}
