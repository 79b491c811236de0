/*
 * Shows a data object's attributes as a two-column MigLayout form of title labels and editor
 * widgets, and rebuilds it each time the bound model reports "loaded" as true. load sorts the
 * attributes, skips rich-text ones and builds one row constraint per remaining attribute. It then
 * fills each row with a placeholder when no editor matches, or hands the row to append. append
 * prepares the attribute on a SwingWorker and adds the widget in done(), using loadCount to drop
 * results from superseded loads. Edits flow back into the AttributeModel through the Edit built by
 * edit().
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.Container;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.dataobject.editor.model.AttributeModel;
import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;

public class GroupedDescriptionPanel extends PropertyPanel<GeneralPropertyModel> {

    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final Set<AttributeEditor> attributeEditors;
    /**
     * Rebuilds the form only when the "loaded" event carries true; a false value leaves the
     * current rows in place.
     */
    private final PropertyChangeListener propertyChangeListener = evt -> {
        if ((Boolean) evt.getNewValue()) {
            load();
        }
    };
    private GeneralPropertyModel model;
    /**
     * Counts the loads, so a preparation started by an earlier load adds no row.
     */
    private int loadCount;
    
    public GroupedDescriptionPanel(Collection<? extends AttributeEditor> attributeEditors) {
        super("attributes");
        // Copied into a HashSet, so if two editors share an ID, the one getEditor returns depends
        // on the set's iteration order.
        this.attributeEditors = new HashSet<>(attributeEditors);
        addComponentListener(new ComponentAdapter() {
            // Set only around setBorder, so a resize handled during that call does not re-enter
            // the border logic.
            private boolean ignore = false;
            private boolean scrollVisible = false;
            @Override
            public void componentShown(ComponentEvent e) {
                super.componentShown(e);
            }

            @Override
            public void componentResized(ComponentEvent e) {
                if (ignore) {
                    return;
                }
                // Two levels up reaches the JScrollPane when this panel is the view of a scroll
                // pane's viewport; in any other parent chain nothing changes.
                Container container = getParent().getParent();
                if (container instanceof JScrollPane sp) {
                    // Reserve room on the right while the vertical scroll bar is visible
                    if (sp.getVerticalScrollBar().isShowing() && !scrollVisible) {
                        ignore = true;
                        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 15));
                        ignore = false;
                        scrollVisible = true;
                    } else if (!sp.getVerticalScrollBar().isShowing() && scrollVisible) {
                        ignore = true;
                        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
                        ignore = false;
                        scrollVisible = false;
                    }
                }
            }
        });
    }
    

    @Override
    public boolean hasOwnLeftBorder() {
        return false;
    }

    @Override
    public String getTitle() {
        return langBundle.getString("fields.tab");
    }

    @Override
    public void dispose() {
    }

    /**
     * Detaches the listener from the previous model so only the current model triggers loads. The
     * argument must not be null, because the listener is added to it straight away.
     */
    @Override
    public void setModel(GeneralPropertyModel model) {
        if (this.model != null) {
            this.model.removePropertyChangeListener("loaded", propertyChangeListener);
        }
        this.model = model;
        this.model.addPropertyChangeListener("loaded", propertyChangeListener);
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public String getIconName() {
        return "document_text.png";
    }
    
    /**
     * Prepares the attribute off the event thread and adds its row in done() on the event thread.
     * Rows may therefore arrive in any order, and the explicit "cell x row" constraint keeps each
     * one in its slot. If preparation fails, the error is logged and the row stays empty. A
     * preparation that finishes after a later load adds nothing.
     */
    private void append(AttributeEditor editor, AttributeModel model, int row) {
        // Snapshot of the load counter taken when the worker is created; done() compares it with
        // the current value.
        int load = loadCount;
        SwingWorker<PreparedAttribute, Void> preparer = new SwingWorker<PreparedAttribute, Void>() {

            @Override
            protected PreparedAttribute doInBackground() {
                // Runs off the event thread and reads the data object's UUID from the panel's
                // current model, not from the attribute model.
                return editor.prepare(model.getText(), 
                        model.getRefinement(),
                        model.getDataType(), 
                        GroupedDescriptionPanel.this.model.getDataObject().getUUID());
            }
            
            @Override
            protected void done() {
                if (load != loadCount) {
                    return;
                }
                try {
                    // get() rethrows a failure from prepare as an ExecutionException, which is
                    // caught below.
                    PreparedAttribute result = get();
                    JLabel title = new JLabel(model.getTitle() + ":"); //NOI18N
                    add(title, "cell 0 " + row + ", left");
                    // Uses whichever widget type the editor's set yields first. The editor must
                    // report at least one type, or next() throws.
                    AttributeWidget.WidgetType anyWidgetType = editor.getSupportedWidgetTypes().iterator().next();
                    JComponent editComponent = editor.createSwingEditor(edit(model, result), callback(), anyWidgetType);
                    editComponent.setEnabled(model.isEditable());
                    // The editor is first asked to fix its own width at 250. If it declines,
                    // MigLayout's "w 250!" pins the minimum, preferred and maximum width instead.
                    // For example, at row 3 the constraint becomes "cell 1 3, growx, w 250!".
                    String widthConstraint = "";
                    if (!editor.isFullWidth(result)) {
                        boolean isSet = editor.setMainColumnWidth(250, editComponent);
                        if (!isSet) {
                            widthConstraint = ", w 250!"; //NOI18N
                        }
                    }
                    // Canvas widgets grow in both directions, matching the "grow" that load gave
                    // canvas-capable rows; other widgets grow only horizontally.
                    if (anyWidgetType == AttributeWidget.WidgetType.CANVAS) {
                        add(editComponent, "cell 1 " + row + ", grow" + widthConstraint); //NOI18N
                    } else {
                        add(editComponent, "cell 1 " + row + ", growx" + widthConstraint); //NOI18N
                    }
                    // Rows arrive after the layout was set, so the container has to be laid out
                    // again.
                    revalidate();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(GroupedDescriptionPanel.class.getName()).
                            log(Level.SEVERE, null, ex);
                }
            }
            
        };
        preparer.execute();
    }

    
    /**
     * Adds a row synchronously, with the attribute's icon and a localized placeholder, for an
     * input type that no editor handles.
     */
    private void appendUnknown(AttributeModel model, int row) {
        JLabel title = new JLabel(model.getTitle() + ":"); //NOI18N
        title.setIcon(model.getIcon());
        JLabel valueHolder = new JLabel(langBundle.getString("grouped.description.panel.unknown.attribute.editor"));
        add(title, "cell 0 " + row + ", gap right 5px, left"); //NOI18N
        add(valueHolder, "cell 1 " + row + ", growx"); //NOI18N
    }

    /**
     * Linear search that matches an editor ID to the attribute's input type, returning null when
     * none matches.
     */
    private AttributeEditor getEditor(AttributeModel model) {
        String inputType = model.getInputType();
        for (AttributeEditor attributeEditor : attributeEditors) {
            if (attributeEditor.getID().equals(inputType)) {
                return attributeEditor;
            }
        }
        return null;
    }

    private void load() {
        // Bumped before anything else, so workers still running from an earlier load find a
        // mismatch in done() and add nothing.
        loadCount++;
        List<AttributeModel> attributes = model.getAttributes();
        int size = attributes.size();
        // With no attributes, the panel is hidden and returns without clearing or relaying out.
        if (size == 0) {
            setVisible(false);
        } else {
            removeAll();
            // Sorts by type position, then by type ID. The cast picks the Function overload of
            // thenComparing. Sorting comes first because the row constraints and the placement
            // loop must see the same order.
            attributes.sort(Comparator.comparing(AttributeModel::getTypePosition).
                    thenComparing((Function<AttributeModel, Long>) AttributeModel::getTypeID));
            String layoutConstraints = "fillx, insets 0 14 0 0"; //NOI18N
            String columnConstraints = "[fill][grow]"; //NOI18N
            StringBuilder rowConstraints = new StringBuilder();
            // Builds one row spec per non-rich-text attribute, with the same filter and order as
            // the loop below, so spec i belongs to row i. Each spec ends in a 25px gap, and
            // "::pref" caps the height at the preferred size. For example, [plain, canvas,
            // rich-text] gives "[align top, ::pref]25[align top, grow, ::pref]25".
            attributes.stream()
                    .filter(attribute -> !attribute.getInputType().equals("rich-text-editor"))
                    .map(this::getEditor).forEach(editor -> {
                        if (editor != null && editor.getSupportedWidgetTypes().
                                contains(AttributeWidget.WidgetType.CANVAS)) {
                            rowConstraints.append("[align top, grow, ::pref]25"); //NOI18N
                        } else {
                            rowConstraints.append("[align top, ::pref]25"); //NOI18N
                        }
                    });
            MigLayout layout = new MigLayout(layoutConstraints,
                    columnConstraints, rowConstraints.toString());
            setLayout(layout);
            int row = 0;
            for (AttributeModel attributeModel : attributes) {
                String inputType = attributeModel.getInputType();
                // Rich-text attributes get neither a row spec nor a row index, so rows stay
                // contiguous.
                if (inputType.equals("rich-text-editor")) {
                    continue;
                }
                AttributeEditor attributeEditor = getEditor(attributeModel);                
                if (attributeEditor != null) {
                    append(attributeEditor, attributeModel, row);
                } else {
                    appendUnknown(attributeModel, row);
                }
                row++;
            }
            // When every attribute was rich text, nothing was placed; the panel is hidden and
            // listeners of "visible" are told.
            if (row == 0) {
                setVisible(false);
                firePropertyChange("visible", true, false);
            } else {
                setVisible(true);
            }
        }
    }

    
    /**
     * Gives the editor its prepared data and writes edits straight into the attribute model. A
     * valid value first clears any earlier validation message.
     */
    private Edit edit(AttributeModel model, PreparedAttribute prepared) {
        return new Edit() {
            @Override
            public PreparedAttribute getPreparedAttribute() {
                return prepared;
            }

            @Override
            public void setValue(String value) {
                model.setValidation(null);
                model.setText(value);
            }

            @Override
            public void setInvalid(String cause) {
                model.setValidation(cause);
            }
        };
    }

    /**
     * All three notifications are ignored.
     */
    private EditCallback callback() {
        return new EditCallback() {
            @Override
            public void started() {
            }

            @Override
            public void stopped() {
            }

            @Override
            public void cancelled() {
            }
        };
    }
}
