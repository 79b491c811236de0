/*
 * Lists the models in which the symbol type is used. Each entry pairs a model header with a flag
 * that picks the home-model icon. setModel registers a "loaded" listener, and when that property
 * turns TRUE the list is refilled from the general model's participation data. Rows cannot be
 * selected, but a left double-click opens the model under the pointer through the shell.
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.dataobject.editor.model.UsedInModel;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Show list of models where selected symbol type is used.
 */
public class UsedInPanel 
	extends PropertyPanel<GeneralPropertyModel> {

	private ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
	
	private GeneralPropertyModel generalModel;
	private PropertyChangeListener loadedListener;
	
	private DrawableIconFactory iconFactory;
	
	public UsedInPanel(
			final Shell shell,
			DrawableIconFactory iconFactory) {
		super("used-in");
		
		this.iconFactory = iconFactory;
		
		initComponents();
		
		// Replaces the placeholder strings that initComponents put in the list.
		list.setModel(new DefaultListModel<Map.Entry<MTModelHeader, Boolean>>());
		list.setCellRenderer(new ModelRenderer());
		// With these setters turned into no-ops, clicks and keys never select a row, while
		// locationToIndex still works for the double-click handler.
		list.setSelectionModel(new DefaultListSelectionModel() {
			
			@Override
			public void setAnchorSelectionIndex(int anchorIndex) {}
			@Override
			public void setLeadAnchorNotificationEnabled(boolean flag) {}
			@Override
			public void setLeadSelectionIndex(int leadIndex) {}
			@Override
			public void setSelectionInterval(int index0, int index1) {}
			
		});
		
		list.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a left double-click counts. locationToIndex returns -1 when the list is
				// empty, and that case returns early.
				if(e.getButton() == MouseEvent.BUTTON1 &&
						e.getClickCount() == 2) {
					int index = list.locationToIndex(e.getPoint());
					if(index < 0) {
						return;
					}
					MTModelHeader model = 
							((Map.Entry<MTModelHeader, Boolean>) list.getModel().getElementAt(index)).getKey();
					if(model != null) {
						shell.open(model);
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
	public void dispose() {
		// Removes the same listener instance that setModel stored. The null check covers a dispose
		// that runs before setModel.
		if(generalModel != null) {
			generalModel.removePropertyChangeListener(
					"loaded", loadedListener);
		}
	}

	@Override
	public String getIconName() {return "element_selection.png";}

	@Override
	public String getTitle() {
		return langBundle.getString("UsedInPanel.title");
	}
	
	@Override
	public void setActive(boolean active) {}

	@Override
	public void setModel(GeneralPropertyModel generalModel) {
		this.generalModel = generalModel;
		
		this.generalModel.addPropertyChangeListener(
				"loaded", 
				loadedListener = evt -> {
						if(Boolean.TRUE.equals(evt.getNewValue())) {
							setModel(
									generalModel.getParticipatesInModel());
						}	
					});
	}

	/**
	 * Builds a fresh list model on each load rather than changing the current one, and adds
	 * entries in the order getModels returns them.
	 */
	private void setModel(UsedInModel model) {
		DefaultListModel<Map.Entry<MTModelHeader, Boolean>> listModel = 
				new DefaultListModel<>();
		for(Map.Entry<MTModelHeader, Boolean> entry : 
			model.getModels()) {
			listModel.addElement(entry);
		}
		this.list.setModel(listModel);
	}
	
	private class ModelRenderer 
		extends UIListCellRenderer {

		@Override
		public void updateRendererComponent(final JLabel label, Object value) {
			super.updateRendererComponent(label, value);

			// Any value that is not an entry keeps the default rendering from the superclass.
			if(value instanceof Map.Entry) {
				@SuppressWarnings("unchecked")
				Map.Entry<MTModelHeader, Boolean> entry = 
						(Map.Entry<MTModelHeader, Boolean>)value;
				MTModelHeader model = entry.getKey();

				label.setText(
						entry.getKey().getTitle());
				// A TRUE flag gets the composite home icon; FALSE gets the plain 24-pixel icon for
				// the model's type.
				Icon icon = entry.getValue() ? createHomeModelIcon(model.getTypeID()) :
					new HiDpiIcon(URLS.createURL("icon:model/24/" + model.getTypeID()));
				
				label.setIcon(icon);
				
			}
		}
	
		/**
		 * Paints the type icon onto a 24x24 ARGB image and draws the home icon on top of it at
		 * offset 8,8, so the home icon overlaps the lower right part.
		 */
		private Icon createHomeModelIcon(String typeId) {
			BufferedImage img = new BufferedImage(
					24, 24, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			
			new HiDpiIcon(URLS.createURL("icon:model/24/" + typeId)).
				paintIcon(null, g, 0, 0);
			new HiDpiIcon(URLS.createURL("icon:t16/home.png")).
				paintIcon(null, g, 8, 8);
			g.dispose();
			
			return new HiDpiIcon(new Image[] {img});
		}
	}
	
	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */

	private void initComponents() {

		jScrollPane1 = new JScrollPane();
		list = new JList<>();

		jScrollPane1.setBorder(null);

		// Placeholder content that the constructor replaces straight after this method returns.
		list.setModel(new AbstractListModel() {
			String[] strings = {"Item 1","Item 2","Item 3","Item 4","Item 5"};
			public int getSize() { return strings.length; }
			public Object getElementAt(int i) { return strings[i]; }
		});
		jScrollPane1.setViewportView(list);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Leaves a fixed 12-pixel gap on the left, and the scroll pane stretches to fill the rest
		// of the width and height.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
								.addGap(12, 12, 12)
								.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 384, Short.MAX_VALUE))
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 298, Short.MAX_VALUE)
		);
	}

	
	private JScrollPane jScrollPane1;
	private JList list;
}
