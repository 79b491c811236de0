/*
 * Lets the user pick one status and tick any number of categories for a document, and edit the
 * lists of available statuses and categories in separate dialogs. setModel must be called before
 * either edit button is used: it wraps the GeneralPropertyModel in a PresentationModel and binds
 * the combo, the category table and the enabled and visible states of the widgets to its
 * properties. Each edit button expands headers into full objects on a SwingWorker and shows a
 * ListEditor dialog. A committed edit is written back to the model, and the entries are then saved
 * in list order on another worker.
 */
package se.pelrabex.dataobject.editor.view;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.AbstractTableAdapter;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.list.SelectionInList;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableCellRenderer;

import se.pelrabex.dataobject.editor.model.AbstractListEditorModel;
import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTStatus;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.tools.URLS;

/**
 * <p>
 * This panel is the status and category panel, which allows users to 
 * change the status or categories of a specific document.
 * </p>
 */
public class StatusAndCategoryPanel extends PropertyPanel<GeneralPropertyModel> {
	/**
	 * Resource bundle "i18n" that supplies every title, description and default name shown by this
	 * panel and its editors.
	 */
	private final ResourceBundle langBundle;
	/**
	 * Null until setModel is called; both edit handlers and the category table adapter read it
	 * directly.
	 */
	private GeneralPropertyModel model;
	/**
	 * Null when the constructor gets no factory; the renderers then build their own JLabel for
	 * each cell.
	 */
	private final ListCellRenderer plafStatusRenderer;
	private final TableCellRenderer plafCategoryRenderer;
	private final Icon statusIcon;
	private final Icon categoryIcon;
	private final Icon editIcon;
	/**
	 * Every editor dialog opened by an edit button is added here, so dispose can close them all.
	 */
	private final List<JDialog> childWindows;
	
    /**
     * <p>
     * Create a new status and category panel.
     * @param factory source of the look-and-feel renderers, may be null
     */
    public StatusAndCategoryPanel(WidgetFactory factory) {
        super("statusandcategory");
        this.langBundle = ResourceBundle.getBundle("i18n");
        // Must run before the renderers and icons are set below, because it creates the combo,
        // table and buttons they are set on.
        initComponents();
        this.childWindows = new ArrayList<JDialog>();
        this.statusIcon = new ImageIcon(URLS.createURL("icon:o16/pin.png"));
        this.categoryIcon = new ImageIcon(URLS.createURL("icon:o16/pin2.png"));
        this.editIcon = new ImageIcon(URLS.createURL("icon:o16/pencil.png"));
        // Both look-and-feel renderers are optional; without them StatusRenderer and
        // CategoryRenderer fall back to plain centered labels.
        this.plafStatusRenderer = factory != null ? factory.createListRendererWidget() : null;
        this.plafCategoryRenderer = factory != null ? factory.createTableRendererWidget() : null;
        // The status combo gets both delegates, since StatusRenderer serves as a list and a table
        // renderer.
        this.statusCombo.setRenderer(new StatusRenderer(statusIcon, 
        		  langBundle, plafStatusRenderer, plafCategoryRenderer));
        this.categoryTable.setDefaultRenderer(MTCategoryHeader.class, 
        					  new CategoryRenderer(plafCategoryRenderer, categoryIcon));
        this.editCategoryButton.setIcon(this.editIcon);
        this.editStatusButton.setIcon(this.editIcon);
    }

    @Override
    public String getTitle() {
        return this.langBundle.getString("statuscategory.panel.title");
    }

    @Override
    public String getIconName() {
        return "pin.png";
    }

    @Override
    public void dispose() {
    	// Disposes each open child dialog and removes it through the iterator, so the list is
    	// empty afterwards and a second call does nothing.
    	ListIterator<JDialog> childIt = this.childWindows.listIterator();
    	while (childIt.hasNext()) {
    		childIt.next().dispose();
    		childIt.remove();
    	}
    }

    /**
     * Activation changes nothing here; all bindings are made once in setModel.
     */
    @Override
    public void setActive(boolean active) {
    }

    @Override
    public void setModel(GeneralPropertyModel model) {
    	this.model = model;
    	// Property names passed to getModel below must match bean properties of
    	// GeneralPropertyModel, as the PresentationModel looks them up by name.
    	PresentationModel presMod = new PresentationModel(this.model);
    	// STATUS  
    	Bindings.bind(this.statusCombo, 
    				  new SelectionInList(presMod.getModel("availableStatuses"),
    						  			  presMod.getModel("status")));
    	// CATEGORIES
    	// Hack to create a selection in list with a ValueModel instead of a mere list !
    	SelectionInList tableListModel = new SelectionInList(presMod.getModel("availableCategories"),
    															presMod.getModel("categories"));
    	// The table adapter takes its row count from the available categories, while its cell
    	// values come straight from the model.
    	AbstractTableAdapter<MTCategoryHeader> categoryModel = createCategoryModel(tableListModel);
    	this.categoryTable.setModel(categoryModel);
    	// Setting both max and min width to 50 fixes the checkbox column at 50 pixels, and the
    	// title column gets the rest.
    	this.categoryTable.getColumnModel().getColumn(0).setMaxWidth(50);
    	this.categoryTable.getColumnModel().getColumn(0).setMinWidth(50);
    	// Allow edition
    	Bindings.bind(this.statusCombo, "enabled", presMod.getModel("allowStatus"));
    	Bindings.bind(this.editStatusButton, "enabled", presMod.getModel("allowAvailableStatuses"));
    	Bindings.bind(this.categoryTable, "enabled", presMod.getModel("allowCategories"));
    	Bindings.bind(this.editCategoryButton, "enabled", presMod.getModel("allowAvailableCategories"));
    	// Visibility
    	Bindings.bind(this.statusCombo, "visible", presMod.getModel("statusVisible"));
    	Bindings.bind(this.editStatusButton, "visible", presMod.getModel("statusVisible"));
    	Bindings.bind(this.categoryTable, "visible", presMod.getModel("categoriesVisible"));
    	Bindings.bind(this.categoryScrollPane, "visible", presMod.getModel("categoriesVisible"));
    	Bindings.bind(this.editCategoryButton, "visible", presMod.getModel("categoriesVisible"));
    }

    // This method is called from within the constructor to
    // initialize the form.
    @SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        statusCombo = new javax.swing.JComboBox();
        editStatusButton = new javax.swing.JButton();
        editCategoryButton = new javax.swing.JButton();
        categoryScrollPane = new javax.swing.JScrollPane();
        categoryTable = new javax.swing.JTable();

        // Placeholder items only; setModel replaces this model through the SelectionInList
        // binding.
        statusCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        editStatusButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editStatusButtonActionPerformed(evt);
            }
        });

        editCategoryButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editCategoryButtonActionPerformed(evt);
            }
        });

        // Placeholder 4 by 4 model, replaced by the category adapter in setModel.
        categoryTable.setModel(new javax.swing.table.DefaultTableModel(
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
        categoryScrollPane.setViewportView(categoryTable);

        // Both edit buttons are fixed at 24 pixels square, the combo and the table stretch
        // horizontally, and the table keeps a preferred height of 175.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(statusCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(editStatusButton, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(categoryScrollPane, GroupLayout.DEFAULT_SIZE, 421, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(editCategoryButton, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(statusCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(editStatusButton, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(editCategoryButton, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                    .addComponent(categoryScrollPane, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(60, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens the status list editor, fills it with expanded statuses in the background and, when
     * the user commits, stores and saves the edited list.
     */
    private void editStatusButtonActionPerformed(ActionEvent evt) {
    final Window parent = SwingUtilities.getWindowAncestor(this);
    final StatusRenderer renderer = new StatusRenderer(
	  			  statusIcon, langBundle, plafStatusRenderer, plafCategoryRenderer);
    // The list returned by the model is used as is, so the remove below acts on that same list
    // object.
    final List<? extends MTStatusHeader> statuses = this.model.getAvailableStatuses();
    // The first available status is dropped, so it is neither expanded, shown in the editor nor
    // part of the list saved on commit.
    statuses.remove(0);
    final ListEditor<MTStatus> editor = new ListEditor<MTStatus>(parent, renderer);
    // Registered before it is shown, so dispose also closes the dialog while it is open.
    this.childWindows.add(editor);
    // Tells the generic ListEditor how to read and rename a status and how to make a new one,
    // named from the bundle key "status.editor.new".
    final AbstractListEditorModel<MTStatus> lem = new AbstractListEditorModel<MTStatus>() {
		@Override
		public void setTitle(MTStatus element, String title) {
			element.setTitle(title);
		}
		
		@Override
		public String getTitle(MTStatus element) {
			return element.getTitle();
		}
		
		@Override
		public MTStatus createNew() {
			return model.createStatus(langBundle.getString("status.editor.new"));
		}
	};
    // expand runs off the event thread; done then runs on the event thread and hands the content
    // to the editor, so the dialog may appear empty until loading ends.
    SwingWorker<List<MTStatus>, Void> worker = new SwingWorker<List<MTStatus>, Void>() {
		
		@Override
		protected List<MTStatus> doInBackground() throws Exception {
			List<MTStatus> result = new ArrayList<MTStatus>();
			for (MTStatusHeader status : statuses) {
					result.add(status.expand());
			}
			return result;
		}
		
		@Override
		protected void done() {
			// A failure during expansion is rethrown wrapped in a RuntimeException; an interrupted
			// wait leaves the editor without a model.
			try {
				lem.setContent(this.get());
				editor.setModel(lem);
			} catch (InterruptedException e) {
			} catch (ExecutionException ex) {
				throw new RuntimeException(ex);
			}			
		}
	};
	// The worker starts before the dialog is shown, so loading overlaps with opening the editor.
	worker.execute();
	editor.setLocationRelativeTo(parent);
	editor.setTitle(this.langBundle.getString("status.editor.title"));
	editor.setDescription(this.langBundle.getString("status.editor.description"));
	editor.setVisible(true);
	// The commit check comes after setVisible, so it reads whatever state the editor model has
	// once setVisible returns.
	if (lem.isCommited()) {
		// The model gets the new list first, then the same list is saved with positions taken from
		// its order.
		this.model.setAvailableStatuses(lem.getContent());
		saveStatuses(lem.getContent());
	}
}//GEN-LAST:event_editStatusButtonActionPerformed

    /**
     * Same flow as the status editor, but every available category is kept, with none removed
     * before expansion.
     */
    private void editCategoryButtonActionPerformed(ActionEvent evt) {
    final Window parent = SwingUtilities.getWindowAncestor(this);
    final CategoryRenderer renderer = new CategoryRenderer(plafCategoryRenderer, categoryIcon);
    final List<MTCategoryHeader> categories = this.model.getAvailableCategories();
    final ListEditor<MTCategory> editor = new ListEditor<MTCategory>(parent, renderer);
    this.childWindows.add(editor);
    final AbstractListEditorModel<MTCategory> lem = new AbstractListEditorModel<MTCategory>() {
		
		@Override
		public void setTitle(MTCategory element, String title) {
			element.setTitle(title);
			
		}
		
		@Override
		public String getTitle(MTCategory element) {
			return element.getTitle();
		}
		
		@Override
		public MTCategory createNew() {
			return model.createCategory(langBundle.getString("category.editor.new"));
		}
		
	};
	// Turns each category header into a full MTCategory in list order, so row i of the editor
	// matches header i.
	SwingWorker<List<MTCategory>, Void> worker = new SwingWorker<List<MTCategory>, Void>() {
		
		@Override
		protected List<MTCategory> doInBackground() throws Exception {
			List<MTCategory> result = new ArrayList<MTCategory>();
			for (MTCategoryHeader category : categories) {
				result.add(category.expand());
			}
			return result;
		}
		
		@Override
		protected void done() {
			try {
				lem.setContent(this.get());
				editor.setModel(lem);
			} catch (InterruptedException e) {
			} catch (ExecutionException ex) {
				throw new RuntimeException(ex);
			}			
		}
	};
	worker.execute();
	editor.setLocationRelativeTo(parent);
	editor.setTitle(this.langBundle.getString("category.editor.title"));
	editor.setDescription(this.langBundle.getString("category.editor.description"));
	editor.setVisible(true);
	// On commit the model takes the edited list, which the category table reads from, and the
	// categories are then saved.
	if (lem.isCommited()) {
		this.model.setAvailableCategories(lem.getContent());
		saveCategories(lem.getContent());
	}
}//GEN-LAST:event_editCategoryButtonActionPerformed

    /**
     * Renders status values for the combo, the status editor and tables, and borrows the
     * look-and-feel component when one is given.
     */
    private static class StatusRenderer implements ListCellRenderer, TableCellRenderer {
    	private final Icon statusIcon;
    	private final ResourceBundle langBundle;
    	private final ListCellRenderer plafListRenderer;
    	private final TableCellRenderer plafTableRenderer;
    	
		public StatusRenderer(Icon statusIcon, ResourceBundle langBundle, 
														ListCellRenderer plafListRenderer,
														TableCellRenderer plafTableRenderer) {
			this.statusIcon = statusIcon;
			this.langBundle = langBundle;
			this.plafListRenderer = plafListRenderer;
			this.plafTableRenderer = plafTableRenderer;
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			Component c = null;
			Icon icon = this.statusIcon;
			String text;
			// A null value shows the "no status" text with no icon; a status header shows its
			// title; anything else falls back to toString.
			if (value == null) {
				text = this.langBundle.getString("general.panel.nostatus");
				icon = null;
			} else if (value instanceof MTStatusHeader)
				text = ((MTStatusHeader)value).getTitle();
			else
				text = value.toString();
			// When the delegate returns a JLabel, only its text and icon are replaced, so
			// selection colours and focus come from the look and feel; for example, a header
			// titled "Draft" shows "Draft" with the pin icon.
			if (this.plafListRenderer != null)
				c = this.plafListRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Now adapt this component to needs
			if (c instanceof JLabel) {
				((JLabel)c).setText(text);
				((JLabel)c).setIcon(icon);
			} else 
				// In case we only use our renderer, we wrap it 
				c = new JLabel(text, icon, JLabel.CENTER);
			return c;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component c = null;
			Icon icon = this.statusIcon;
			String text;
			if (value == null) {
				text = this.langBundle.getString("general.panel.nostatus");
				icon = null;
			} else if (value instanceof MTStatusHeader)
				text = ((MTStatusHeader)value).getTitle();
			else
				text = value.toString();
			// Same choice of text and icon as the list case above, applied to a table cell.
			if (this.plafTableRenderer != null)
				c = this.plafTableRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (c instanceof JLabel) {
				((JLabel)c).setText(text);
				((JLabel)c).setIcon(icon);
			} else 
				// In case we only use our renderer, we wrap it 
				c = new JLabel(text, icon, JLabel.CENTER);
			return c;
		}
    }
    
    /**
     * Renders category headers, or full categories in the editor, with the category icon; titles
     * come from MTCategoryHeader, other values use toString.
     */
    private static class CategoryRenderer implements TableCellRenderer {
    	
    	private final TableCellRenderer plafTableRenderer;
    	private final Icon categoryIcon;
    	
		public CategoryRenderer(TableCellRenderer plafTableRenderer, Icon categoryIcon) {
			this.plafTableRenderer = plafTableRenderer;
			this.categoryIcon = categoryIcon;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component c = null;
			String text;
			if (value instanceof MTCategoryHeader)
				text = ((MTCategoryHeader)value).getTitle();
			else
				text = value.toString();
			// The look-and-feel component is reused only when it is a JLabel; otherwise a new
			// centered JLabel is returned for each cell.
			if (this.plafTableRenderer != null)
				c = this.plafTableRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (c instanceof JLabel) {
				((JLabel)c).setText(text);
				((JLabel)c).setIcon(this.categoryIcon);
			} else 
				// In case we only use our renderer, we wrap it 
				c = new JLabel(text, this.categoryIcon, JLabel.CENTER);
			return c;
		}
    }
    
    /**
     * Builds a two-column table: column 0 is a checkbox saying whether the category on that row is
     * chosen, column 1 is the category header itself.
     */
    @SuppressWarnings("serial")
	private AbstractTableAdapter<MTCategoryHeader> createCategoryModel(SelectionInList tableListModel) {
		return new AbstractTableAdapter<MTCategoryHeader>(tableListModel, new String[] {" ", " "}) {
			   public Class<?> getColumnClass(int columnIndex) {
			      // Boolean makes JTable draw a checkbox in column 0, and MTCategoryHeader routes
			      // column 1 to the CategoryRenderer set in the constructor.
			      return columnIndex == 0 ? Boolean.class : MTCategoryHeader.class;
			   }
		    
			  public String getColumnName(int columnIndex) {
			      return columnIndex == 0 ? " ": langBundle.getString("category.editor.title");
			   }
		 
			  // Only the checkbox column is always editable; column 1 uses the adapter's default
			  // answer.
			  public boolean isCellEditable(int rowIndex, int columnIndex) {
			      if (columnIndex == 0) {
			    	  return true;
			      }
			      return super.isCellEditable(rowIndex, columnIndex);
			   }
		 
			  // Row i maps to available category i; the checkbox is true when the chosen
			  // categories contain that header, so equality of headers decides the tick.
			  public Object getValueAt(int rowIndex, int columnIndex) {
			      if (columnIndex == 0)
			    	  return model.getCategories().contains(model.getAvailableCategories().get(rowIndex));
			      else
			    	  return model.getAvailableCategories().get(rowIndex);
			   }
		 
			  // Rebuilds the chosen categories through a HashSet and writes a fresh list back to
			  // the model, which notifies bound listeners.
			  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			      // A set keeps duplicates out: ticking a header already chosen leaves one copy,
			      // and unticking removes it. For example, chosen [A] and row 1 holding B ticked
			      // gives {A, B}.
			      Set<MTCategoryHeader> categories = new HashSet<MTCategoryHeader>(model.getCategories());
			      if (aValue instanceof Boolean && ((Boolean)aValue).booleanValue() == true)
			    	  categories.add(model.getAvailableCategories().get(rowIndex));
			      else if (aValue instanceof Boolean && ((Boolean)aValue).booleanValue() == false)
			    	  categories.remove(model.getAvailableCategories().get(rowIndex));
			      // The list is built from a HashSet, so the order of chosen categories is not
			      // kept; a non-Boolean value writes back the same categories.
			      model.setCategories(new ArrayList<MTCategoryHeader>(categories));
			   }
		 
		};
	}
    
    
    /**
     * Saves categories on a worker thread, giving each one its index as position so that the
     * stored order matches the edited list.
     */
    private void saveCategories(final List<MTCategory> cats) {
    	SwingWorker saver = new SwingWorker() {

			@Override
			protected Object doInBackground() throws Exception {
				// Position is set before save so the stored record holds its new place; for [X, Y,
				// Z] the positions become 0, 1 and 2.
				for (int i = 0; i < cats.size(); i++) {
					MTCategory cat = cats.get(i);
					cat.setPosition(i);
					cat.save();
				}
				return null;
			}

			@Override
			protected void done() {
				// get rethrows any failure from the background saves, here wrapped in a
				// RuntimeException on the event thread.
				try {
					this.get();
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
			}

		};
		saver.execute();
    }
    
    /**
     * Same as saveCategories for statuses: each status gets its list index as position and is
     * saved in order off the event thread.
     */
    private void saveStatuses(final List<MTStatus> stats) {
    	SwingWorker saver = new SwingWorker() {

			@Override
			protected Object doInBackground() throws Exception {
				for (int i = 0; i < stats.size(); i++) {
					MTStatus stat = stats.get(i);
					stat.setPosition(i);
					stat.save();
				}
				return null;
			}

			@Override
			protected void done() {
				try {
					this.get();
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
			}
		};
		saver.execute();
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane categoryScrollPane;
    /**
     * Created in initComponents; setModel replaces its placeholder model with the category
     * adapter.
     */
    private javax.swing.JTable categoryTable;
    private javax.swing.JButton editCategoryButton;
    private javax.swing.JButton editStatusButton;
    private javax.swing.JComboBox statusCombo;
    // End of variables declaration//GEN-END:variables

}
