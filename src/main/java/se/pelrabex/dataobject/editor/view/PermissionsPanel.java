/*
 * Swing panel that shows and edits a data object's owner, group, permission flags, creation and
 * modification details, and "apply to all" choices. The public setModel hides all child components
 * and waits for a "loaded" property change on the general model. A true value passes its
 * permissions model to the private setModel, which fills the widgets in setupComponents; any other
 * value disables the controls. User edits travel to the permissions model through item listeners,
 * while owner and group changes made in the model travel back through propertyChange. The
 * ignoreStateChanges flag keeps programmatic widget updates from being written back to the model,
 * and dispose detaches both model listeners.
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;

import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.dataobject.editor.model.PermissionsModel;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Registered with the current PermissionsModel as a PropertyChangeListener so that owner and group
 * changes made in the model reselect the matching combo box entry.
 */
public class PermissionsPanel extends PropertyPanel<GeneralPropertyModel> implements
			PropertyChangeListener
{
	/**
	 * Holds every visible string: the title, the border and label captions, and the checkbox
	 * texts.
	 */
	private ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
	private MTStore store;
	/**
	 * Supplies the base list cell renderer that each DelegateListRenderer wraps.
	 */
	private WidgetFactory widgetFactory;
	/**
	 * General model most recently passed to the public setModel; its "loaded" listener is removed
	 * when the model is replaced or the panel is disposed.
	 */
	private GeneralPropertyModel generalModel;
	/**
	 * Kept so that the exact anonymous instance added to the general model can be removed again.
	 */
	private PropertyChangeListener loadedListener;
	/**
	 * Kept from the last setupComponents run so that each run can remove the previous listener
	 * before adding a new one; otherwise every reload would add one more listener to each widget.
	 */
	private ItemListener ownerListener, groupListener, applyToAllListener;

	/**
	 * Permissions model currently shown; null until the first successful "loaded" event.
	 */
	private PermissionsModel model;
	/**
	 * Flag editor built for the current model and placed in pnlPermissions; null before the first
	 * setupComponents, which is why disableUI checks it.
	 */
	private PermissionFlagsPanel flags;
	
	/**
	 * Set to true while setupComponents fills the widgets, so that the item events Swing fires for
	 * setModel and setSelectedItem are ignored instead of being sent back to the model as user
	 * edits.
	 */
	private boolean ignoreStateChanges = false;
	


	/**
	 * Creates new form PermissionsPanel
	 */
	public PermissionsPanel(MTStore store, WidgetFactory widgetFactory)
	{
		super("permissions");
		this.store = store;
		this.widgetFactory = widgetFactory;
		// Creates every Swing field, so it must run before setModel or any method that touches the
		// widgets.
		initComponents();		
	}

	/**
	 * Returns false, meaning this panel does not draw its own left border.
	 */
	@Override
	public boolean hasOwnLeftBorder()
	{
		return false;
	}
	
	/**
	 * Nothing is filled in here: the children stay hidden until the model reports "loaded", which
	 * may happen after this method returns.
	 */
	@Override
	public void setModel(GeneralPropertyModel generalModel)
	{
		// Detaches the "loaded" listener from the previous model before adding one to this model.
		if(this.generalModel != null){
			this.generalModel.removePropertyChangeListener("loaded", loadedListener);
		}
		this.generalModel = generalModel;
		setChildrenVisible(false);
		// The anonymous listener reads the parameter, not the field, so it always reloads from the
		// general model it was registered on. When getPermissionsModel returns a PermissionsModel,
		// the call at the true branch resolves to the private setModel overload, not back to this
		// method.
		this.generalModel.addPropertyChangeListener("loaded", loadedListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// Shows the children again for either outcome, so a failed load leaves the
				// controls visible but disabled.
				setChildrenVisible(true);
				if(Boolean.TRUE.equals(evt.getNewValue())){
					setModel(generalModel.getPermissionsModel());
				}
				else{
					disableUI();					
				}
				
			}
		});
		
	}

	/**
	 * getAllChildren includes this panel itself, so hiding the children also hides the panel; the
	 * closing setVisible(true) shows the panel again while its descendants keep the requested
	 * state.
	 */
	private void setChildrenVisible(boolean b)
	{
		getAllChildren(this, new ArrayList<Component>()).forEach(comp -> comp.setVisible(b));
		setVisible(true);
	}

	/**
	 * Depth-first walk that appends each component after all of its descendants and returns the
	 * same list it was given. For a panel P with a child container C holding label L, the list
	 * becomes L, C, P.
	 */
	private List<Component> getAllChildren(Component root, List<Component> start)
	{
		if(root instanceof Container){
			for(Component c : ((Container) root).getComponents()){
				getAllChildren(c, start);
			}
		}
		start.add(root);
		return start;
	}
	
	/**
	 * Switches off every editable control without clearing its contents. The flag panel is skipped
	 * when no permissions model has been loaded yet.
	 */
	private void disableUI()
	{
		if(flags != null){
			flags.setEnabled(false);			
		}
		
		comboGroup.setEnabled(false);
		comboOwner.setEnabled(false);
		cbApplyGroupToAll.setEnabled(false);
		cbApplyOwnerToAll.setEnabled(false);
		cbApplyPermissionsToAll.setEnabled(false);
		
	}

	/**
	 * Detaches this panel from both models so that neither keeps notifying it. The null checks
	 * cover disposal before any model was set or loaded.
	 */
	@Override
	public void dispose()
	{
		if(model != null){
			model.removePropertyChangeListener(this);
		}
		if(generalModel != null){
			generalModel.removePropertyChangeListener("loaded", loadedListener);
		}
	}

	/**
	 * Names the icon resource for this panel; the name is used as given here, without a path.
	 */
	@Override
	public String getIconName()
	{
		return "lock_options.png";
	}

	/**
	 * Reads the title from the "i18n" bundle, so a missing key fails with the bundle's
	 * MissingResourceException.
	 */
	@Override
	public String getTitle()
	{
		return langBundle.getString("PermissionsPanel.title");
	}
	
	

	@Override
	public void setActive(boolean active)
	{
	}

	/**
	 * Only the "owner" and "group" properties are handled, and any other property name is ignored.
	 * ignoreStateChanges is not set here, so a SELECTED event caused by the new selection still
	 * reaches the combo's item listener and is passed back to the model.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if("owner".equals(evt.getPropertyName())){
			comboOwner.setSelectedItem(evt.getNewValue());
		}
		else if("group".equals(evt.getPropertyName())){
			comboGroup.setSelectedItem(evt.getNewValue());
		}
	}
	
	/**
	 * Removes this listener from the previous permissions model first, so the panel listens to
	 * only one permissions model at a time. It rebuilds the widgets and only then subscribes, so
	 * the new model's events never reach half-filled widgets.
	 */
	private void setModel(PermissionsModel model)
	{
		if(this.model != null){
			this.model.removePropertyChangeListener(this);
		}
		this.model = model;		
		setupComponents();
		model.addPropertyChangeListener(this);		
	}

	/**
	 * Rebuilds every widget from the current model while ignoreStateChanges is true, replacing the
	 * placeholder contents set up by initComponents. Each call creates fresh combo box models,
	 * renderers, listeners and a new flag panel, so it can run again whenever the general model
	 * reports another load.
	 */
	private void setupComponents()
	{
		ignoreStateChanges = true;
		
		// A fresh combo model replaces the previous one, so users from an earlier model never
		// remain in the list. The selection is applied after setModel, because the owner must
		// already be among the model's items.
		DefaultComboBoxModel comboModel = new DefaultComboBoxModel<>();
		for(MTUserHeader user : model.getUsers()){
			comboModel.addElement(user);
		}
		
		comboOwner.setModel(comboModel);		
		comboOwner.setSelectedItem(model.getOwner());
		comboOwner.setEnabled(model.isOwnerEditable());
		// Shows each user by full name. Values that are not MTUserHeader, such as a null
		// selection, keep the text set by the delegate renderer.
		comboOwner.setRenderer(new DelegateListRenderer() {				
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// Assumes the factory's renderer returns a JLabel; any other component type would
				// fail this cast.
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if(value instanceof MTUserHeader){
					MTUserHeader user = (MTUserHeader) value;
					label.setText(user.getFullName());
				}
				return label;
			}			 
		});
		
		// On the first call ownerListener is still null, and Swing ignores a null listener in
		// removeItemListener.
		comboOwner.removeItemListener(ownerListener);
		comboOwner.addItemListener(ownerListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(ignoreStateChanges){
					return;
				}
				
				// A selection change fires DESELECTED for the old item and SELECTED for the new
				// one; only SELECTED is forwarded, so the model receives each new owner once.
				if(e.getStateChange() == ItemEvent.SELECTED){
					model.setOwner((MTUserHeader) e.getItem());
				}
			}
		});
		
		// Same steps as for the owner combo: fresh model, selection, enabled state, renderer and a
		// single item listener, this time driven by the group list and isGroupEditable.
		comboModel = new DefaultComboBoxModel<>();
		for(MTGroupHeader group : model.getGroups()){
			comboModel.addElement(group);
		}
		
		comboGroup.setModel(comboModel);
		comboGroup.setSelectedItem(model.getGroup());
		comboGroup.setEnabled(model.isGroupEditable());
		comboGroup.setRenderer(new DelegateListRenderer() {				
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Groups are shown by title; other values keep the delegate renderer's text.
				if(value instanceof MTGroupHeader){
					MTGroupHeader group = (MTGroupHeader) value;
					label.setText(group.getTitle());
				}
				return label;
			}			 
		});
		
		comboGroup.removeItemListener(groupListener);
		comboGroup.addItemListener(groupListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(ignoreStateChanges){
					return;
				}
				
				// Only SELECTED events reach the model, so the model receives each new group once.
				if(e.getStateChange() == ItemEvent.SELECTED){
					model.setGroup((MTGroupHeader) e.getItem());
				}
			}
		});
		
		// Replaces the "-" placeholders that initComponents sets. Creator and last modifier are
		// both read through getFullName.
		lblCreated.setText(StringUtil.dateTime(model.getCreated()));
		lblCreatedBy.setText(model.getCreatedBy().getFullName());
		lblLastModified.setText(StringUtil.dateTime(model.getLastModified()));
		lblLastModifiedBy.setText(model.getLastModifiedBy().getFullName());	
		
		// A new flag panel is built for each model. removeAll runs first so pnlPermissions never
		// holds the flag panel of an earlier model alongside the new one.
		flags = new PermissionFlagsPanel(model);
		pnlPermissions.removeAll();
		pnlPermissions.add(flags, BorderLayout.CENTER);		
		
		// Each apply-to-all checkbox is enabled only when the matching value is editable, while
		// the whole group is hidden when the model does not allow applying to all.
		cbApplyGroupToAll.setEnabled(model.isGroupEditable());
		cbApplyOwnerToAll.setEnabled(model.isOwnerEditable());
		cbApplyPermissionsToAll.setEnabled(model.isPermissionsEditable());
		pnlApplyToAll.setVisible(model.isApplyToAllEnabled());		
		
		// One listener serves all three checkboxes and tells them apart by source; SELECTED maps
		// to true and DESELECTED to false. The previous model's listener is removed first.
		cbApplyGroupToAll.removeItemListener(applyToAllListener);
		cbApplyOwnerToAll.removeItemListener(applyToAllListener);
		cbApplyPermissionsToAll.removeItemListener(applyToAllListener);
		// The listener is kept in the field for removal on the next run and in a local variable so
		// that all three checkboxes share the same instance.
		ItemListener il = applyToAllListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(ignoreStateChanges){
					return;
				}
				
				// The three checks are independent ifs, but an event has only one source, so at
				// most one setter runs for each event.
				if(e.getSource() == cbApplyGroupToAll){
					model.setApplyGroupToAll(e.getStateChange() == ItemEvent.SELECTED);
				}
				if(e.getSource() == cbApplyOwnerToAll){
					model.setApplyOwnerToAll(e.getStateChange() == ItemEvent.SELECTED);
				}
				if(e.getSource() == cbApplyPermissionsToAll){
					model.setApplyPermissionsToAll(e.getStateChange() == ItemEvent.SELECTED);
				}
			}
		};
		
		cbApplyGroupToAll.addItemListener(il);
		cbApplyOwnerToAll.addItemListener(il);
		cbApplyPermissionsToAll.addItemListener(il);
		
		// From here on, item events come from the user and are forwarded to the model.
		ignoreStateChanges = false;
	
	}
	
	
	
	/**
	 * ListCellRenderer that forwards each call to a renderer from widgetFactory; the anonymous
	 * subclasses in setupComponents change only the label text it returns.
	 */
	private class DelegateListRenderer implements ListCellRenderer
	{
		private ListCellRenderer delegate;
		
		public DelegateListRenderer()
		{
			// Each instance asks the factory for its own delegate, so the owner and group combos
			// never share a renderer component.
			delegate = widgetFactory.createListRendererWidget();
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
		    return delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}		
		
	}
	
    /**
     * The widget fields use raw types, so the unchecked warnings from the generated combo box
     * models are suppressed.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Widget tree: pnlContent stacks pnlDetails, pnlOwnerGroup and pnlPermissions, and
        // pnlApplyToAll sits below pnlContent inside this panel.
        pnlApplyToAll = new JPanel();
        cbApplyOwnerToAll = new JCheckBox();
        cbApplyGroupToAll = new JCheckBox();
        cbApplyPermissionsToAll = new JCheckBox();
        pnlContent = new JPanel();
        pnlDetails = new JPanel();
        lblCreatedByTitle = new JLabel();
        lblCreatedBy = new JLabel();
        lblLastModifiedTitle = new JLabel();
        lblLastModified = new JLabel();
        lblLastModifiedByTitle = new JLabel();
        lblLastModifiedBy = new JLabel();
        lblCreatedTitle = new JLabel();
        lblCreated = new JLabel();
        pnlOwnerGroup = new JPanel();
        lblOwner = new JLabel();
        comboOwner = new JComboBox<>();
        lblGroup = new JLabel();
        comboGroup = new JComboBox<>();
        pnlPermissions = new JPanel();

        pnlApplyToAll.setBorder(BorderFactory.createTitledBorder(langBundle.getString("PermissionsPanel.applyToAll"))); // NOI18N

        cbApplyOwnerToAll.setText(langBundle.getString("PermissionsPanel.applyOwnerToAll")); // NOI18N

        cbApplyGroupToAll.setText(langBundle.getString("PermissionsPanel.applyGroupToAll")); // NOI18N

        cbApplyPermissionsToAll.setText(langBundle.getString("PermissionsPanel.applyPermissionsToAll")); // NOI18N

        GroupLayout pnlApplyToAllLayout = new GroupLayout(pnlApplyToAll);
        pnlApplyToAll.setLayout(pnlApplyToAllLayout);
        pnlApplyToAllLayout.setHorizontalGroup(
            pnlApplyToAllLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlApplyToAllLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlApplyToAllLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbApplyOwnerToAll)
                    .addComponent(cbApplyGroupToAll)
                    .addComponent(cbApplyPermissionsToAll))
                .addContainerGap(28, Short.MAX_VALUE))
        );
        pnlApplyToAllLayout.setVerticalGroup(
            pnlApplyToAllLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlApplyToAllLayout.createSequentialGroup()
                .addComponent(cbApplyOwnerToAll)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbApplyGroupToAll)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbApplyPermissionsToAll))
        );

        lblCreatedByTitle.setFont(lblCreatedByTitle.getFont().deriveFont(lblCreatedByTitle.getFont().getStyle() | Font.BOLD));
        lblCreatedByTitle.setText(langBundle.getString("PermissionsPanel.createdBy") + ":"); // NOI18N

        // "-" is shown until setupComponents writes the loaded values into these labels.
        lblCreatedBy.setText("-");

        lblLastModifiedTitle.setFont(lblLastModifiedTitle.getFont().deriveFont(lblLastModifiedTitle.getFont().getStyle() | Font.BOLD));
        // The "created" and "last modified" titles carry the same calendar icon, while the "by"
        // titles have none.
        lblLastModifiedTitle.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png")));
        lblLastModifiedTitle.setText(langBundle.getString("PermissionsPanel.lastModified") + ":"); // NOI18N

        lblLastModified.setText("-");

        lblLastModifiedByTitle.setFont(lblLastModifiedByTitle.getFont().deriveFont(lblLastModifiedByTitle.getFont().getStyle() | Font.BOLD));
        lblLastModifiedByTitle.setText(langBundle.getString("PermissionsPanel.lastModifiedBy") + ":"); // NOI18N

        lblLastModifiedBy.setText("-");

        lblCreatedTitle.setFont(lblCreatedTitle.getFont().deriveFont(lblCreatedTitle.getFont().getStyle() | Font.BOLD));
        lblCreatedTitle.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png")));
        lblCreatedTitle.setText(langBundle.getString("PermissionsPanel.created") + ":"); // NOI18N

        lblCreated.setText("-");

        GroupLayout pnlDetailsLayout = new GroupLayout(pnlDetails);
        pnlDetails.setLayout(pnlDetailsLayout);
        pnlDetailsLayout.setHorizontalGroup(
            pnlDetailsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlDetailsLayout.createSequentialGroup()
                .addGroup(pnlDetailsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblCreatedTitle)
                    .addComponent(lblLastModifiedByTitle)
                    .addComponent(lblLastModifiedTitle)
                    .addComponent(lblCreatedByTitle))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(pnlDetailsLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(lblCreatedBy, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                    .addComponent(lblLastModifiedBy, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblCreated, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblLastModified, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlDetailsLayout.setVerticalGroup(
            pnlDetailsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlDetailsLayout.createSequentialGroup()
                .addGroup(pnlDetailsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblCreatedByTitle)
                    .addComponent(lblCreatedBy))
                .addGap(18, 18, 18)
                .addGroup(pnlDetailsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblLastModifiedByTitle)
                    .addComponent(lblLastModifiedBy))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(pnlDetailsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblCreatedTitle)
                    .addComponent(lblCreated))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(pnlDetailsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblLastModifiedTitle)
                    .addComponent(lblLastModified))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        lblOwner.setFont(lblOwner.getFont().deriveFont(lblOwner.getFont().getStyle() | Font.BOLD));
        lblOwner.setText(langBundle.getString("PermissionsPanel.owner") + ":"); // NOI18N

        // Placeholder entries, replaced by user and group headers in setupComponents; both combos
        // start disabled so nothing can be picked before a model is loaded.
        comboOwner.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        comboOwner.setEnabled(false);

        lblGroup.setFont(lblGroup.getFont().deriveFont(lblGroup.getFont().getStyle() | Font.BOLD));
        lblGroup.setText(langBundle.getString("PermissionsPanel.group") + ":"); // NOI18N

        comboGroup.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        comboGroup.setEnabled(false);

        GroupLayout pnlOwnerGroupLayout = new GroupLayout(pnlOwnerGroup);
        pnlOwnerGroup.setLayout(pnlOwnerGroupLayout);
        pnlOwnerGroupLayout.setHorizontalGroup(
            pnlOwnerGroupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlOwnerGroupLayout.createSequentialGroup()
                .addGroup(pnlOwnerGroupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblOwner)
                    .addComponent(lblGroup)
                    .addComponent(comboOwner, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(comboGroup, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlOwnerGroupLayout.setVerticalGroup(
            pnlOwnerGroupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlOwnerGroupLayout.createSequentialGroup()
                .addComponent(lblOwner)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(comboOwner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblGroup)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(comboGroup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // BorderLayout lets the flag panel added at BorderLayout.CENTER in setupComponents fill
        // the whole area.
        pnlPermissions.setLayout(new BorderLayout());

        GroupLayout pnlContentLayout = new GroupLayout(pnlContent);
        pnlContent.setLayout(pnlContentLayout);
        pnlContentLayout.setHorizontalGroup(
            pnlContentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(pnlOwnerGroup, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(pnlDetails, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(pnlContentLayout.createSequentialGroup()
                .addComponent(pnlPermissions, GroupLayout.PREFERRED_SIZE, 317, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        pnlContentLayout.setVerticalGroup(
            pnlContentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlContentLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(pnlDetails, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(pnlOwnerGroup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(pnlPermissions, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
                .addGap(4, 4, 4))
        );

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(7, 7, 7)
                .addComponent(pnlContent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(179, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addComponent(pnlApplyToAll, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlContent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlApplyToAll, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox cbApplyGroupToAll;
    private JCheckBox cbApplyOwnerToAll;
    private JCheckBox cbApplyPermissionsToAll;
    /**
     * Raw types, because each combo holds placeholder strings at first and user or group headers
     * after setupComponents.
     */
    private JComboBox comboGroup;
    private JComboBox comboOwner;
    private JLabel lblOwner;
    private JLabel lblGroup;
    private JLabel lblCreatedTitle;
    private JLabel lblCreatedByTitle;
    private JLabel lblLastModifiedTitle;
    private JLabel lblLastModifiedByTitle;
    private JPanel pnlDetails;
    private JPanel pnlOwnerGroup;
    private JPanel pnlContent;
    private JLabel lblCreated;
    private JLabel lblCreatedBy;
    private JLabel lblLastModified;
    private JLabel lblLastModifiedBy;
    private JPanel pnlApplyToAll;
    private JPanel pnlPermissions;
    // End of variables declaration//GEN-END:variables

}
