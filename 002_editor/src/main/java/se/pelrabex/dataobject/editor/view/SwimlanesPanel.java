/*
 * Shows one SwimlanePanel per swimlane type in a SwimlanesModel, with an add button whose
 * drop-down menu lists the symbol types that may still become swimlanes. setModel only registers a
 * "loaded" listener on the general model. When that property turns TRUE, setSwimlanesModel swaps
 * in the model's swimlanes model, rebuilds the panels and subscribes this panel to swimlane
 * events. Those events then add or remove single panels and rebuild the add menu. swimlanePanels
 * keys each panel by its type so removal and dispose can find it.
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
import javax.swing.Action;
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
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Swimlanes properties panel.
 */
public class SwimlanesPanel 
	extends PropertyPanel<GeneralPropertyModel>
	implements SwimlanesModel.SwimlaneModelListener {

	/**
	 * Supplies the localized title and the add button label.
	 */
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
	 * Keyed by swimlane type, so swimlaneRemoved can find the panel to take out and dispose can
	 * reach every panel still shown.
	 */
	private Map<SymbolType, SwimlanePanel> swimlanePanels = new HashMap<>();
	
	private JButton btnAdd;
	private JPanel pnlSwimlanes;
	private JScrollPane scrollPane;

	/**
	 * Create new swimlanes panel.
	 * 
	 * @param widgetFactory
	 * @param iconFactory
	 * @param modelExtensions
	 */
	public SwimlanesPanel(
			WidgetFactory widgetFactory, 
			DrawableIconFactory iconFactory,
			List<ModelExtension> modelExtensions,
			List<ModelingRules> modelingRules,
			RepositoryConfiguration repoConfig) {
		super("swimlanes");
		
		this.widgetFactory = widgetFactory;
		this.iconFactory = iconFactory;
		this.modelExtensions = modelExtensions;
		this.modelingRules = modelingRules;
		this.repoConfig = repoConfig;
		
		// Runs after every field is assigned because it builds the add menu, which reads
		// modelExtensions, modelingRules and iconFactory. The model is still null at this point,
		// so the first menu lists every type that passes the rules, with no exclusions for
		// existing swimlanes.
		initComponents();
	}
	
	@Override
	public boolean hasOwnLeftBorder() {return false;}

	@Override
	public String getTitle() {
		return langBundle.getString("SwimlanesPanel.title");
	}

	@Override
	public String getIconName() {return "chart_bar.png";}
	
	@Override
	public void setActive(boolean active) {}

	@Override
	public void setModel(GeneralPropertyModel generalModel) {
		this.generalModel = generalModel;
		
		// The listener is kept in a field so dispose can remove that same instance. Only a TRUE
		// value rebuilds the panels; FALSE or any other value is ignored.
		this.generalModel.addPropertyChangeListener(
				"loaded", 
				loadedListener = 
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						if(Boolean.TRUE.equals(evt.getNewValue())) {
							setSwimlanesModel(generalModel.getSwimlanesModel());
						}
					}
				});
	}

	@Override
	public void dispose() {
		// Each reference is checked first because dispose may run before setModel was called or
		// before the model finished loading.
		if(generalModel != null) {
			generalModel.removePropertyChangeListener(
					"loaded", loadedListener);
		}
		
		if(model != null) {
			model.removeSwimlaneModelListener(this);
		}
		
		for(SwimlanePanel pnl : swimlanePanels.values()) {
			pnl.dispose();
		}

	}
	
	@Override
	public void swimlaneAdded(SymbolType swimlaneType) {
		addSwimlanePanel(swimlaneType);

		// Deferred so the scroll runs after the layout pass triggered by addSwimlanePanel; only
		// then does the scroll bar maximum include the new panel at the bottom.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				scrollPane.getVerticalScrollBar().setValue(
						scrollPane.getVerticalScrollBar().getMaximum());	
			}
		});
		
		// Rebuilt so the type that just became a swimlane leaves the menu.
		updateAddButton((UIDropDownButton)btnAdd);
	}

	@Override
	public void swimlaneRemoved(SymbolType swimlaneType) {
		// remove returns null for a type that has no panel; in that case only the menu is
		// refreshed.
		SwimlanePanel pnl = swimlanePanels.remove(swimlaneType);
		if(pnl != null) {
			pnlSwimlanes.remove(pnl);
			pnl.dispose();

			pnlSwimlanes.revalidate();
			scrollPane.repaint();
		}
		updateAddButton((UIDropDownButton)btnAdd);
	}

	@Override
	public void swimlaneRelationAdded(
			SymbolType swimlaneType, 
			SymbolType innerType,
			EdgeType relationType) {
		// A new relation makes its inner type count as used in isAnyRelation, so that type must
		// drop out of the menu; removing the relation brings it back.
		updateAddButton((UIDropDownButton)btnAdd);
	}

	@Override
	public void swimlaneRelationRemoved(
			SymbolType swimlaneType, 
			SymbolType innerType) {
		updateAddButton((UIDropDownButton)btnAdd);
	}
	
	/**
	 * The order matters: the old model is unsubscribed, the old panels are cleared, the new panels
	 * are built, and only then is the new model subscribed. setupComponents calls
	 * model.isEditable, so the model passed in must not be null.
	 */
	private void setSwimlanesModel(SwimlanesModel model) {
		if(this.model != null) {
			this.model.removeSwimlaneModelListener(this);	
		}
		
		this.model = model;
		swimlanePanels.clear();
		pnlSwimlanes.removeAll();
		pnlSwimlanes.revalidate();
		scrollPane.repaint();
		
		setupComponents();
		
		model.addSwimlaneModelListener(this);
		updateAddButton((UIDropDownButton)btnAdd);
	}
	
	private JButton createAddButton() {
		UIDropDownButton button = 
				new UIDropDownButton(langBundle.getString("SwimlanesPanel.addSwimlane"));
		updateAddButton(button);
		
		return button;
	}
	
	/**
	 * Every action is rebuilt from scratch, and each one captures its own type for the click
	 * handler.
	 */
	private void updateAddButton(UIDropDownButton button) {
		button.clear();
		
		for(final SymbolType type : getViableTypes()) {
			Action action = new AbstractAction(type.getName()) {
				
				@Override
				public void actionPerformed(ActionEvent evt) {
					// The field is read at click time, so the action targets whichever swimlanes
					// model is current, not the one present when the menu was built. Before the
					// model has loaded there is none, and the click does nothing.
					if(model != null) {
						model.addSwimlane(type);
					}
				}
				
			};
			
			// The icon comes from the first variant, so every listed type needs at least one
			// variant.
			action.putValue(Action.SMALL_ICON, 
					iconFactory.createDrawableIcon(
							type.getVariants().get(0), new Dimension(16, 16)));
			button.addAction(action);
		}
	}
	
	/**
	 * Builds the menu entries. Types with ID "TEXT" or "WEB_COMPONENT" are skipped. A type is also
	 * dropped if any rules object that applies to the swimlane model type rejects it, or if it is
	 * already a swimlane or an inner type in a relation. For example, if rules A applies and
	 * accepts and rules B applies and rejects, the type is dropped. The result keeps the name
	 * order from findSymbolTypes.
	 */
	private List<SymbolType> getViableTypes() {
		List<SymbolType> result = new ArrayList<>();
		
		ModelType swimlaneModelType = findSwimlaneType();
		
		for(SymbolType type : findSymbolTypes()) {
			if(type.getID().equals("TEXT") ||
					type.getID().equals("WEB_COMPONENT")) {
				continue;
			}
			
			boolean ok = true;
			// The loop does not stop early: every applicable rules object is asked, and a single
			// rejection is enough to exclude the type.
			for(ModelingRules rules : modelingRules) {
				if(rules.applyTo(swimlaneModelType)) {
					if(!rules.acceptSymbol(swimlaneModelType, type).isOk()) {
						ok = false;
					}
				}
			}
			
			if(ok) {
				if(model == null || !model.isSwimlane(type)) {
					if(!isAnyRelation(type)) {
						result.add(type);	
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true when the type appears as an inner-type key in any swimlane's relation map. For
	 * example, with swimlanes {Lane: {Task: edge}}, Task returns true but Lane does not.
	 */
	private boolean isAnyRelation(SymbolType type) {
		if(model == null) return false;
		
		for(Map<SymbolType, EdgeType> relation : model.getSwimlanes().values()) {
			if(relation.containsKey(type)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Runs on every model swap, so it resets the layout and scroll increments each time. The add
	 * button is hidden when the model cannot be edited.
	 */
	private void setupComponents() {
		pnlSwimlanes.setLayout(new VerticalLayout());
		pnlSwimlanes.setBackground(Color.WHITE);
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		scrollPane.getVerticalScrollBar().setBlockIncrement(100);
		
		btnAdd.setVisible(model.isEditable());
		
		Map<SymbolType, Map<SymbolType, EdgeType>> data = 
				model.getSwimlanes();
		
		for(SymbolType swimlaneType : data.keySet()) {
			addSwimlanePanel(swimlaneType);
		}
	}
	
	/**
	 * Each panel gets the shared model and is appended at the bottom, so panels appear in the
	 * order they were added.
	 */
	private void addSwimlanePanel(SymbolType swimlaneType) {
		SwimlanePanel pnl = new SwimlanePanel(
				model, 
				swimlaneType,
				widgetFactory,
				iconFactory,
				modelExtensions,
				modelingRules,
				repoConfig);
		
		swimlanePanels.put(swimlaneType, pnl);
		
		pnlSwimlanes.add(pnl);
		pnlSwimlanes.revalidate();
		scrollPane.repaint();
	}
	
	/**
	 * Returns the first "SWIMLANE_MODEL" match in extension list order, or null when no extension
	 * defines one.
	 */
	private ModelType findSwimlaneType() {
		for(ModelExtension ext : modelExtensions) {
			for(ModelType type : ext.getModelTypes()) {
				if("SWIMLANE_MODEL".equals(type.getID())) {
					return type;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Collects symbol types from every extension and sorts them by name, ignoring case, so "actor"
	 * comes before "Bus". The sort is stable, so types with equal names keep their extension
	 * order.
	 */
	private List<SymbolType> findSymbolTypes() {
		List<SymbolType> types = new ArrayList<>();
		for(ModelExtension ext : modelExtensions) {
			types.addAll(ext.getSymbolTypes());
		}
		
		Collections.sort(types, new Comparator<SymbolType>() {
			public int compare(SymbolType o1, SymbolType o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
		
		return types;
	}
	
	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */

	private void initComponents() {

		// The button is created first, and its menu is built while the model is still null.
		btnAdd = createAddButton();
		scrollPane = new JScrollPane();
		pnlSwimlanes = new JPanel();

		btnAdd.setText(langBundle.getString("SwimlanesPanel.addSwimlane"));
		btnAdd.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR, 1),
				BorderFactory.createEmptyBorder(2, 14, 2, 14)));

		scrollPane.setBorder(null);
		scrollPane.setViewportView(pnlSwimlanes);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The flexible leading gap pushes the button to the right edge, and the scroll pane fills
		// the full width below it.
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
	}
}
