/*
 * Shows a permission set as three drop-downs (owner, group, all), each offering read, write,
 * read-and-write or none, and keeps them in sync with a PermissionsModel in both directions.
 * Picking an option splits it into a read flag and a write flag, stores both on the model's
 * permissions and then calls fireChange. In the other direction, a "permissions" property change
 * from the model is mapped back into combo selections through cbIndex. The constructor fills the
 * combos before it attaches the item listener, and dispose must be called to unregister the panel
 * from the model.
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import se.pelrabex.dataobject.editor.model.PermissionsModel;
import se.pelrabex.extensions.store.MTPermissions;

public class PermissionFlagsPanel extends javax.swing.JPanel implements PropertyChangeListener {

    /**
     * Initialized before the constructor body runs, so initComponents can already read the label
     * texts from it.
     */
    private ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private PermissionsModel model;
    /**
     * These indices must match the order of the options array built in the constructor, because
     * both the item listener and cbIndex translate between positions and flags through them.
     */
    private final int READ_INDEX=0;
    private final int WRITE_INDEX=1;
    private final int READ_WRITE_INDEX=2;
    private final int NONE_INDEX=3;

    /**
     * Creates new form PermissionFlagsPanel
     */
    public PermissionFlagsPanel(PermissionsModel mainModel) {
        // Kept only so dispose can remove the listener registered on the same model.
        this.model=mainModel;
        String cbOptions[]=new String[]{
            langBundle.getString("PermissionsPanel.read"),
            langBundle.getString("PermissionsPanel.write"),
            langBundle.getString("PermissionsPanel.readAndWrite"),
            langBundle.getString("PermissionsPanel.none")
        };
        initComponents();
        
        // Replaces the placeholder items set in initComponents with the localized options, which
        // must come after initComponents has created the combos.
        cbOwner.setModel(new DefaultComboBoxModel<>(cbOptions));
        cbGroup.setModel(new DefaultComboBoxModel<>(cbOptions));
        cbAll.setModel(new DefaultComboBoxModel<>(cbOptions));
        // Runs before any item listener is attached, so filling the initial selection does not
        // write back to the model or call fireChange.
        setPermissions(mainModel.getPermissions());
        
        ItemListener itemListener=(ItemEvent e) -> {
            // A selection change also delivers a DESELECTED event for the previous item; reacting
            // only to SELECTED handles each change once.
            if (e.getStateChange()==ItemEvent.SELECTED) {
                if (e.getSource() instanceof JComboBox) {
                    int selectedIndex=((JComboBox)e.getSource()).getSelectedIndex();
                    // Index 2 (read and write) gives read=true, write=true, index 1 gives
                    // read=false, write=true, and index 3 gives both false.
                    boolean read=selectedIndex==READ_INDEX||selectedIndex==READ_WRITE_INDEX;
                    boolean write=selectedIndex==WRITE_INDEX||selectedIndex==READ_WRITE_INDEX;
                    if (cbOwner==e.getSource()) {
                        mainModel.getPermissions().setOwnerRead(read);
                        mainModel.getPermissions().setOwnerWrite(write);
                    } else if (cbGroup==e.getSource()) {
                        mainModel.getPermissions().setGroupRead(read);
                        mainModel.getPermissions().setGroupWrite(write);
                    } else if (cbAll==e.getSource()) {
                        mainModel.getPermissions().setAllRead(read);
                        mainModel.getPermissions().setAllWrite(write);
                    }
                    // Called once per selection, after both flags for that combo have been set.
                    mainModel.fireChange();
                }
            }
        };
        
        cbOwner.addItemListener(itemListener);
        cbGroup.addItemListener(itemListener);
        cbAll.addItemListener(itemListener);
        
        // Only the "permissions" property is observed; dispose removes this same registration.
        mainModel.addPropertyChangeListener("permissions",this);
        // setEnabled is final, so this call from the constructor cannot reach an override in a
        // subclass that is not yet initialized.
        setEnabled(mainModel.isPermissionsEditable());
    }

    /**
     * Must be called when the panel is discarded, or the model keeps a reference to it and keeps
     * pushing updates.
     */
    public void dispose() {
        model.removePropertyChangeListener("permissions",this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Expects the event's new value to be an MTPermissions.
        setPermissions((MTPermissions)evt.getNewValue());
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // Disabling the JPanel alone does not disable its children, so each combo is switched
        // explicitly.
        super.setEnabled(enabled);
        cbOwner.setEnabled(enabled);
        cbGroup.setEnabled(enabled);
        cbAll.setEnabled(enabled);
    }
    
    public final void setPermissions(MTPermissions permissions) {
        
        // Once the item listener is attached, a selection changed here fires it, and the listener
        // writes the derived flags into mainModel.getPermissions() and calls fireChange.
        cbOwner.setSelectedIndex(cbIndex(permissions.isOwnerRead(),permissions.isOwnerWrite()));
        cbGroup.setSelectedIndex(cbIndex(permissions.isGroupRead(),permissions.isGroupWrite()));
        cbAll.setSelectedIndex(cbIndex(permissions.isAllRead(),permissions.isAllWrite()));
    }
    
    /**
     * Example: read=true, write=false gives READ_INDEX (0), and read=false, write=true reaches the
     * final line and gives WRITE_INDEX (1).
     */
    private int cbIndex(boolean read,boolean write) {
        if(read&&write) {
            return READ_WRITE_INDEX;
        }
        if(!read&&!write) {
            return NONE_INDEX;
        }
        return read?READ_INDEX:WRITE_INDEX;
    }
    

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // The combos get placeholder items here, and the constructor replaces them right after
        // this method returns.
        cbOwner=new javax.swing.JComboBox<>();
        cbGroup=new javax.swing.JComboBox<>();
        cbAll=new javax.swing.JComboBox<>();
        lblOwner=new javax.swing.JLabel();
        lblGroup=new javax.swing.JLabel();
        lblAll=new javax.swing.JLabel();

        cbOwner.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        cbGroup.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        cbAll.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        // ORing BOLD into the current style keeps any existing italic bit.
        lblOwner.setFont(lblOwner.getFont().deriveFont(lblOwner.getFont().getStyle()|java.awt.Font.BOLD));
        lblOwner.setText(langBundle.getString("PermissionsPanel.owner.title")+":");

        lblGroup.setFont(lblGroup.getFont().deriveFont(lblGroup.getFont().getStyle()|java.awt.Font.BOLD));
        lblGroup.setText(langBundle.getString("PermissionsPanel.group.title")+":");

        lblAll.setFont(lblAll.getFont().deriveFont(lblAll.getFont().getStyle()|java.awt.Font.BOLD));
        lblAll.setText(langBundle.getString("PermissionsPanel.all.title")+":");

        javax.swing.GroupLayout layout=new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Labels share a left-aligned column followed by a stretchable gap, while the combos
        // stretch to the panel width minus the trailing container gap.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(lblOwner)
                        .addComponent(lblGroup)
                        .addComponent(lblAll))
                    .addGap(0,174,Short.MAX_VALUE))
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING,layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addComponent(cbAll,0,javax.swing.GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
                        .addComponent(cbGroup,0,javax.swing.GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
                        .addComponent(cbOwner,0,javax.swing.GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE))
                    .addContainerGap())
        );
        // Each label sits directly above its combo, and the bottom gap is at least 44 pixels and
        // grows with extra height.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(lblOwner)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(cbOwner,javax.swing.GroupLayout.PREFERRED_SIZE,javax.swing.GroupLayout.DEFAULT_SIZE,javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(lblGroup)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(cbGroup,javax.swing.GroupLayout.PREFERRED_SIZE,javax.swing.GroupLayout.DEFAULT_SIZE,javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(lblAll)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(cbAll,javax.swing.GroupLayout.PREFERRED_SIZE,javax.swing.GroupLayout.DEFAULT_SIZE,javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(44,Short.MAX_VALUE))
        );
    }


    // Variables declaration
    private javax.swing.JComboBox<String> cbAll;
    /**
     * Assigned only in initComponents, so these fields stay null until the constructor has called
     * it.
     */
    private javax.swing.JComboBox<String> cbGroup;
    private javax.swing.JComboBox<String> cbOwner;
    private javax.swing.JLabel lblAll;
    private javax.swing.JLabel lblGroup;
    private javax.swing.JLabel lblOwner;
    // End of variables declaration
}
