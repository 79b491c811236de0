/*
 * Shows the documents connected to a GeneralPropertyModel in a table on the first tab, with
 * toolbar actions to add, open, remove, reorder and open the link of a document. Each document
 * service of the model also gets its own tab. The panel becomes enabled only after two things: the
 * model's "loaded" property event reports an editable model, and the document model's load future
 * completes with true. Row changes in the document table, and inserts or deletes in the extension
 * tables, are passed on to the model through fireChange.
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
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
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
import se.pelrabex.mt.tools.concurrent.Exceptions;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Property panel bound to one GeneralPropertyModel at a time; setModel may be called again to
 * rebind, and each rebind moves every listener from the old model to the new one.
 */
public class DocumentPanel extends PropertyPanel<GeneralPropertyModel> {

    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final Icon addIcon;
    private final Icon editIcon;
    private final Icon removeIcon;
    private final Icon testLinkIcon;
    private final Icon upIcon;
    private final Icon downIcon;
    private final ContentSelectorFactory contentSelector;
    private GeneralPropertyModel model;
    private DocumentModel docModel;
    private Action addAction;
    private JButton addButton;
    private Action editAction;
    private Action removeAction;
    private Action testAction;
    private Action moveUpAction;
    private Action moveDownAction;

    /**
     * Both flags must be true for the panel to be enabled. loadedTableModel is only written on the
     * event thread, through the invokeLater executor in setDocumentModel. loadedPropertyEnabled is
     * written by loadedPropertyListener.
     */
    private volatile boolean loadedPropertyEnabled = false;
    private volatile boolean loadedTableModel = false;

    private Shell shell;

    /**
     * The order of these steps matters. initComponents creates the toolbars that createActions
     * casts and fills, and tab 0 only exists after initComponents. setModel must run before
     * updateEnabled, because setEnabled reads model.isEditable().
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
        tabPane.setTitleAt(0, langBundle.getString("document.panel.tab.title"));
        setModel(model);
        updateEnabled();
    }

    /**
     * Both flags start false, so a newly built panel is disabled and shows the loading label until
     * both loads report in.
     */
    private void updateEnabled() {
        setEnabled(loadedPropertyEnabled && loadedTableModel);
    }

    @Override
    public boolean hasOwnLeftBorder() {
        return true;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        enableButtons(model.isEditable() && enabled, documentTable.getSelectedRowCount());
        if (loadedTableModel) {
            // the scroll pane shows the loading label until the table model is loaded
            jScrollPane1.setViewportView(documentTable);
        } else {
            jScrollPane1.setViewportView(loadingLabel);
        }
    }

    /**
     * The add, edit, remove and test actions go on the vertical right toolbar, and move up/down go
     * on the bottom toolbar. The add button is kept so the add popup can be anchored to it.
     */
    private void createActions() {
        UIToolBar toolBar = (UIToolBar) tbRight;
        addAction = new AbstractAction("", addIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                add();
            }
        };
        addAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("document.panel.addbutton"));
        addButton = toolBar.addTop(addAction);
        editAction = new AbstractAction("", editIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                edit();
            }
        };
        editAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("document.panel.editbutton"));
        toolBar.addTop(editAction);
        removeAction = new AbstractAction("", removeIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                remove();
            }
        };
        removeAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("document.panel.removebutton"));
        toolBar.addTop(removeAction);
        testAction = new AbstractAction("", testLinkIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                testLink();
            }
        };
        testAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("document.panel.testbutton"));
        toolBar.addTop(testAction);
        toolBar = (UIToolBar) tbBottom;
        moveUpAction = new AbstractAction("", upIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveUp();
            }
        };
        moveUpAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("document.panel.upbutton"));
        toolBar.addLeft(moveUpAction);
        moveDownAction = new AbstractAction("", downIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveDown();
            }
        };
        moveDownAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("document.panel.downbutton"));
        toolBar.addLeft(moveDownAction);
    }

    /**
     * Add extension document tabs
     */
    private void setupExtensionDocuments() {
        // Called each time the model reports it has loaded, so the service tabs are rebuilt from
        // scratch every time. Tabs are removed from the last index down to 1, so the indices of
        // the tabs still to be removed don't shift; tab 0 holds the document table and is kept.
        ExtensionDocumentModel extensionModel = model.getExtensionDocumentModel();
        // remove all tabs except the first
        for (int i = tabPane.getTabCount() - 1; i > 0; i--) {
            tabPane.remove(i);
        }
        for (int i = 0; i < model.getDocumentServices().size(); i++) {
            DocumentService service = model.getDocumentServices().get(i);
            ExtensionDocumentFactory docCreator = (uuid, href, name, provider, created, isLeaf, icon) -> {
                return model.createExtensionDocument(uuid, href, name, provider, created, isLeaf, icon);
            };
            ExtensionDocumentTableModel tblModel = extensionModel.getTableModel(service.getServiceName());
            ExtensionDocumentPanel extensionPanel = new ExtensionDocumentPanel(service, docCreator);
            // Only structural changes (inserts and deletes) mark the model changed. UPDATE events
            // from this table are ignored.
            tblModel.addTableModelListener((event) -> {
                if (event.getType() != TableModelEvent.UPDATE) {
                    model.fireChange();
                }
            });
            extensionPanel.setTableModel(tblModel);
            tabPane.addTab(service.getServiceName(), extensionPanel);
        }
    }

    /**
     * Opens a document selector in a popup centred on the add button. For example, a button at x=4
     * with width 24 gives an anchor x of 4 + 24/2 = 16.
     */
    private void add() {
        Window parent = SwingUtilities.getWindowAncestor(this);
        SingleSelector<Document> documentSelector = contentSelector.createSingleDocumentSourceSelector(true);
        UIPopup popup = new UIPopup(parent, true, false) {

            @Override
            protected void onCancel() {
            }

            // Documents the model already contains are filtered out, so confirming a document that
            // is already connected does not connect it a second time.
            @Override
            protected void onConfirm() {
                documentSelector.getSelectedContent()
                        .stream()
                        .filter((doc) -> (!docModel.contains(doc)))
                        .forEach(docModel::connectDocument);
            }

            @Override
            protected void onHide() {
            }

        };
        popup.setLayout(new BorderLayout());
        popup.add(documentSelector.getSelectorUI(), BorderLayout.CENTER);
        // While the selector is loading, a TickerPane covers the popup as its glass pane. Any
        // other load state hides whatever glass pane is present.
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
        // Once the selector reports that content has been chosen, the popup is closed with true,
        // so the user does not need a separate confirm step.
        ChangeListener changeListener = ((ChangeEvent evt) -> {
            if (documentSelector.isContentChosen()) {
                popup.close(true);
            }
        });
        // Both selector listeners are removed when the popup window closes, so the selector no
        // longer refers to this closed popup.
        popup.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                documentSelector.removeLoadListener(listener);
                documentSelector.removeChangeListener(changeListener);
            }

        });
        documentSelector.addChangeListener(changeListener);
        documentSelector.addLoadListener(listener);
        popup.show(addButton, addButton.getX() + (addButton.getWidth() / 2), addButton.getY() + (addButton.getHeight() / 2));
    }

    /**
     * Opens only the lead selected row in the shell. Nothing happens when no row is selected
     * (index -1).
     */
    private void edit() {
        int selection = documentTable.getSelectedRow();
        if (selection != -1) {
            Document doc = docModel.getDocumentAt(selection);
            shell.edit(doc, 0, 0, "");
        }
    }

    /**
     * All documents are looked up first and removed afterwards, because removing by index would
     * shift later rows. For example, with rows 1 and 2 selected, removing row 1 first would move
     * the old row 2 to index 1.
     */
    private void remove() {
        int[] selection = documentTable.getSelectedRows();
        List<Document> toRemove = new ArrayList<>();
        for (int index : selection) {
            toRemove.add(docModel.getDocumentAt(index));
        }
        for (Document doc : toRemove) {
            docModel.removeConnection(doc);
        }
    }

    /**
     * The model returns the row the document moved to. Reselecting that row keeps the same
     * document selected after the move, which in turn refreshes the buttons through buttonEnabler.
     */
    private void moveUp() {
        int selection = documentTable.getSelectedRow();
        if (selection != -1) {
            int newPosition = docModel.moveUp(selection);
            documentTable.getSelectionModel().setSelectionInterval(newPosition, newPosition);
        }
    }

    private void moveDown() {
        int selection = documentTable.getSelectedRow();
        if (selection != -1) {
            int newPosition = docModel.moveDown(selection);
            documentTable.getSelectionModel().setSelectionInterval(newPosition, newPosition);
        }
    }

    /**
     * Opens the selected document's link in the system browser. An IOException shows an
     * information dialog that names the link. Any other throwable, such as the
     * UnsupportedOperationException that Desktop throws where browsing is unsupported, shows an
     * error dialog without the link.
     */
    private void testLink() {
        int selection = documentTable.getSelectedRow();
        if (selection != -1) {
            docModel.getDocumentAt(selection);
            getLink(docModel.getDocumentAt(selection)).ifPresent((link) -> {
                try {
                    Desktop.getDesktop().browse(link);
                } catch (IOException ex) {
                    Logger.getLogger(getClass().getName())
                            .log(Level.INFO, null, ex);
                    JOptionPane.showMessageDialog(null,
                            String.format(langBundle.getString("DocumentPanel.couldNotOpenFile"), link.toString()),
                            langBundle.getString("DocumentPanel.error"),
                            JOptionPane.INFORMATION_MESSAGE);
                } catch (Throwable ex) {
                    Logger.getLogger(getClass().getName()).log(Level.INFO, null, ex);
                    JOptionPane.showMessageDialog(null,
                            langBundle.getString("DocumentPanel.couldNotOpenWebBrowser"),
                            langBundle.getString("DocumentPanel.error"),
                            JOptionPane.ERROR_MESSAGE);
                }
            });
        }
    }

    /**
     * The result is empty when the document has no LINK metadata or when that metadata holds no
     * URI. LINK metadata is cast to MetaData.UrlValue, so any other value type would throw
     * ClassCastException.
     */
    private Optional<URI> getLink(Document doc) {
        return doc.getMetaData(MetaDataType.ColumnType.LINK)
                .flatMap((md) -> ((MetaData.UrlValue) md).getURI());
    }

    /**
     * Called from within the constructor to initialize the form.
     */
    private void initComponents() {

        tabPane = new JTabbedPane();
        internalDocPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        documentTable = new JTable();
        tbRight = new UIToolBar(JToolBar.VERTICAL);
        tbBottom = new UIToolBar(JToolBar.HORIZONTAL);

        documentTable.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        jScrollPane1.setViewportView(documentTable);

        tbRight.setFloatable(false);
        tbRight.setOrientation(JToolBar.VERTICAL);
        tbRight.setRollover(true);

        tbBottom.setFloatable(false);
        tbBottom.setRollover(true);

        // The literal "Loading..." is used as the bundle key, so the i18n bundle must define it or
        // getString throws MissingResourceException.
        loadingLabel = new JLabel(langBundle.getString("Loading..."));
        loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);

        GroupLayout internalDocPanelLayout = new GroupLayout(internalDocPanel);
        internalDocPanel.setLayout(internalDocPanelLayout);
        // The table gets a minimum of 426 wide and 288 high and grows with the panel. The right
        // toolbar is fixed at 36 pixels wide, and the bottom toolbar is fixed at 28 pixels high
        // below a 5-pixel gap.
        internalDocPanelLayout.setHorizontalGroup(
                internalDocPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, internalDocPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(internalDocPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(tbBottom, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(tbRight, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );
        internalDocPanelLayout.setVerticalGroup(
                internalDocPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(internalDocPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(internalDocPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(tbRight, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE))
                                .addGap(5, 5, 5)
                                .addComponent(tbBottom, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );

        tabPane.addTab("tab1", internalDocPanel);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(tabPane, GroupLayout.Alignment.TRAILING)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(tabPane, GroupLayout.Alignment.TRAILING)
        );
    }

    @Override
    public void dispose() {
    }

    @Override
    public final void setModel(GeneralPropertyModel model) {
        documentTable.getSelectionModel().removeListSelectionListener(buttonEnabler);
        documentTable.removeMouseListener(editListener);
        documentTable.removeMouseMotionListener(editListener);

        if (this.model != null) {
            this.model.removePropertyChangeListener("loaded", loadedPropertyListener);
        }
        this.model = model;

        if (this.model != null) {
            this.model.addPropertyChangeListener("loaded", loadedPropertyListener);

            // The table listener moves from the old document model to the new one, so edits in a
            // replaced model no longer fire changes on the current model.
            if (docModel != null) {
                docModel.removeTableModelListener(modelListener);
            }
            docModel = model.getDocumentModel();
            setDocumentModel(docModel);
            if (docModel != null) {
                docModel.addTableModelListener(modelListener);
            }
        }
        documentTable.getSelectionModel().addListSelectionListener(buttonEnabler);
        documentTable.addMouseListener(editListener);
        documentTable.addMouseMotionListener(editListener);

        // Document cells are drawn by DocumentTableCellRenderer. The renderer is reinstalled on
        // every rebind.
        documentTable.setDefaultRenderer(Document.class, new DocumentTableCellRenderer());
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public String getTitle() {
        return langBundle.getString("document.panel.title");
    }

    @Override
    public String getIconName() {
        return "document_empty.png";
    }

    /**
     * A null model shows an empty table and marks it not loaded. Otherwise the load future's
     * outcome is delivered on the event thread through the invokeLater executor, so the flag and
     * the button updates are only changed there.
     */
    private void setDocumentModel(DocumentModel documentModel) {
        if (documentModel == null) {
            documentTable.setModel(new DefaultTableModel());
            loadedTableModel = false;
        } else {
            documentTable.setModel(documentModel);
            documentModel.isLoaded().whenCompleteAsync((done, error) -> {
                if (error != null) {
                    // Load failures are rethrown on the event thread rather than being swallowed
                    // inside the future.
                    Exceptions.rethrowExceptionOnEDT(error);
                }
                loadedTableModel = done;
                updateEnabled();
            }, SwingUtilities::invokeLater);
        }
    }

    /**
     * Add needs only an editable model. Remove needs at least one selected row, and move up/down
     * need exactly one. Edit needs exactly one row whether or not the model is editable. Test also
     * needs a link. For example, an editable model with two rows selected enables add and remove
     * only.
     */
    private void enableButtons(boolean modelEditable, int selectedRowCount) {
        addAction.setEnabled(modelEditable);
        removeAction.setEnabled(modelEditable && (selectedRowCount > 0));
        moveUpAction.setEnabled(modelEditable && (selectedRowCount == 1));
        moveDownAction.setEnabled(modelEditable && (selectedRowCount == 1));
        editAction.setEnabled(selectedRowCount == 1);
        // The row-count check comes first and short-circuits, so getDocumentAt is never called
        // with -1 when nothing is selected.
        testAction.setEnabled(selectedRowCount == 1
                && getLink(docModel.getDocumentAt(documentTable.getSelectedRow())).isPresent());
    }
    /**
     * Refreshes the buttons on every selection change using the model's editable state and the
     * panel's enabled state.
     */
    private final ListSelectionListener buttonEnabler = new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            enableButtons(model.isEditable() && isEnabled(), documentTable.getSelectedRowCount());
        }
    };
    /**
     * A left double-click opens the selected document, the same way the edit action does. The
     * adapter is also registered as a motion listener, but only mouseClicked reacts.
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
     * Every change to the document table, including cell updates, marks the model changed. This
     * differs from the extension tabs, which ignore UPDATE events.
     */
    private final TableModelListener modelListener = new TableModelListener() {
        @Override
        public void tableChanged(TableModelEvent e) {
            model.fireChange();
        }
    };

    /**
     * Builds an HTML wrapper around an empty table. Nothing from doc is added to it.
     */
    private String createToolTip(Document doc) {
        StringBuilder builder = new StringBuilder();
        builder.append("<html>");
        builder.append("<table border='0px' cellpadding='0px' cellspacing='0px'>");
        builder.append("</table>");
        builder.append("</html>");
        return builder.toString();
    }

    /**
     * The new value is unboxed to boolean, so the "loaded" event must carry a non-null Boolean. On
     * true, the extension tabs are rebuilt and the document model is fetched again with its
     * listener moved. The flag is set only if the model is editable. Any other case clears the
     * flag, which disables the panel.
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
                if (docModel != null) {
                    docModel.addTableModelListener(modelListener);
                }
                if (model.isEditable()) {
                    loadedPropertyEnabled = true;
                    updateEnabled();
                    return;
                }
            }
            loadedPropertyEnabled = false;
            updateEnabled();
        }
    };

    /**
     * These components are created in initComponents and must exist before createActions, setModel
     * or setEnabled run.
     */
    private JTable documentTable;
    private JPanel internalDocPanel;
    private JScrollPane jScrollPane1;
    private JTabbedPane tabPane;
    private JToolBar tbBottom;
    private JToolBar tbRight;
    private JLabel loadingLabel;
}
