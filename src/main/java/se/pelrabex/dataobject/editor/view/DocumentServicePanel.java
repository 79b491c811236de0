/*
 * Shows a DocumentService as a lazily loaded tree in a dialog and turns the nodes the user picks
 * into MTExtensionDocument objects. Pressing Select copies the user objects of the selected tree
 * paths into the shared selected list and closes the dialog. getSelected then converts each stored
 * object through the factory, rendering its icon to PNG bytes on the way. setDialog must be called
 * before either button is pressed, because both handlers dispose that dialog.
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.tree.TreePath;

import se.pelrabex.dataobject.editor.model.ExtensionDocumentTreeModel;
import se.pelrabex.extensions.documentservice.Document;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.documentservice.exception.DocumentServiceException;
import se.pelrabex.extensions.documentservice.exception.UserCausedDocumentServiceException;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.mt.ui.UIOptionPane;
import se.pelrabex.mt.ui.tree.UILoadingTreeNode;
import se.pelrabex.mt.ui.tree.UIThreadedTree;

public class DocumentServicePanel extends JPanel {

    private static final ResourceBundle langBundle =
            ResourceBundle.getBundle("i18n");
    private DocumentService service;
    /**
     * Raw list of tree-node user objects. It is empty until Select is pressed and is replaced as a
     * whole on each press.
     */
    private List selected;
    /**
     * Dialog closed by both button handlers. It stays null until setDialog is called.
     */
    private JDialog dialogParent;
    private ExtensionDocumentFactory factory;

    /** Creates new form DocumentServicePanel
     * @param factory */
    public DocumentServicePanel(DocumentService ds, ExtensionDocumentFactory factory) {
        initComponents();
        this.factory = factory;
        // The tree reads its nodes from the service through this model.
        docTree.setModel(new ExtensionDocumentTreeModel(ds));
        docTree.setCellRenderer(new ExtensionDocumentTreeRenderer());
        ((UIThreadedTree) docTree).setLoadText(langBundle.getString("Loading..."));
        selected = new LinkedList();
        service = ds;
    }

    public void setDialog(JDialog container) {
        dialogParent = container;
    }

    /**
     * Converts each stored object in selection order. A DocumentHierarchy becomes an entry keyed
     * by its persistable ID, with a null creation date and false as the sixth argument. A Document
     * uses its unique ID, its creation date and true. For example, picking two documents and one
     * hierarchy yields three entries in the order their paths were selected.
     */
    public List<MTExtensionDocument> getSelected() {

        try {

            List<MTExtensionDocument> list = new LinkedList<>();

            for (Object o : selected) {
                MTExtensionDocument ede;
                if (o instanceof DocumentHierarchy) {
                    DocumentHierarchy dh = (DocumentHierarchy) o;
                    ede = factory.create(
                            dh.getPersistableID().toString(),
                            dh.getLocation().toString(),
                            dh.getName(),
                            service.getServiceName(),
                            null,
                            false,
                            getBytes(dh.getIcon())
                    );
                } else if (o instanceof Document) {
                    Document d = (Document) o;
                    ede = factory.create(
                            d.getUniqueID().toString(),
                            d.getLocation().toString(),
                            d.getName(),
                            service.getServiceName(),
                            d.getCreated(),
                            true,
                            getBytes(d.getIcon())
                    );
                } else {
                    // Objects of any other type are dropped and add no entry.
                    continue;
                }
                list.add(ede);
            }
            
            return list;
            
        } catch(DocumentServiceException ex){
            // A user-caused failure is shown to the user and logged, and an empty list is
            // returned. Any entries already converted are then discarded as well.
            if (ex instanceof UserCausedDocumentServiceException){
                UserCausedDocumentServiceException uc = (UserCausedDocumentServiceException)ex;
                UIOptionPane.showMessageDialog(
                        this,
                        uc.getFault() + "\r\n" + uc.getMeassure(),
                        uc.getTitle(),
                        UIOptionPane.ERROR_MESSAGE
                );
                Logger.getLogger(getClass().getName()).log(
                        Level.SEVERE,
                        "",
                        ex
                );
                return new ArrayList<>();
            }else {
                // Any other service failure is wrapped unchecked and propagates to the caller.
                throw new RuntimeException(ex);
            }

        }
    }

    /**
     * Returns PNG-encoded bytes of the icon, or null when the icon is null or encoding throws an
     * IOException.
     */
    private byte[] getBytes(Icon icon) {

        if (icon == null) {
            return null;
        }

        try {

            // The ARGB image is exactly the icon's size, so transparent parts of the icon stay
            // transparent.
            BufferedImage bi = new BufferedImage(icon.getIconWidth(),
                    icon.getIconHeight(),
                    BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2d = bi.createGraphics();

            // Painting at the origin makes the icon fill the image exactly. No component is passed
            // as the paint target.
            icon.paintIcon(null, g2d, 0, 0);

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // ImageIO's standard PNG writer encodes the image into the in-memory stream.
            ImageIO.write(bi, "png", out);

            return out.toByteArray();

        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(
                    Level.SEVERE,
                    "",
                    ex
            );
        }

        return null;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        docTree = new UIThreadedTree();
        selectButton = new JButton();
        cancelButton = new JButton();

        jScrollPane1.setViewportView(docTree);

        selectButton.setText(langBundle.getString("Select"));
        selectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectButtonActionPerformed(evt);
            }
        });

        cancelButton.setText(langBundle.getString("Cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(selectButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );

        // Gives both buttons the same width regardless of their translated labels.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {cancelButton, selectButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 231, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(selectButton))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void selectButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_selectButtonActionPerformed
        // A fresh list discards the previous pick. When nothing is selected, getSelectionPaths
        // returns null and the list stays empty.
        selected = new LinkedList();
        TreePath[] tps = docTree.getSelectionPaths();
        if (tps != null) {
            for (TreePath tp : tps) {
                // Each path's last node is treated as a UILoadingTreeNode, and its user object is
                // what getSelected later converts.
                selected.add(((UILoadingTreeNode) tp.getLastPathComponent()).getUserObject());
            }
        }
        // The dialog is closed only after the selection has been stored, so a caller reading
        // getSelected after the dialog closes sees the new pick.
        dialogParent.dispose();
    }//GEN-LAST:event_selectButtonActionPerformed

    private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // Cancel leaves selected untouched, so getSelected returns whatever the last Select
        // stored, or an empty list if Select was never pressed.
        dialogParent.dispose();
    }//GEN-LAST:event_cancelButtonActionPerformed


    // Variables declaration//GEN-BEGIN:variables
    private JTree docTree;
    private JButton cancelButton;
    private JScrollPane jScrollPane1;
    private JButton selectButton;
    // End of variables declaration//GEN-END:variables
}
