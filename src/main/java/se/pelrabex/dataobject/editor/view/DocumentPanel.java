/*
 * Shows the documents connected to a GeneralPropertyModel in a table on the first tab, and adds
 * one more tab for each of the model's document services. The constructor builds the components
 * and toolbar actions, then setModel attaches the listeners and installs the model's DocumentModel
 * in the table. The panel starts disabled. When the model's "loaded" property turns true, the
 * service tabs are rebuilt, the table's model is replaced and the panel is enabled only if the
 * model is editable. Each change of table selection runs enableButtons, and any change to a
 * document table model is passed on to the model through fireChange.
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.dataobject.editor.model.DocumentModel;
import se.pelrabex.dataobject.editor.model.ExtensionDocumentModel;
import se.pelrabex.dataobject.editor.model.ExtensionDocumentTableModel;
import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentPanel extends PropertyPanel<GeneralPropertyModel> {

    /**
     * Every visible string and tooltip comes from the "i18n" bundle; a missing key throws
     * MissingResourceException at the point of use.
     */
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final Icon addIcon;
    private final Icon editIcon;
    private final Icon removeIcon;
    private final Icon testLinkIcon;
    private final Icon upIcon;
    private final Icon downIcon;
    /**
     * Used by add() to build a fresh document selector each time the popup opens.
     */
    private final ContentSelectorFactory contentSelector;
    /**
     * Must be non-null whenever setEnabled or the selection listener runs, because both call
     * model.isEditable() without a check.
     */
    private GeneralPropertyModel model;
    /**
     * The DocumentModel that currently backs documentTable. It is replaced in setModel and again
     * when the model reports loaded, and row indexes from the table are passed straight to it.
     */
    private DocumentModel docModel;
    private Action addAction;
    /**
     * Kept so that add() can anchor its popup on this button.
     */
    private JButton addButton;
    private Action editAction;
    private Action removeAction;
    private Action testAction;
    private Action moveUpAction;
    private Action moveDownAction;
    /**
     * Opens a document for editing, both from the edit action and from a double-click in the
     * table.
     */
    private Shell shell;

    /**
     * The order of the calls matters. initComponents creates the table, tab pane and toolbars that
     * createActions and setTitleAt(0) use, and setModel must run before setEnabled, which reads
     * this.model and the actions.
     */
    public DocumentPanel(GeneralPropertyModel model, Shell shell, ContentSelectorFactory contentSelector) {
        super("documents");
        this.shell = shell;
        this.contentSelector = contentSelector;
        addIcon = new HiDpiIcon(URLS.createURL("icon:t24/plus.png"));
        editIcon = new HiDpiIcon(URLS.createURL("icon:t24/pencil.png"));
        removeIcon = new HiDpiIcon(URLS.createURL("icon:t24/trash.png"));
        testLinkIcon = new HiDpiIcon(URLS.createURL("icon:t24/earth_link.png"));
        upIcon = new HiDpiIcon(URLS.createURL("icon:t24/arrow_up.png"));
        downIcon = new HiDpiIcon(URLS.createURL("icon:t24/arrow_down.png"));

        initComponents();
        createActions();

        tabPane.setTitleAt(0, this.langBundle.getString("document.panel.tab.title"));

        setModel(model);
        // With enabled false, enableButtons turns every action off; the selected row count is 0,
        // so the link check never calls getDocumentAt. The loaded listener enables the panel
        // later.
        setEnabled(false);
    }

    @Override
    public boolean hasOwnLeftBorder() {
        return true;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        enableButtons(this.model.isEditable() && enabled, this.documentTable.getSelectedRowCount());
    }

    /**
     * Builds icon-only actions with localized tooltips. Add, edit, remove and test go on the
     * vertical right toolbar and move up/down on the bottom toolbar. Both casts depend on
     * initComponents having created the toolbars as UIToolBar.
     */
    private void createActions() {
        UIToolBar toolBar = (UIToolBar) tbRight;
        addAction = new AbstractAction("", addIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                add();
            }
        };
        addAction.putValue(Action.SHORT_DESCRIPTION, this.langBundle.getString("document.panel.addbutton"));
        // addTop returns the created button; add() needs it to place its popup.
        addButton = toolBar.addTop(addAction);

        editAction = new AbstractAction("", editIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                edit();
            }
        };
        editAction.putValue(Action.SHORT_DESCRIPTION, this.langBundle.getString("document.panel.editbutton"));
        toolBar.addTop(editAction);

        removeAction = new AbstractAction("", removeIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                remove();
            }
        };
        removeAction.putValue(Action.SHORT_DESCRIPTION, this.langBundle.getString("document.panel.removebutton"));
        toolBar.addTop(removeAction);

        testAction = new AbstractAction("", testLinkIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                testLink();
            }
        };
        testAction.putValue(Action.SHORT_DESCRIPTION, this.langBundle.getString("document.panel.testbutton"));
        toolBar.addTop(testAction);

        // The same local variable is reused for the bottom toolbar.
        toolBar = (UIToolBar) tbBottom;
        moveUpAction = new AbstractAction("", upIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveUp();
            }
        };
        moveUpAction.putValue(Action.SHORT_DESCRIPTION, this.langBundle.getString("document.panel.upbutton"));
        toolBar.addLeft(moveUpAction);

        moveDownAction = new AbstractAction("", downIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveDown();
            }
        };
        moveDownAction.putValue(Action.SHORT_DESCRIPTION, this.langBundle.getString("document.panel.downbutton"));
        toolBar.addLeft(moveDownAction);
    }

    /**
     * Removes every tab except index 0, then adds one ExtensionDocumentPanel per document service
     * in list order. The removal loop runs from the last index down to 1, so removing a tab never
     * shifts a tab still to be visited. For example, with 3 tabs it removes index 2 and then index
     * 1.
     */
    private void setupExtensionDocuments() {
        ExtensionDocumentModel extensionDocumentModel = model.getExtensionDocumentModel();
        for(int i=this.tabPane.getTabCount()-1;i>0;i--) {
            tabPane.remove(i);
        }
        for (int i = 0; i < model.getDocumentServices().size(); ++i) {
            DocumentService service = model.getDocumentServices().get(i);
            // Each service panel creates its documents through the general model, so new extension
            // documents come from model.createExtensionDocument.
            ExtensionDocumentFactory docCreator = (uuid, href, name, provider, created, isLeaf, icon) ->
                    model.createExtensionDocument(uuid, href, name, provider, created, isLeaf, icon);

            ExtensionDocumentTableModel tblModel = extensionDocumentModel.getTableModel(service.getServiceName());

            ExtensionDocumentPanel edp = new ExtensionDocumentPanel(service, docCreator);
            tblModel.addTableModelListener(event -> {
                // Only inserts and deletes mark the model as changed; UPDATE events from a service
                // table do not call fireChange.
                if(event.getType() != TableModelEvent.UPDATE) {
                    this.model.fireChange();
                }
            });
            edp.setTableModel(tblModel);

            this.tabPane.addTab(service.getServiceName(), edp);
        }
    }

    /**
     * Opens a modal popup holding a single-document selector, anchored at the centre of the add
     * button. On confirm, every chosen document that docModel does not already contain is
     * connected, so duplicates are skipped.
     */
    private void add() {
        Window parent = SwingUtilities.getWindowAncestor(this);
        SingleSelector<Document> documentSelector = contentSelector.createSingleDocumentSourceSelector(true);
        final UIPopup popup = new UIPopup(parent, true, false) {
            @Override
            protected void onCancel() {
            }

            @Override
            protected void onConfirm() {
                documentSelector.getSelectedContent().stream().filter((doc) -> (!docModel.contains(doc))).forEach(docModel::connectDocument);
            }

            @Override
            protected void onHide() {
            }
        };
        popup.setLayout(new BorderLayout());
        popup.add(documentSelector.getSelectorUI(), BorderLayout.CENTER);
        // While the selector reports LOADING, a TickerPane is installed as the glass pane and
        // shown; any other state hides the current glass pane.
        Consumer<SingleSelector.LoadState> listener = (loadState) -> {
            if (loadState == SingleSelector.LoadState.LOADING) {
                JPanel glass = new TickerPane();
                popup.setGlassPane(glass);
                glass.setVisible(true);
            } else {
                Component glass = popup.getGlassPane();
                if (glass != null) {
                    glass.setVisible(false);
                }
            }
        };
        // Closes the popup with close(true) as soon as the selector reports that content is
        // chosen.
        ChangeListener changeListener = evt -> {
            if (documentSelector.isContentChosen()) {
                popup.close(true);
            }
        };
        // Both selector listeners are removed when the popup window closes, so the selector does
        // not keep calling into a closed popup.
        popup.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                documentSelector.removeLoadListener(listener);
                documentSelector.removeChangeListener(changeListener);
            }
        });
        documentSelector.addChangeListener(changeListener);
        documentSelector.addLoadListener(listener);
        // The anchor point is the button's centre. A button at (4, 10) of size 36×36 gives (22,
        // 28).
        popup.show(addButton, addButton.getX() + addButton.getWidth() / 2, addButton.getY() + addButton.getHeight() / 2);
    }

    private void edit() {
        // getSelectedRow returns the lowest selected index, so with several rows selected only the
        // first one is opened.
        int selection = this.documentTable.getSelectedRow();
        if (selection != -1) {
            Document doc = docModel.getDocumentAt(selection);
            this.shell.edit(doc, 0, 0, "");
        }
    }

    /**
     * Resolves all selected rows to documents before removing any of them. Removing by index
     * inside the first loop would shift later rows: with rows 1 and 3 selected, removing row 1
     * first would turn the old row 3 into row 2.
     */
    private void remove() {
        int[] selection = this.documentTable.getSelectedRows();
        List<Document> toRemove = new ArrayList<>();
        for (int index : selection) {
            toRemove.add(docModel.getDocumentAt(index));
        }
        for (Document doc : toRemove) {
            docModel.removeConnection(doc);
        }
    }

    private void moveUp() {
        int selection = this.documentTable.getSelectedRow();
        if (selection != -1) {
            // The row is reselected at whatever index the model reports, so it stays selected and
            // the buttons stay enabled for repeated moves.
            int newPosition = docModel.moveUp(selection);
            this.documentTable.getSelectionModel().setSelectionInterval(newPosition, newPosition);
        }
    }

    private void moveDown() {
        int selection = this.documentTable.getSelectedRow();
        if (selection != -1) {
            // Mirrors moveUp, reselecting the row at the index that moveDown returns.
            int newPosition = docModel.moveDown(selection);
            this.documentTable.getSelectionModel().setSelectionInterval(newPosition, newPosition);
        }
    }

    /**
     * Opens the selected document's LINK metadata in the system browser, and does nothing if the
     * document has no link. An IOException shows an information dialog containing the link. Any
     * other Throwable, such as UnsupportedOperationException when Desktop browsing is unavailable,
     * shows an error dialog.
     */
    private void testLink() {
        int selection = this.documentTable.getSelectedRow();
        if (selection != -1) {
            docModel.getDocumentAt(selection);
            getLink(docModel.getDocumentAt(selection)).ifPresent((URI link) -> {
                try {
                    Desktop.getDesktop().browse(link);
                } catch (IOException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.INFO, null, ex);
                    JOptionPane.showMessageDialog(null, String.format(this.langBundle.getString("DocumentPanel.couldNotOpenFile"), link.toString()), this.langBundle.getString("DocumentPanel.error"), JOptionPane.INFORMATION_MESSAGE);
                } catch (Throwable ex) {
                    Logger.getLogger(getClass().getName()).log(Level.INFO, null, ex);
                    JOptionPane.showMessageDialog(null, this.langBundle.getString("DocumentPanel.couldNotOpenWebBrowser"), this.langBundle.getString("DocumentPanel.error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
            });
        }
    }

    private Optional<URI> getLink(Document doc) {
        // The LINK metadata is cast to MetaData.UrlValue, so that metadata type must always hold a
        // URL value. The result is empty when the metadata is absent or has no URI.
        return doc.getMetaData(MetaDataType.ColumnType.LINK).flatMap((MetaData md) -> ((MetaData.UrlValue) md).getURI());
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        tabPane = new javax.swing.JTabbedPane();
        internalDocPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        documentTable = new javax.swing.JTable();
        tbRight = new UIToolBar(SwingConstants.VERTICAL);
        tbBottom = new UIToolBar(SwingConstants.HORIZONTAL);

        // This 4×4 placeholder model is replaced when setModel calls setDocumentModel.
        documentTable.setModel(new javax.swing.table.DefaultTableModel(
                new Object [][] {
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String [] {
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        jScrollPane1.setViewportView(documentTable);

        tbRight.setFloatable(false);
        tbRight.setOrientation(JToolBar.VERTICAL);
        tbRight.setRollover(true);

        tbBottom.setFloatable(false);
        tbBottom.setRollover(true);

        javax.swing.GroupLayout internalDocPanelLayout = new javax.swing.GroupLayout(internalDocPanel);
        internalDocPanel.setLayout(internalDocPanelLayout);
        // The table and the bottom toolbar share one growing column, and the right toolbar keeps a
        // fixed width of 36.
        internalDocPanelLayout.setHorizontalGroup(
            internalDocPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, internalDocPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(internalDocPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(tbBottom, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tbRight, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        // The table and the right toolbar stand side by side and grow in height; the bottom
        // toolbar stays 28 high below them after a 5-pixel gap.
        internalDocPanelLayout.setVerticalGroup(
            internalDocPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(internalDocPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(internalDocPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(tbRight, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE))
                .addGap(5, 5, 5)
                .addComponent(tbBottom, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // The "tab1" title is replaced in the constructor through setTitleAt(0).
        tabPane.addTab("tab1", internalDocPanel);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(tabPane, javax.swing.GroupLayout.Alignment.TRAILING)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(tabPane, javax.swing.GroupLayout.Alignment.TRAILING)
        );
    }// </editor-fold>//GEN-END:initComponents

    @Override
    public void dispose() {
    }

    @Override
    public final void setModel(GeneralPropertyModel model) {
        this.documentTable.getSelectionModel().removeListSelectionListener(this.buttonEnabler);
        this.documentTable.removeMouseListener(this.editListener);
        this.documentTable.removeMouseMotionListener(this.editListener);
        if (this.model != null) {
            this.model.removePropertyChangeListener("loaded", this.loadedPropertyListener);
        }
        this.model = model;
        if (this.model != null) {
            this.model.addPropertyChangeListener("loaded", this.loadedPropertyListener);
            if (this.docModel != null) {
                this.docModel.removeTableModelListener(this.modelListener);
            }
            this.docModel = model.getDocumentModel();
            setDocumentModel(this.docModel);
            if (this.docModel != null) {
                this.docModel.addTableModelListener(this.modelListener);
            }
        }
        this.documentTable.getSelectionModel().addListSelectionListener(this.buttonEnabler);
        this.documentTable.addMouseListener(this.editListener);
        this.documentTable.addMouseMotionListener(this.editListener);
        this.documentTable.setDefaultRenderer(Document.class, new DocumentTableCellRenderer());
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public String getTitle() {
        return this.langBundle.getString("document.panel.title");
    }

    @Override
    public String getIconName() {
        return "document_empty.png";
    }

    /**
     * JTable.setModel rejects null, so a null DocumentModel is shown as an empty
     * DefaultTableModel.
     */
    private void setDocumentModel(DocumentModel documentModel) {
        if (documentModel == null) {
            this.documentTable.setModel(new DefaultTableModel());
        } else {
            this.documentTable.setModel(documentModel);
        }
    }
    /**
     * Registered by setModel on the table's selection model.
     */
    private final ListSelectionListener buttonEnabler
            = new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Button states are recomputed from editability, the panel's enabled state
                    // and the selection count on every selection change.
                    enableButtons(model.isEditable() && isEnabled(), documentTable.getSelectedRowCount());
                }
            };

    /**
     * Add needs only editability. Remove needs at least one selected row. Move up and move down
     * need exactly one row. Edit needs exactly one row even when the model is not editable. Test
     * needs exactly one row whose document has a link. For example, when editable with 2 rows
     * selected, only add and remove are enabled. The && short-circuits, so getDocumentAt runs only
     * when exactly one row is selected.
     */
    private void enableButtons(boolean modelEditable, int selectedRowCount) {
        this.addAction.setEnabled(modelEditable);
        this.removeAction.setEnabled(modelEditable && selectedRowCount > 0);
        this.moveUpAction.setEnabled(modelEditable && selectedRowCount == 1);
        this.moveDownAction.setEnabled(modelEditable && selectedRowCount == 1);
        this.editAction.setEnabled(selectedRowCount == 1);
        this.testAction.setEnabled(selectedRowCount == 1 && getLink(docModel.getDocumentAt(this.documentTable.getSelectedRow())).isPresent());
    }
    /**
     * A left double-click opens the selected row just as edit() does, but it does not check the
     * panel's enabled state or the edit action.
     */
    private final MouseAdapter editListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                int selection = documentTable.getSelectedRow();
                if (selection != -1) {
                    Document doc = docModel.getDocumentAt(selection);
                    shell.edit(doc, 0, 0, "");
                }
            }
        }
    };
    /**
     * Forwards every change to docModel, updates included, to the general model. Service tables
     * filter out UPDATE events instead.
     */
    private final TableModelListener modelListener
            = new TableModelListener() {
                @Override
                public void tableChanged(TableModelEvent e) {
                    model.fireChange();
                }
            };
    /**
     * The new value is unboxed to boolean, so the property must carry a non-null Boolean. On true,
     * the service tabs are rebuilt and the model listener moves to the freshly fetched
     * DocumentModel. The panel is then enabled only if the model is editable; every other path
     * disables it.
     */
    private final PropertyChangeListener loadedPropertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ((boolean) evt.getNewValue()) {
                setupExtensionDocuments();
                if (docModel != null) {
                    docModel.removeTableModelListener(modelListener);
                }
                setDocumentModel(docModel = model.getDocumentModel());
                // After loading, getDocumentModel must return non-null, since the listener is
                // attached without a check.
                docModel.addTableModelListener(modelListener);

                if (model.isEditable()) {
                    setEnabled(true);
                    return;
                }
            }
            setEnabled(false);
        }
    };

    private String createToolTip(Document doc) {
        StringBuilder builder = new StringBuilder();
        builder.append("<html>");
        builder.append("<table border='0px' cellpadding='0px' cellspacing='0px'>");
        builder.append("</table>");
        builder.append("</html>");
        return builder.toString();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTable documentTable;
    private javax.swing.JPanel internalDocPanel;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Index 0 holds the connected-documents table; any later tabs are the service panels added by
     * setupExtensionDocuments.
     */
    private javax.swing.JTabbedPane tabPane;
    /**
     * Declared as JToolBar but created as UIToolBar, which createActions relies on when it casts.
     */
    private javax.swing.JToolBar tbBottom;
    private javax.swing.JToolBar tbRight;
    // End of variables declaration//GEN-END:variables

}
