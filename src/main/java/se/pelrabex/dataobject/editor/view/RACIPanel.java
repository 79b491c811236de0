/*
 * Lists a data object's RACI assignments as a read-only list in which each role key is a bold
 * heading followed by its symbols, indented and with 16x16 icons. When the model reports "loaded"
 * as true, load rebuilds the list model. It then swaps in a selection model that drops selection
 * calls, installs RACIListRenderer and the double-click listener, and shows or hides the panel by
 * the loaded flag. Double-clicking a symbol row hands that symbol to the Shell for editing.
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.dataobject.editor.model.RACIModel;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class RACIPanel extends PropertyPanel<GeneralPropertyModel> {

    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private GeneralPropertyModel model;
    private final Shell shell;
    private final DrawableIconFactory iconFactory;
    /**
     * Becomes true once a non-empty RACI map has been listed; load uses it to decide visibility.
     */
    private boolean loaded = false;
    private final MouseAdapter openListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            // locationToIndex returns -1 for an empty list. Headings are Strings, so only a
            // double-click on an MTSymbol row opens anything.
            int index = list.locationToIndex(e.getPoint());
            if (e.getClickCount() > 1 && index != -1) {
                Object value = list.getModel().getElementAt(index);
                if (value instanceof MTSymbol) {
                    shell.edit(value, 0, 0, null);
                }
            }
        }

    };

    public RACIPanel(Shell shell, DrawableIconFactory iconFactory) {
        super("raci");
        // Stays hidden until load finds RACI entries.
        setVisible(false);
        this.shell = shell;
        this.iconFactory = iconFactory;
        initComponents();
    }      
    
    @Override
    public boolean hasOwnLeftBorder() {
        return false;
    }
    
    @Override
    public String getIconName() {
        return "masks.png";
    }

    @Override
    public String getTitle() {
        return langBundle.getString("RACI");
    }

    @Override
    public void dispose() {
    }

    /**
     * Each call registers another "loaded" listener on the given model, which must not be null.
     */
    @Override
    public void setModel(GeneralPropertyModel model) {
        this.model = model;
        this.model.addPropertyChangeListener("loaded", evt -> {
            if ((Boolean) evt.getNewValue()) {
                load();
            }
        });
    }

    @Override
    public void setActive(boolean active) {
    }
    
    @Override
    public boolean isLoaded() {
        return loaded;
    }

    private void load() {
        RACIModel raciModel = model.getRACI();
        // Without a RACI model, the list, renderer and visibility are left as they are.
        if (raciModel == null) {
            return;
        }
        DefaultListModel listModel = new DefaultListModel();
        Map<String, List<MTSymbol>> raci = raciModel.getRaci();
        if (!raci.isEmpty()) {
            // Each role key is a heading followed by its symbols sorted by title
            for (Map.Entry<String, List<MTSymbol>> entry : raci.entrySet()) {
                listModel.addElement(entry.getKey());
                List<MTSymbol> symbols = entry.getValue();
                // Symbols under each role are ordered by title ignoring case, for example "beta"
                // before "Delta".
                Collections.sort(symbols, new Comparator<MTSymbol>() {

                    @Override
                    public int compare(MTSymbol o1, MTSymbol o2) {
                        return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                    }
                });
                for (MTSymbol mTSymbol : symbols) {
                    listModel.addElement(mTSymbol);
                }
            }
            // An empty map leaves the flag unchanged, so a first load with no roles keeps the
            // panel hidden.
            loaded = true;
        }
        list.setModel(listModel);
        // Selection model that ignores all selection changes
        list.setSelectionModel(new DefaultListSelectionModel() {

            @Override
            public void setAnchorSelectionIndex(int anchorIndex) {
            }

            @Override
            public void setLeadAnchorNotificationEnabled(boolean flag) {
            }

            @Override
            public void setLeadSelectionIndex(int leadIndex) {
            }

            @Override
            public void setSelectionInterval(int index0, int index1) {
            }
        });
        list.setCellRenderer(new RACIListRenderer());
        // Removed first, so a reload leaves one listener and a double-click opens the symbol once.
        list.removeMouseListener(openListener);
        list.addMouseListener(openListener);
        setVisible(isLoaded());
    }
    
    /**
     * Caches fonts and borders from the first label it renders, with headerFont null marking the
     * uncached state. Headings get bold text, no icon and a 5px indent. Symbols keep the label's
     * original font, get a 20px indent and a 16x16 icon built from the symbol's variant.
     */
    private class RACIListRenderer extends UIListCellRenderer {
        
        private Font symbolFont;
        private Font headerFont;
        private Border symbolBorder;
        private Border headerBorder;

        @Override
        public void updateRendererComponent(JLabel label, Object value) {
            super.updateRendererComponent(label, value);
            boolean isHeading = value instanceof String;
            if (headerFont == null) {
                symbolFont = label.getFont();
                headerFont = symbolFont.deriveFont(Font.BOLD);
                
                // Each compound border keeps the label's own border inside the extra left padding.
                headerBorder = BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(0, 5, 0, 0), 
                        label.getBorder());
                symbolBorder = BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(0, 20, 0, 0), 
                        label.getBorder());
            }
            if (isHeading) {
                label.setFont(headerFont);
                label.setText((String) value);
                label.setIcon(null);
                label.setBorder(headerBorder);
            } else {
                MTSymbol s = (MTSymbol) value;
                label.setFont(symbolFont);
                label.setText(s.getTitle());
                label.setIcon(RACIPanel.this.iconFactory.createDrawableIcon(s.getVariant(), new Dimension(16, 16)));
                label.setBorder(symbolBorder);
            }
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        list = new JList<>();

        jScrollPane1.setBorder(null);

        // Placeholder contents; load replaces this model whenever a RACI model is present.
        list.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(list);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(7, 7, 7)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 525, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 381, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JScrollPane jScrollPane1;
    private JList list;
    // End of variables declaration//GEN-END:variables

}
