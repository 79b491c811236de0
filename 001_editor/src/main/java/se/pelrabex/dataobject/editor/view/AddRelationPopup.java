/*
 * Builds a popup where the user picks a symbol type, then a direction, then a relation (edge)
 * type, and hands the three choices as a SwimlanePanel.RelationEntry to the confirm callback. The
 * boxes unlock in that order: choosing a symbol type enables the direction box and forces it to
 * FORWARD, and each direction event asks edgeTypesGetter for recommended and other edge types and
 * refills the relation box. A placeholder edge type with the ID "SEPARATOR" divides the two
 * groups; the relation renderer draws it as a line and the relation listener steps past it. The
 * confirm button follows whether all three boxes hold a real value, and onConfirm checks that
 * condition again before calling back.
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.Component;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class AddRelationPopup extends UIPopup {
    /**
     * Receives the finished choice; within this class only onConfirm calls it.
     */
    private final Consumer<SwimlanePanel.RelationEntry> confirm;
    private final JComboBox<SymbolType> cbSymbolType;
    private final JComboBox<SwimlaneRelationDirection> cbDirection;
    private final JComboBox<EdgeType> cbRelationType;

    public AddRelationPopup(
            final List<SymbolType> symbolTypes,
            final List<EdgeType> allEdgeTypes,
            final BiFunction<SymbolType,SwimlaneRelationDirection,SwimlanePanel.EdgeTypes> edgeTypesGetter,
            final Predicate<String> hasSetting,
            final Consumer<SwimlanePanel.RelationEntry> confirm) {
        super(true,true);

        this.confirm=confirm;

        // The "i18n" bundle supplies every visible label; each renderer below loads the same
        // bundle for its prompt text.
        final ResourceBundle langBundle=ResourceBundle.getBundle("i18n");

        final JLabel lblTitle = new JLabel(langBundle.getString("SwimlanePanel.AddRelationForFrame"));

        final JLabel lblSymbolType = new JLabel(langBundle.getString("SwimlanePanel.SymbolType"));
        final JLabel lblDirection = new JLabel(langBundle.getString("SwimlanePanel.RelationDirection"));
        final JLabel lblRelationType = new JLabel(langBundle.getString("SwimlanePanel.RelationType"));

        cbSymbolType = new JComboBox<>();
        cbDirection = new JComboBox<>();
        cbRelationType = new JComboBox<>();

        this.cbSymbolType.setRenderer(new SymbolTypeRenderer());
        // Offers only the symbol types for which hasSetting returns false on their ID, sorted by
        // name.
        symbolTypes.
                stream().
                filter(symbolType->!hasSetting.test(symbolType.getID())).
                sorted(Comparator.comparing(Type::getName)).
                forEach(this.cbSymbolType::addItem);
        // Adding the first item to an empty JComboBox selects it automatically, so the selection
        // is cleared here; with null selected the renderer shows the select-symbol prompt.
        this.cbSymbolType.setSelectedItem(null);
        // JComboBox.setSelectedItem fires an action event even when FORWARD is already selected,
        // so picking any symbol type makes the direction listener below reload the relation list.
        this.cbSymbolType.addActionListener(e->{
            if(this.cbSymbolType.getSelectedItem()!=null) {
                this.cbDirection.setSelectedItem(SwimlaneRelationDirection.FORWARD);
                this.cbDirection.setEnabled(true);
            }
        });
        this.cbDirection.setRenderer(new DirectionRenderer());
        Arrays.stream(SwimlaneRelationDirection.values()).forEach(cbDirection::addItem);
        this.cbDirection.setEnabled(false);
        // FORWARD is set before the direction listener is attached, so no relation types are
        // loaded yet; the relation box keeps allEdgeTypes until a symbol type is picked.
        this.cbDirection.setSelectedItem(SwimlaneRelationDirection.FORWARD);
        // Reloads the relation box only when both a symbol type and a direction are selected; a
        // null selection in either leaves it unchanged.
        this.cbDirection.addActionListener(e->{
            if(cbSymbolType.getSelectedItem() instanceof SymbolType) {
                final SymbolType selectedSymbolType=(SymbolType)cbSymbolType.getSelectedItem();
                if(cbDirection.getSelectedItem() instanceof SwimlaneRelationDirection) {
                    final SwimlaneRelationDirection direction=(SwimlaneRelationDirection)cbDirection.getSelectedItem();
                    //Reload recommended & other edge types
                    cbRelationType.setSelectedItem(null);
                    cbRelationType.removeAllItems();
                    final SwimlanePanel.EdgeTypes edgeTypes = edgeTypesGetter.apply(selectedSymbolType, direction);
                    edgeTypes.
                            recommended().
                            forEach(this.cbRelationType::addItem);
                    // The separator is added only when both lists are non-empty, so a real edge
                    // type always follows it; the skip in the relation listener relies on that to
                    // reach a valid index. Example: 2 recommended and 3 other types give 6 items,
                    // with the separator at index 2.
                    if(!edgeTypes.recommended().isEmpty() && !edgeTypes.other().isEmpty()) {
                        // Only getID carries meaning here, returning the "SEPARATOR" marker that
                        // the renderer and the relation listener check; every other method returns
                        // null.
                        this.cbRelationType.addItem(new EdgeType() {
                            @Override
                            public String getForwardName() {
                                return  null;
                            }

                            public String getForwardName(Locale locale) {
                                return  null;
                            }

                            @Override
                            public String getReverseName() {
                                return  null;
                            }

                            public String getReverseName(Locale locale) {
                                return  null;
                            }

                            public EdgeType getReverseType() {
                                return  null;
                            }

                            @Override
                            public String getID() {
                                return "SEPARATOR";
                            }

                            @Override
                            public String getName() {
                                return null;
                            }

                            public String getName(Locale locale) {
                                return null;
                            }

                            public ModelExtension definedBy() {
                                return null;
                            }
                        });


                    }
                    edgeTypes.
                            other().
                            forEach(this.cbRelationType::addItem);
                    // No relation type is preselected after a reload, so the confirm button stays
                    // off until the user chooses one.
                    this.cbRelationType.setSelectedItem(null);
                    this.cbRelationType.setEnabled(true);
                }
            }
        });
        this.cbRelationType.setRenderer(new EdgeTypeRenderer());
        // These initial items are shown disabled and unselected, and are replaced as soon as the
        // first direction event fires.
        allEdgeTypes.forEach(cbRelationType::addItem);
        this.cbRelationType.setSelectedItem(null);
        this.cbRelationType.setEnabled(false);
        this.cbRelationType.addActionListener(e->{
            //Jump over separator
            if (this.cbRelationType.getSelectedItem() instanceof EdgeType) {
                if ("SEPARATOR".equals(((EdgeType) this.cbRelationType.getSelectedItem()).getID())) {
                    // Selecting the separator moves the selection one row down to the first of the
                    // other edge types; this setSelectedIndex fires the listener again, and that
                    // call finds a real EdgeType and updates the button.
                    this.cbRelationType.setSelectedIndex(this.cbRelationType.getSelectedIndex() + 1);
                }
            }
            // The confirm button is enabled only while all three boxes hold a real value.
            if(
                    this.cbRelationType.getSelectedItem() instanceof EdgeType &&
                    this.cbSymbolType.getSelectedItem() instanceof SymbolType &&
                    this.cbDirection.getSelectedItem() instanceof SwimlaneRelationDirection
              ) setConfirmButtonEnabled(true);
            else setConfirmButtonEnabled(false);
        });
        setConfirmButtonEnabled(false);

        //<editor-fold defaultstate="collapsed" desc="LayoutRegion">
        final GroupLayout layout=new GroupLayout(this.getContentPane());
        // Single column: each label sits above its combo box, stacked with related gaps, and pack
        // sizes the popup to the preferred sizes.
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(lblTitle)
                .addComponent(lblSymbolType)
                .addComponent(cbSymbolType)
                .addComponent(lblDirection)
                .addComponent(cbDirection)
                .addComponent(lblRelationType)
                .addComponent(cbRelationType)
        );
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(lblTitle)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblSymbolType)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbSymbolType)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblDirection)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbDirection)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblRelationType)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbRelationType)
                .addContainerGap()
        );
        //</editor-fold>       
        pack();

    }

    /**
     * Repeats the three-box check that drives the button and passes symbol type, edge type and
     * direction in that order; if any box is empty, nothing is sent.
     */
    protected void onConfirm() {
        if(
                this.cbRelationType.getSelectedItem() instanceof EdgeType &&
                this.cbSymbolType.getSelectedItem() instanceof SymbolType &&
                this.cbDirection.getSelectedItem() instanceof SwimlaneRelationDirection
          ) this.confirm.accept(
                new SwimlanePanel.RelationEntry(
                        (SymbolType)cbSymbolType.getSelectedItem(),
                        (EdgeType)this.cbRelationType.getSelectedItem(),
                        (SwimlaneRelationDirection)this.cbDirection.getSelectedItem()
                )
        );
    }

    protected void onCancel() {

    }

    protected void onHide() {

    }

    /**
     * Shows the forward text only for FORWARD; any other direction gets the reversed text, and a
     * null value (no selection) gets the select-direction prompt.
     */
    private static class DirectionRenderer extends UIListCellRenderer {

        private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof SwimlaneRelationDirection) {
                setText(
                        SwimlaneRelationDirection.FORWARD.equals(value)?
                                langBundle.getString("SwimlanePanel.DirectionForward") :
                                langBundle.getString("SwimlanePanel.DirectionReversed")
                       );
            } else {
                setText(langBundle.getString("SwimlanePanel.SelectDirection"));
            }
            return this;
        }

    }

    /**
     * Draws each symbol type with its name and an icon whose URL ends in the ID of its first
     * variant, so every listed symbol type needs at least one variant; a null value shows the
     * select-symbol prompt.
     */
    private static class SymbolTypeRenderer extends UIListCellRenderer
    {
        private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");

        @Override
        public Component getListCellRendererComponent(final JList list,final Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if(value instanceof SymbolType)
            {
                final SymbolType symbol= (SymbolType) value;
                setText(symbol.getName());
                setIcon(new HiDpiIcon(URLS.createURL("icon:symbol/16/"+symbol.getVariants().get(0).getID())));
            }
            else
            {
                setText(langBundle.getString("SwimlanePanel.SelectSymbol"));
            }
            return this;
        }
    }

    /**
     * Real edge types get their name and an icon URL built from their ID, null gets the
     * select-relation prompt, and the placeholder gets one shared JSeparator.
     */
    private static class EdgeTypeRenderer extends UIListCellRenderer
    {
        private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");

      private final JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);

        public EdgeTypeRenderer()
        {
        }

        @SuppressWarnings("rawtypes")
        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if(value instanceof EdgeType)
            {
                final EdgeType edgeType=(EdgeType)value;
                // Returns the separator component instead of this label, before setText, because
                // the placeholder's getName is null.
                if("SEPARATOR".equals(edgeType.getID())) return separator;
                setText(edgeType.getName());
                setIcon(new HiDpiIcon(URLS.createURL("icon:edge/16/"+edgeType.getID())));
            }
            else
            {
                setText(langBundle.getString("SwimlanePanel.SelectRelation"));
            }
            return this;
        }
    }

}
