/*
 * Swing panel for one swimlane symbol type and the relations (inner symbol type, edge type,
 * direction) that the shared SwimlanesModel holds for it. The constructor copies that swimlane's
 * map into a local list model and registers the panel as a model listener. Buttons only ask the
 * model to add or remove a relation or the whole swimlane. The visible list changes only when the
 * model calls back through swimlaneRelationAdded and swimlaneRelationRemoved. Call dispose when
 * the panel is discarded so the model drops its listener reference.
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.pelrabex.dataobject.editor.model.SwimlanesModel;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

@SuppressWarnings("serial")
public class SwimlanePanel extends JPanel implements SwimlanesModel.SwimlaneModelListener {
	/**
	 * Value shown in each list row; equality covers all three components.
	 */
	public record RelationEntry(SymbolType symbolType, EdgeType edgeType, SwimlaneRelationDirection direction) {
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final RelationEntry other = (RelationEntry) obj;
			if (!Objects.equals(this.symbolType, other.symbolType)) {
				return false;
			}
			if (!Objects.equals(this.edgeType, other.edgeType)) {
				return false;
			}
			return Objects.equals(this.direction, other.direction);
		}

		@Override
		public int hashCode() {
			// Only symbolType and edgeType feed the hash, as 71 * (71 * 5 + symbolHash) +
			// edgeHash. Entries differing only in direction share a hash but stay unequal.
			int hash = 5;
			hash = 71 * hash + (this.symbolType != null
					? this.symbolType.hashCode() : 0);
			hash = 71 * hash + (this.edgeType != null
					? this.edgeType.hashCode() : 0);
			return hash;
		}

	}

	private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
	private final List<ModelExtension> modelExtensions;
	private final List<ModelingRules> modelingRules;
	private final RepositoryConfiguration repoConfig;
	private final SwimlanesModel model;
	/**
	 * Local mirror of the relation rows in the order they are displayed. It is changed only by the
	 * listener callbacks.
	 */
	private final RelationsModel listModel;
	/**
	 * The swimlane this panel shows; every model event and action is filtered or keyed by it.
	 */
	private final SymbolType swimlaneType;
	private JButton btnAddRelation;
	private JButton btnRemove;
	private JButton btnRemoveRelations;
	private JLabel lblDescription;
	private JLabel lblType;
	private JList<RelationEntry> lstRelations;
	private JScrollPane relationScrollPane;

	public SwimlanePanel(SwimlanesModel model, SymbolType swimlaneType, DrawableIconFactory iconFactory,
			List<ModelExtension> modelExtensions, List<ModelingRules> modelingRules,
			RepositoryConfiguration repoConfig) {
		this.modelExtensions = modelExtensions;
		this.modelingRules = modelingRules;
		this.repoConfig = repoConfig;
		this.swimlaneType = swimlaneType;
		this.model = model;
		initComponents();
		setBorder(BorderFactory.createEmptyBorder(5, 5, 20, 5));
		setBackground(Color.WHITE);
		setOpaque(true);

		btnRemove.setOpaque(false);
		btnAddRelation.setOpaque(false);
		btnRemoveRelations.setOpaque(false);

		// The icon comes from the first variant, so the type needs at least one variant.
		lblType.setText(swimlaneType.getName());
		lblType.setIcon(iconFactory.createDrawableIcon(
				swimlaneType.getVariants().get(0), new Dimension(24, 24)));
		btnRemove.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/trash.png")));
		btnRemove.setBorderPainted(false);
		// The swimlane must already be present in model.getSwimlanes(). Initial row order follows
		// that map's iteration order.
		this.listModel = new RelationsModel(model.getSwimlanes().get(swimlaneType).entrySet().stream()
				.map(e -> new RelationEntry(e.getKey(),
				e.getValue().getEdgeType(),
				e.getValue().getDirection()))
				.collect(Collectors.toList()));
		lstRelations.setModel(listModel);
		lstRelations.setCellRenderer(new RelationRenderer());
		lstRelations.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		// Adjusting events are ignored so the remove button toggles once per finished selection.
		lstRelations.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				btnRemoveRelations.setEnabled(lstRelations.getSelectedIndices().length > 0);
			}
		});
		// A read-only model hides every mutating button and disables the list.
		if (!model.isEditable()) {
			btnRemove.setVisible(false);
			lstRelations.setEnabled(false);
			btnAddRelation.setVisible(false);
			btnRemoveRelations.setVisible(false);
		}
		// Registration pairs with dispose; without it, a dropped panel stays reachable from the
		// model.
		model.addSwimlaneModelListener(this);
	}

	public void dispose() {
		model.removeSwimlaneModelListener(this);
	}

	@Override
	public void swimlaneAdded(SymbolType swimlaneType) {
	}

	@Override
	public void swimlaneRelationAdded(SymbolType swimlaneType, RelationEntry relationEntry) {
		// The model reports changes for every swimlane, so events for other types are ignored.
		if (this.swimlaneType.equals(swimlaneType)) {
			listModel.add(relationEntry);
			// New entries are appended, so scrolling to the bottom brings the new row into view.
			scrollRelationsToBottom();
		}
	}

	@Override
	public void swimlaneRelationRemoved(SymbolType swimlaneType, SymbolType innerType) {
		if (this.swimlaneType.equals(swimlaneType)) {
			// Matches rows by inner symbol type only, whatever the edge type or direction.
			listModel.remove(innerType);
		}
	}

	@Override
	public void swimlaneRemoved(SymbolType swimlaneType) {
	}

	private void scrollRelationsToBottom() {
		// Deferred so the scrollbar maximum already reflects the list after it grows.
		SwingUtilities.invokeLater(()
				-> relationScrollPane.getVerticalScrollBar().setValue(
				relationScrollPane.getVerticalScrollBar().getMaximum()));
	}

	/**
	 * Searches every extension for the model type whose ID is "SWIMLANE_MODEL" and returns the
	 * first match, or null if none matches.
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

	private void addRelationButtonActionPerformed(ActionEvent event) {
		// The popup receives the candidate inner types, all edge types, a lookup for edge choices
		// per direction, and a duplicate check. Confirming a choice only calls the model; the row
		// appears through swimlaneRelationAdded.
		AddRelationPopup addRelationPopup = new AddRelationPopup(
				getViableRelationTypes(),
				findEdgeTypes(),
				this::getEdgeTypes,
				this::isRelation,
				relationEntry -> model.addSwimlaneRelation(swimlaneType, relationEntry));
		addRelationPopup.show(btnAddRelation, btnAddRelation.getWidth() / 2, 0);
	}

	/**
	 * Filters all symbol types, already sorted by name. It drops a type when forced
	 * recommendations list no edge from this swimlane to it, when an applicable rule rejects it,
	 * when it is itself a swimlane, or when it is already related.
	 */
	private List<SymbolType> getViableRelationTypes() {
		List<SymbolType> result = new ArrayList<>();
		ModelType swimlaneModelType = findSwimlaneType();
		for (SymbolType type : findSymbolTypes()) {

			if (repoConfig.isEdgeRecommendationsForced()
					&& repoConfig.getRecommendedEdgeTypes(swimlaneType.getID(), type.getID()).isEmpty()) {
				continue;
			}

			boolean ok = true;
			// Every rule that applies is evaluated, and a single rejection excludes the type.
			for (ModelingRules rules : modelingRules) {
				if (rules.applyTo(swimlaneModelType)) {
					if (!rules.acceptSymbol(swimlaneModelType, type).isOk()) {
						ok = false;
					}
				}
			}
			if (!ok) {
				continue;
			}
			if (model.isSwimlane(type)) {
				continue;
			}
			if (isRelation(type.getID())) {
				continue;
			}

			result.add(type);
		}
		return result;
	}

	/**
	 * Compares by ID string against the keys of this swimlane's map. It returns false when the
	 * model has no entry for the swimlane.
	 */
	private boolean isRelation(String type) {
		Map<SymbolType, EdgeTypeWithDirection> swimlaneSetting = model.getSwimlane(swimlaneType);
		if (swimlaneSetting != null) {
			for (SymbolType relation : swimlaneSetting.keySet()) {
				if (relation.getID().equals(type)) {
					return true;
				}
			}
		}
		return false;
	}

	private List<SymbolType> findSymbolTypes() {
		List<SymbolType> types = new ArrayList<>();
		for (ModelExtension ext : modelExtensions) {
			types.addAll(ext.getSymbolTypes());
		}
		// Case-insensitive by display name, so "beta" sorts before "Gamma".
		types.sort((SymbolType o1, SymbolType o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
		return types;
	}

	private List<EdgeType> findEdgeTypes() {
		List<EdgeType> types = new ArrayList<>();
		for (ModelExtension ext : modelExtensions) {
			types.addAll(ext.getEdgeTypes());
		}

		return types;
	}

	/**
	 * Builds a borderless icon button with a 4-pixel margin on each side, sized 26 by 26.
	 */
	private JButton createButton(String icon, String tooltip, ActionListener actionListener) {
		JButton b = new JButton();
		b.setIcon(new HiDpiIcon(URLS.createURL(icon)));
		b.setToolTipText(tooltip);
		b.setMargin(new Insets(4, 4, 4, 4));
		b.setSize(new Dimension(26, 26));
		b.setBorderPainted(false);
		b.setFocusPainted(false);
		b.addActionListener(actionListener);
		return b;
	}

	public record EdgeTypes(List<EdgeType> recommended, List<EdgeType> other) {
	}

	/**
	 * Direction sets the argument order of the recommendation lookup: FORWARD asks for (swimlane,
	 * toType), anything else for (toType, swimlane). It returns null after showing a message when
	 * forced recommendations leave nothing to choose.
	 */
	private EdgeTypes getEdgeTypes(SymbolType toType, SwimlaneRelationDirection direction) {
		List<String> recommendedEdgeTypeIDs;
		if (SwimlaneRelationDirection.FORWARD.equals(direction)) {
			recommendedEdgeTypeIDs = repoConfig.getRecommendedEdgeTypes(swimlaneType.getID(), toType.getID());
		} else {
			recommendedEdgeTypeIDs = repoConfig.getRecommendedEdgeTypes(toType.getID(), swimlaneType.getID());
		}
		if (recommendedEdgeTypeIDs.isEmpty() && repoConfig.isEdgeRecommendationsForced()) {
			JOptionPane.showMessageDialog(
					SwingUtilities.getWindowAncestor(this),
					langBundle.getString("There_are_no_possible_relations_defined_between_the_two_chosen_object_types."),
					langBundle.getString("Not_allowed"),
					JOptionPane.INFORMATION_MESSAGE);
			return null;
		}

		List<EdgeType> all = findEdgeTypes();
		List<EdgeType> recommended = new ArrayList<>();
		List<EdgeType> other = new ArrayList<>();
		// Partitions the edge types in extension order. With recommended IDs [a] and edge types
		// [a, b, c], recommended is [a] and other is [b, c].
		all.forEach(edgeType -> {
			if (recommendedEdgeTypeIDs.contains(edgeType.getID())) {
				recommended.add(edgeType);
			} else {
				other.add(edgeType);
			}
		});
		return new EdgeTypes(recommended, other);
	}

	private static class RelationRenderer extends UIListCellRenderer {

		private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");

		@Override
		public void updateRendererComponent(JLabel label, Object value) {
			super.updateRendererComponent(label, value);
			// The bundle pattern is chosen by direction and receives the inner type name, then the
			// edge type name.
			if (value instanceof RelationEntry r) {
				String text = SwimlaneRelationDirection.FORWARD.equals(r.direction())
						? String.format(langBundle.getString("SwimlanePanel.RelationListEntryForward"),
								r.symbolType().getName(), r.edgeType().getName())
						: String.format(langBundle.getString("SwimlanePanel.RelationListEntryReversed"),
								r.symbolType().getName(), r.edgeType().getName());
				label.setText(text);
			}
		}
	}

	/**
	 * The fire calls are what make the JList repaint after add or remove.
	 */
	private static class RelationsModel extends AbstractListModel<RelationEntry> {
		private final List<RelationEntry> entries = new ArrayList<>();

		public RelationsModel(List<RelationEntry> relationEntries) {
			this.entries.addAll(relationEntries);
		}

		@Override
		public RelationEntry getElementAt(int index) {
			return entries.get(index);
		}

		@Override
		public int getSize() {
			return entries.size();
		}

		/**
		 * Removes only the first row whose inner type matches, and does nothing when no row
		 * matches.
		 */
		public void remove(SymbolType innerType) {
			int idx = -1;
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i).symbolType().equals(innerType)) {
					idx = i;
					break;
				}
			}
			if (idx != -1) {
				entries.remove(idx);
				fireIntervalRemoved(this, idx, idx);
			}
		}

		public void add(RelationEntry relationEntry) {
			entries.add(relationEntry);
			// The interval is the appended index, so after adding to two rows it is 2..2.
			fireIntervalAdded(this, entries.size() - 1, entries.size() - 1);
		}
	}

	/**
	 * Runs from the constructor before any other setup. The langBundle field used for button texts
	 * is already set, because field initializers run before the constructor body.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

        lblType = new JLabel();
        btnRemove = new JButton();
        lblDescription = new JLabel();
        relationScrollPane = new JScrollPane();
        lstRelations = new JList<>();
        btnAddRelation = createButton("icon:t24/plus.png", langBundle.getString("SwimlanePanel.add"), this::addRelationButtonActionPerformed);
        btnRemoveRelations = createButton("icon:t24/trash.png", langBundle.getString("SwimlanePanel.remove"), this::btnRemoveRelationsActionPerformed);

        lblType.setFont(new Font("Tahoma", Font.BOLD, 12)); // NOI18N
        lblType.setText("Type");

        btnRemove.addActionListener(this::btnRemoveActionPerformed);

        lblDescription.setText(langBundle.getString("SwimlanePanel.description"));

        relationScrollPane.setViewportView(lstRelations);

        // Stays disabled until the selection listener sees at least one selected row.
        btnRemoveRelations.setEnabled(false);

        // Three rows: the type label with the remove-swimlane button, the description, and the
        // relation list with its add and remove buttons. The lower two rows are indented by 36
        // pixels.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblType, GroupLayout.DEFAULT_SIZE, 371, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnRemove, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addGap(36, 36, 36)
                .addComponent(relationScrollPane, 425, 425, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(btnAddRelation)
                    .addComponent(btnRemoveRelations))
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addGap(36, 36, 36)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblDescription, GroupLayout.DEFAULT_SIZE, 385, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(lblType, GroupLayout.DEFAULT_SIZE, 26, Short.MAX_VALUE)
                    .addComponent(btnRemove, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblDescription)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(relationScrollPane, 200, 200, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnAddRelation)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnRemoveRelations)))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

	private void btnRemoveActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnRemoveActionPerformed
		// The panel only forwards the request; it does not remove itself from its container here.
		model.removeSwimlane(swimlaneType);
	}// GEN-LAST:event_btnRemoveActionPerformed

	private void btnRemoveRelationsActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnRemoveRelationsActionPerformed
		// Entries are collected before any removal, so rows are read from the list as it was when
		// selected. Each removal may change listModel through swimlaneRelationRemoved.
		Collection<RelationEntry> toRemove = new HashSet<>();
		for (int row : lstRelations.getSelectedIndices()) {
			toRemove.add(listModel.getElementAt(row));
		}
		for (RelationEntry entry : toRemove) {
			// Removal is keyed by inner symbol type, the same key swimlaneRelationRemoved uses to
			// drop the row.
			model.removeSwimlaneRelation(swimlaneType, entry.symbolType());
		}
	}// GEN-LAST:event_btnRemoveRelationsActionPerformed
}
