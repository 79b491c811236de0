/*
 * Shows one SwimlanePanel per swimlane type in a scrollable vertical stack, with a drop-down
 * button above it for adding new swimlane types. Nothing is built until the general model reports
 * "loaded" as true. At that point the swimlanes model is installed, the panels are rebuilt from
 * its data, and this panel subscribes to its swimlane events. Each add, remove or relation event
 * updates the stack as needed and rebuilds the drop-down. The drop-down offers the symbol types
 * that the modeling rules allow and that are neither swimlanes nor relation targets yet.
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.dataobject.editor.model.SwimlanesModel;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * An editor panel for editing swimlanes
 */
public class SwimlanesPanel extends PropertyPanel<GeneralPropertyModel> implements SwimlanesModel.SwimlaneModelListener {

    private ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private WidgetFactory widgetFactory;
    private DrawableIconFactory iconFactory;
    private List<ModelExtension> modelExtensions;
    private List<ModelingRules> modelingRules;
    private RepositoryConfiguration repoConfig;
    private GeneralPropertyModel generalModel;
    private PropertyChangeListener loadedListener;
    private SwimlanesModel model;
    /**
     * Maps each displayed swimlane type to its panel, so removal events can find the panel to drop
     * and dispose can reach every child. It is cleared whenever a new swimlanes model is
     * installed.
     */
    private Map<SymbolType, SwimlanePanel> swimlanePanels = new HashMap<>();
    private JButton btnAdd;
    private JPanel pnlSwimlanes;
    private JScrollPane scrollPane;

    public SwimlanesPanel(WidgetFactory widgetFactory, DrawableIconFactory iconFactory, List<ModelExtension> modelExtensions, List<ModelingRules> modelingRules, RepositoryConfiguration repoConfig) {
        super("swimlanes");
        this.widgetFactory = widgetFactory;
        this.iconFactory = iconFactory;
        this.modelExtensions = modelExtensions;
        this.modelingRules = modelingRules;
        this.repoConfig = repoConfig;
        initComponents();
    }

    @Override
    public boolean hasOwnLeftBorder() {
        return false;
    }

    @Override
    public String getTitle() {
        return langBundle.getString("SwimlanesPanel.title");
    }

    @Override
    public String getIconName() {
        return "chart_bar.png";
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public void setModel(final GeneralPropertyModel generalModel) {
        this.generalModel = generalModel;
        // The listener is kept in a field so dispose can unregister the same instance. Only a new
        // value equal to TRUE installs the swimlanes model, and false or null is ignored. Each
        // later true value replaces the previous model.
        this.generalModel.addPropertyChangeListener("loaded", loadedListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (Boolean.TRUE.equals(evt.getNewValue())) {
                    setSwimlanesModel(generalModel.getSwimlanesModel());
                }
            }
        });

    }

    @Override
    public void dispose() {
        if (generalModel != null) {
            generalModel.removePropertyChangeListener("loaded", loadedListener);
        }
        if (model != null) {
            model.removeSwimlaneModelListener(this);
        }
        for (SwimlanePanel pnl : swimlanePanels.values()) {
            pnl.dispose();
        }
    }

    @Override
    public void swimlaneAdded(SymbolType swimlaneType) {
        addSwimlanePanel(swimlaneType);
        // Deferred so the scroll runs after the layout queued by revalidate, when the scroll bar
        // maximum already includes the new panel.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
            }
        });

        updateAddButton((UIDropDownButton) btnAdd);
    }

    @Override
    public void swimlaneRemoved(SymbolType swimlaneType) {
        // remove returns null for a type with no panel, and then the layout is left untouched. The
        // button is still rebuilt so the removed type can be offered again.
        SwimlanePanel pnl = swimlanePanels.remove(swimlaneType);
        if (pnl != null) {
            pnlSwimlanes.remove(pnl);
            pnl.dispose();
            pnlSwimlanes.revalidate();
            scrollPane.repaint();
        }
        updateAddButton((UIDropDownButton) btnAdd);
    }

    @Override
    public void swimlaneRelationAdded(SymbolType swimlaneType, SwimlanePanel.RelationEntry relationEntry) {
        // Only the drop-down changes here, because a type used as a relation inside any swimlane
        // is excluded from it.
        updateAddButton((UIDropDownButton) btnAdd);
    }

    @Override
    public void swimlaneRelationRemoved(SymbolType swimlaneType, SymbolType innerType) {
        updateAddButton((UIDropDownButton) btnAdd);
    }

    /**
     * Requires a non-null model, since addSwimlaneModelListener is called on it unconditionally.
     */
    private void setSwimlanesModel(SwimlanesModel model) {
        if (this.model != null) {
            this.model.removeSwimlaneModelListener(this);
        }
        this.model = model;
        swimlanePanels.clear();
        pnlSwimlanes.removeAll();
        pnlSwimlanes.revalidate();
        scrollPane.repaint();
        // Panels are built from the model's current data before subscribing, so the initial
        // swimlanes come from setupComponents and not from swimlaneAdded events.
        setupComponents();
        model.addSwimlaneModelListener(this);
        updateAddButton((UIDropDownButton) btnAdd);
    }

    private JButton createAddButton() {
        // Called from initComponents before any model is set, so this first menu is filtered only
        // by ID and by modeling rules. It is rebuilt once the model loads.
        UIDropDownButton button = new UIDropDownButton(langBundle.getString("SwimlanesPanel.addSwimlane"));
        updateAddButton(button);
        return button;
    }

    private void updateAddButton(UIDropDownButton button) {
        button.clear();

        for (final SymbolType type : getViableTypes()) {
            AbstractAction action = new AbstractAction(type.getName()) {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    // This reads the model field when clicked, so it always targets the current
                    // swimlanes model. Before the model has loaded there is none, and the click
                    // does nothing.
                    if (model != null) {
                        model.addSwimlane(type);
                    }
                }
            };
            // Each menu icon is the type's first variant drawn at 16x16, so every offered type
            // needs at least one variant. Calling get(0) on an empty list throws
            // IndexOutOfBoundsException.
            action.putValue(AbstractAction.SMALL_ICON, iconFactory.createDrawableIcon(type.getVariants().get(0), new Dimension(16, 16)));
            button.addAction(action);
        }
    }

    /**
     * Builds the drop-down entries in name order. For example, take types Actor, Process and Text,
     * where the rules accept Actor and Process. Text is dropped by its ID. If Actor is already a
     * swimlane and Process is an inner type in some swimlane's relation map, the list ends up
     * empty.
     */
    private List<SymbolType> getViableTypes() {
        List<SymbolType> result = new ArrayList<>();

        ModelType swimlaneModelType = findSwimlaneType();
        for (SymbolType type : findSymbolTypes()) {
            //we always remove texts and web components
            if (!type.getID().equals("TEXT") && !type.getID().equals("WEB_COMPONENT")) {
                boolean ok = true;
                // A type is rejected if any rule that applies to the swimlane model type refuses
                // it. Rules that do not apply have no say, and with no rules every type passes
                // this check.
                for (ModelingRules rules : modelingRules) {
                    if (rules.applyTo(swimlaneModelType)
                            && !rules.acceptSymbol(swimlaneModelType, type).isOk()) {
                        ok = false;
                    }
                }
                if (ok) {
                    //it should not be an already supported type
                    if (model != null && model.isSwimlane(type)) {
                        continue;
                    }
                    if (isAnyRelation(type)) {
                        continue;
                    }
                    result.add(type);
                }
            }
        }

        return result;
    }

    /**
     * getSwimlanes maps each swimlane type to its relations keyed by inner type. A type counts as
     * a relation if it is a key in any of those inner maps. Without a model, nothing counts as a
     * relation.
     */
    private boolean isAnyRelation(SymbolType type) {
        if (model == null) {
            return false;
        }
        for (Map<SymbolType, EdgeTypeWithDirection> relation : model.getSwimlanes().values()) {
            if (relation.containsKey(type)) {
                return true;
            }
        }
        return false;
    }

    private void setupComponents() {

        pnlSwimlanes.setLayout(new VerticalLayout());
        pnlSwimlanes.setBackground(Color.WHITE);
        // Scroll steps in pixels: 20 per arrow click and 100 per track click.
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        scrollPane.getVerticalScrollBar().setBlockIncrement(100);
        btnAdd.setVisible(model.isEditable());

        Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> data = model.getSwimlanes();
        // Panels appear in the key iteration order of the returned map.
        for (SymbolType swimlaneType : data.keySet()) {
            addSwimlanePanel(swimlaneType);
        }
    }

    private void addSwimlanePanel(SymbolType swimlaneType) {
        SwimlanePanel pnl = new SwimlanePanel(model, swimlaneType, iconFactory, modelExtensions, modelingRules, repoConfig);
        swimlanePanels.put(swimlaneType, pnl);
        pnlSwimlanes.add(pnl);
        pnlSwimlanes.revalidate();
        scrollPane.repaint();
    }

    /**
     * Returns the first model type with ID SWIMLANE_MODEL, searching the extensions in list order,
     * or null if none defines it.
     */
    private ModelType findSwimlaneType() {
        for (ModelExtension ext : modelExtensions) {
            for (ModelType type : ext.getModelTypes()) {
                if ("SWIMLANE_MODEL".equals(type.getID())) {
                    return type;
                }
            }
        }
        return null;
    }

    private List<SymbolType> findSymbolTypes() {
        // Types from all extensions are merged without removing duplicates. They are then sorted
        // by display name ignoring case, so "actor" comes before "Process".
        List<SymbolType> types = new ArrayList<>();
        for (ModelExtension ext : modelExtensions) {
            types.addAll(ext.getSymbolTypes());
        }
        //then sort the types
        Collections.sort(types, new Comparator<SymbolType>() {

            @Override
            public int compare(SymbolType o1, SymbolType o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        return types;
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        btnAdd = createAddButton();
        scrollPane = new JScrollPane();
        pnlSwimlanes = new JPanel();

        btnAdd.setText(langBundle.getString("SwimlanesPanel.addSwimlane"));
        btnAdd.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR,1),
                BorderFactory.createEmptyBorder(2, 14, 2, 14)));

        scrollPane.setBorder(null);

        scrollPane.setViewportView(pnlSwimlanes);

        // The add button sits right-aligned above the scroll pane, pushed right by a flexible
        // leading gap (0 minimum, 374 preferred). The scroll pane takes all remaining height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 374, Short.MAX_VALUE)
                .addComponent(btnAdd))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(btnAdd)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 324, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents
}
