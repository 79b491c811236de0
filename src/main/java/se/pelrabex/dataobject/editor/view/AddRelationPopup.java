/*
 * Builds a popup in which the user picks a symbol type, then a direction, then an edge type, and
 * passes the three choices to confirm as a relation entry. The combos unlock in that order.
 * Choosing a symbol type sets the direction to forward and enables it. Each direction event then
 * asks edgeTypesGetter for edge types and refills the relation combo, adding a separator entry
 * when both recommended and other types are present. The relation listener steps past that
 * separator and enables confirm only while all three combos hold real values. onConfirm checks the
 * same condition again before calling the callback.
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

public class AddRelationPopup
    extends UIPopup {

  /**
   * Offers only the symbol types not excluded by hasSetting, sorted by name. It starts with no
   * selection, so the renderer shows its prompt.
   */
  private final JComboBox<SymbolType> cbSymbolType;

  private final JComboBox<SwimlaneRelationDirection> cbDirection;

  private final JComboBox<EdgeType> cbRelationType;

  /**
   * Receives the entry built in onConfirm. That method never calls it unless all three combos hold
   * a value.
   */
  private final Consumer<SwimlanePanel.RelationEntry> confirm;

  /**
   * Symbol types whose ID passes hasSetting are left out. edgeTypesGetter supplies recommended and
   * other edge types per symbol type and direction. confirm receives the finished entry.
   */
  public AddRelationPopup(final List<SymbolType> symbolTypes,
      final List<EdgeType> allEdgeTypes,
      final BiFunction<SymbolType, SwimlaneRelationDirection, SwimlanePanel.EdgeTypes> edgeTypesGetter,
      final Predicate<String> hasSetting, final Consumer<SwimlanePanel.RelationEntry> confirm) {
    super(true, true);

    this.confirm = confirm;

    // Loads the i18n bundle for the default locale. A missing key makes getString throw
    // MissingResourceException while the popup is being built.
    final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    final JLabel lblTitle = new JLabel(
        langBundle.getString("SwimlanePanel.AddRelationForFrame"));
    final JLabel lblSymbolType = new JLabel(
        langBundle.getString("SwimlanePanel.SymbolType"));
    final JLabel lblDirection = new JLabel(
        langBundle.getString("SwimlanePanel.RelationDirection"));
    final JLabel lblRelationType = new JLabel(
        langBundle.getString("SwimlanePanel.RelationType"));

    cbSymbolType = new JComboBox<>();
    cbDirection = new JComboBox<>();
    cbRelationType = new JComboBox<>();

    cbSymbolType.setRenderer(new SymbolTypeRenderer());
    symbolTypes
        .stream()
        .filter(symbolType -> !hasSetting.test(symbolType.getID()))
        .sorted(Comparator.comparing(
            Type::getName))
        .forEach(
            cbSymbolType::addItem);
    // addItem on an empty combo selects the first item, so the selection is reset to null here to
    // show the prompt. The listener is not attached yet, so this fires nothing.
    cbSymbolType.setSelectedItem(null);

    // JComboBox.setSelectedItem fires an action event even when the item is already selected. So
    // setting FORWARD here always runs the direction listener and refills the relation combo for
    // the newly chosen symbol type.
    cbSymbolType.addActionListener((e) -> {
      if (cbSymbolType.getSelectedItem() != null) {
        cbDirection.setSelectedItem(SwimlaneRelationDirection.FORWARD);
        cbDirection.setEnabled(true);
      }
    });

    cbDirection.setRenderer(new DirectionRenderer());
    Arrays.stream(SwimlaneRelationDirection.values())
        .forEach(cbDirection::addItem);
    // Direction starts disabled and preset to forward. The preset happens before its listener is
    // attached, so it loads no edge types.
    cbDirection.setEnabled(false);
    cbDirection.setSelectedItem(SwimlaneRelationDirection.FORWARD);
    cbDirection.addActionListener((e) -> {
      // Both pattern checks skip events fired while either combo has no selection.
      if (cbSymbolType.getSelectedItem() instanceof SymbolType selectedSymbolType) {
        if (cbDirection.getSelectedItem() instanceof SwimlaneRelationDirection direction) {
          // Clearing the selection first fires the relation listener with null, which disables
          // confirm before the list is rebuilt.
          cbRelationType.setSelectedItem(null);
          cbRelationType.removeAllItems();

          final SwimlanePanel.EdgeTypes edgeTypes = edgeTypesGetter.apply(selectedSymbolType,
              direction);
          // null: the user was told that no relation is possible, and the list stays empty.
          if (edgeTypes == null) {
            return;
          }
          // Adding to the emptied combo selects the first item and fires the relation listener.
          // The reset to null after the list is filled undoes that, so confirm stays disabled
          // until the user picks.
          edgeTypes.recommended().forEach(cbRelationType::addItem);
          if (!edgeTypes.recommended().isEmpty()
              && !edgeTypes.other().isEmpty()) {
            // placeholder entry rendered as a separator between recommended and other edge types
            cbRelationType.addItem(new EdgeType() {
              @Override
              public String getForwardName() {
                return null;
              }

              public String getForwardName(final Locale locale) {
                return null;
              }

              @Override
              public String getReverseName() {
                return null;
              }

              public String getReverseName(final Locale locale) {
                return null;
              }

              public EdgeType getReverseType() {
                return null;
              }

              @Override
              public String getID() {
                // This ID alone marks the entry. The relation listener and EdgeTypeRenderer both
                // compare against the same string, so a real edge type with this ID would also be
                // treated as the separator.
                return "SEPARATOR";
              }

              @Override
              public String getName() {
                return null;
              }

              public String getName(final Locale locale) {
                return null;
              }

              public ModelExtension definedBy() {
                return null;
              }
            });
          }
          edgeTypes.other().forEach(cbRelationType::addItem);
          cbRelationType.setSelectedItem(null);
          cbRelationType.setEnabled(true);
        }
      }
    });

    cbRelationType.setRenderer(new EdgeTypeRenderer());
    // These items are added before the listener exists and while the combo is disabled. The
    // direction listener replaces them once a direction is set.
    allEdgeTypes
        .forEach(cbRelationType::addItem);
    cbRelationType.setSelectedItem(null);
    cbRelationType.setEnabled(false);
    cbRelationType.addActionListener((e) -> {
      if (cbRelationType.getSelectedItem() instanceof EdgeType
          && "SEPARATOR".equals(((EdgeType) cbRelationType.getSelectedItem()).getID())) {
        // Choosing the separator moves the selection to the next item, which the check above
        // guarantees exists. That change re-enters this listener with a real edge type.
        cbRelationType.setSelectedIndex(cbRelationType.getSelectedIndex() + 1);
      }

      // Confirm is enabled only while all three combos hold real values, not the null prompt
      // selection.
      if (cbRelationType.getSelectedItem() instanceof EdgeType
          && cbSymbolType.getSelectedItem() instanceof SymbolType
          && cbDirection.getSelectedItem() instanceof SwimlaneRelationDirection) {
        setConfirmButtonEnabled(true);
      } else {
        setConfirmButtonEnabled(false);
      }
    });

    // Confirm starts disabled because no combo holds a value yet.
    setConfirmButtonEnabled(false);

    // Lays the popup out as one leading-aligned column, with each label above its combo and
    // related-size gaps between rows.
    final GroupLayout layout = new GroupLayout(getContentPane());
    getContentPane().setLayout(layout);

    layout.setHorizontalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(lblTitle)
            .addComponent(lblSymbolType)
            .addComponent(cbSymbolType)
            .addComponent(lblDirection)
            .addComponent(cbDirection)
            .addComponent(lblRelationType)
            .addComponent(cbRelationType));
    layout.setVerticalGroup(
        layout.createSequentialGroup().addComponent(lblTitle)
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
            .addContainerGap());

    // pack sizes the popup to the preferred sizes of the laid-out components.
    pack();
  }

  /**
   * Repeats the relation listener's three checks. If any combo lacks a value, confirm is not
   * called, for example when edgeTypesGetter returned null and the relation list stayed empty.
   */
  protected void onConfirm() {
    if (cbRelationType.getSelectedItem() instanceof EdgeType
        && cbSymbolType.getSelectedItem() instanceof SymbolType
        && cbDirection.getSelectedItem() instanceof SwimlaneRelationDirection) {
      confirm.accept(
          new SwimlanePanel.RelationEntry((SymbolType) cbSymbolType.getSelectedItem(),
              (EdgeType) cbRelationType.getSelectedItem(),
              (SwimlaneRelationDirection) cbDirection.getSelectedItem()));
    }
  }

  /**
   * Cancel and hide do nothing here, so confirm is never called on these paths.
   */
  protected void onCancel() {
  }

  protected void onHide() {
  }

  /**
   * Shows a symbol type's name with an icon built from its first variant's ID. getVariants must
   * therefore hold at least one variant, or get(0) throws. A null value shows the select-symbol
   * prompt.
   */
  private static class SymbolTypeRenderer
      extends UIListCellRenderer {
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");

    @Override
    public Component getListCellRendererComponent(final JList list,
        final Object value, final int index, final boolean isSelected,
        final boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected,
          cellHasFocus);

      if (value instanceof SymbolType symbolType) {
        setText(symbolType.getName());
        setIcon(new HiDpiIcon(URLS.createURL("icon:symbol/16/"
            + symbolType.getVariants().get(0).getID())));
      }
      else {
        setText(langBundle.getString("SwimlanePanel.SelectSymbol"));
      }

      return this;
    }
  }

  private static class DirectionRenderer
      extends UIListCellRenderer {
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");

    @Override
    public Component getListCellRendererComponent(final JList list,
        final Object value, final int index, final boolean isSelected,
        final boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected,
          cellHasFocus);

      // Any direction other than FORWARD is labelled as reversed. A null value shows the
      // select-direction prompt.
      if (value instanceof SwimlaneRelationDirection) {
        setText(SwimlaneRelationDirection.FORWARD.equals(value) ? langBundle
            .getString("SwimlanePanel.DirectionForward")
            : langBundle
                .getString("SwimlanePanel.DirectionReversed"));
      }
      else {
        setText(langBundle.getString("SwimlanePanel.SelectDirection"));
      }
      return this;
    }
  }

  private static class EdgeTypeRenderer
      extends UIListCellRenderer {
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    /**
     * One separator component is reused for every separator row.
     */
    private final JSeparator separator;

    public EdgeTypeRenderer() {
      separator = new JSeparator(SwingConstants.HORIZONTAL);
    }

    @Override
    public Component getListCellRendererComponent(final JList list,
        final Object value, final int index, final boolean isSelected,
        final boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected,
          cellHasFocus);

      if (value instanceof EdgeType edgeType) {
        if ("SEPARATOR".equals(edgeType.getID())) {
          // Returning the separator instead of this renderer draws a line rather than text for the
          // placeholder entry.
          return separator;
        }

        setText(edgeType.getName());
        setIcon(new HiDpiIcon(URLS.createURL("icon:edge/16/" + edgeType.getID())));
      }
      else {
        setText(langBundle.getString("SwimlanePanel.SelectRelation"));
      }

      return this;
    }
  }
}
