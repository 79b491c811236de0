package se.pelrabex.dataobject.editor.view;

import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.dataobject.editor.model.WorkflowModel;

/**
 * The workflow roles of a model: maintainers, reviewers, approvers and subscribers, each as a
 * checklist of the WorkflowModel that the general model builds on each load. The roles are saved
 * even when the model itself is read-only, so this panel is flushed for such objects too.
 */
public class WorkflowPanel extends PropertyPanel<GeneralPropertyModel> {

    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final JPanel maintainersHolder = createHolder();
    private final JPanel reviewersHolder = createHolder();
    private final JPanel approversHolder = createHolder();
    private final JPanel subscribersHolder = createHolder();
    private GeneralPropertyModel generalModel;
    private WorkflowModel workflowModel;
    // The general model does not listen to the workflow model, so its changes are passed on.
    private final ChangeListener workflowListener = e -> generalModel.fireChange();
    private final PropertyChangeListener loadedListener = evt -> {
        if (Boolean.TRUE.equals(evt.getNewValue())) {
            setWorkflowModel(generalModel.getWorkflowModel());
        } else {
            // The general model may still save the old workflow model, so it is kept until the
            // next load replaces it; only the editing stops.
            setChecklistsEnabled(false);
        }
    };

    public WorkflowPanel() {
        super("workflow");
        setLayout(new MigLayout("ins 0 14 15 14, wrap 2", "[grow, fill, sg]14[grow, fill, sg]", "[]4[grow, fill, sg]15[]4[grow, fill, sg]"));
        add(createTitle("workflow.panel.maintainers"));
        add(createTitle("workflow.panel.reviewers"));
        add(maintainersHolder);
        add(reviewersHolder);
        add(createTitle("workflow.panel.approvers"));
        add(createTitle("workflow.panel.subscribers"));
        add(approversHolder);
        add(subscribersHolder);
    }

    @Override
    public void dispose() {
        if (generalModel != null) {
            generalModel.removePropertyChangeListener("loaded", loadedListener);
        }
        setWorkflowModel(null);
    }

    @Override
    public void setModel(GeneralPropertyModel model) {
        if (generalModel != null) {
            generalModel.removePropertyChangeListener("loaded", loadedListener);
        }
        generalModel = model;
        if (generalModel != null) {
            generalModel.addPropertyChangeListener("loaded", loadedListener);
            if (generalModel.isLoaded()) {
                setWorkflowModel(generalModel.getWorkflowModel());
            }
        }
    }

    @Override
    public boolean hasOwnLeftBorder() {
        return false;
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public String getTitle() {
        return langBundle.getString("workflow.panel.title");
    }

    @Override
    public String getIconName() {
        return "masks.png";
    }

    @Override
    public boolean isWriteToNonEditable() {
        return true;
    }

    /**
     * Shows the checklists of the given model, or none for null, and disposes the previous model.
     */
    private void setWorkflowModel(WorkflowModel model) {
        if (workflowModel != null) {
            workflowModel.removeChangeListener(workflowListener);
            workflowModel.dispose();
        }
        workflowModel = model;
        place(maintainersHolder, model == null ? null : model.getMaintainers());
        place(reviewersHolder, model == null ? null : model.getReviewers());
        place(approversHolder, model == null ? null : model.getApprovers());
        place(subscribersHolder, model == null ? null : model.getSubscribers());
        if (model != null) {
            model.addChangeListener(workflowListener);
        }
        revalidate();
        repaint();
    }

    private void setChecklistsEnabled(boolean enabled) {
        for (JPanel holder : new JPanel[] {maintainersHolder, reviewersHolder, approversHolder, subscribersHolder}) {
            if (holder.getComponentCount() > 0) {
                holder.getComponent(0).setEnabled(enabled);
            }
        }
    }

    private static void place(JPanel holder, JComponent checklist) {
        holder.removeAll();
        if (checklist != null) {
            holder.add(checklist, "grow");
        }
    }

    private static JPanel createHolder() {
        return new JPanel(new MigLayout("ins 0, fill"));
    }

    private JLabel createTitle(String key) {
        JLabel label = new JLabel(langBundle.getString(key));
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }
}
