package se.pelrabex.dataobject.editor.view;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.AbstractTableAdapter;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.adapter.SingleListSelectionAdapter;
import com.jgoodies.binding.list.SelectionInList;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import se.pelrabex.dataobject.editor.model.AbstractListEditorModel;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UICellEditor;
import se.pelrabex.mt.ui.UIToolBar;

/**
 * A modal dialog that edits a model that is list based.
 * 
 * This JDialog is used to manipulate a model that structures its data in a
 * list.
 * 
 * As such this dialog provides a JTable for each of the elements as well as ways
 * to add and remove elements, as well as an ok and a cancel button that signal the
 * result to the model.
 * 
 * A typical example for this JDialogs use would be a JList that is accompanied by
 * a button like "manager." This button could open a JDialog like this for editing
 * the elements from the JList.
 */
public class ListEditor<T> extends JDialog {

	private AbstractListEditorModel<T> model;
	private ResourceBundle	langBundle;
	private Icon			upIcon;
	private Icon			downIcon;
	private Icon			removeIcon;
	private Icon			addIcon;
	
	/**
	 * Constructor, sets up the components that are known and sets up the
	 * listeners
	 * @param parent
	 * @param listRenderer
	 */
	public ListEditor(Window parent, TableCellRenderer listRenderer) {
		// Application modal, so input to every other window is blocked until this dialog is
		// disposed.
		super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        this.langBundle = ResourceBundle.getBundle("i18n");
        this.upIcon = new ImageIcon(URLS.createURL("icon:o16/arrow_up.png"));
        this.downIcon = new ImageIcon(URLS.createURL("icon:o16/arrow_down.png"));
        this.removeIcon = new ImageIcon(URLS.createURL("icon:o16/delete.png"));
        this.addIcon = new ImageIcon(URLS.createURL("icon:o16/plus.png"));

		// Must come first: tryEnabled, the table setup and setupToolBar all use the fields created
		// here.
		initComponents();
		// No model is set yet, so this disables everything but cancel until setModel is called.
		tryEnabled();
		table.setRowHeight(20);

		// Placeholder with one "name" column and no rows; setModel replaces it with the bound
		// adapter.
		table.setModel(new DefaultTableModel(new String[]{langBundle.getString("name")}, 0));
		//Set renderer/editor
		if(listRenderer != null)
		{
			table.setDefaultRenderer(String.class, listRenderer);
		}
		table.setDefaultEditor(String.class, new UICellEditor(new JTextField()));
		
		// Commits the cell being edited when the table loses focus, so a typed title is not lost.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// A click in the scroll pane outside the row being edited stops the edit, which writes the
		// value through setValueAt.
		jScrollPane2.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				//End the current editing if clicked elsewhere
				final int row = table.rowAtPoint(e.getPoint());
				if(table.isEditing() && row != table.getEditingRow()) {
					table.getCellEditor().stopCellEditing();
				}
			}
		});
		
		//We setup the toolbar
		setupToolBar();
	}
	
	public void setDescription(String desc)
	{
	}
	
	/**
	 * Set the model and prepare the table
	 * @param model the model to set
	 * @see AbstractListEditorModel
	 */
	public void setModel(AbstractListEditorModel<T> model)
	{
		this.model = model;
		tryEnabled();
		
		PresentationModel presMod = new PresentationModel(this.model);
		// The model must expose bean properties named "content", "selection", "allowUp" and
		// "allowDown"; these names are resolved only at runtime.
		SelectionInList listModel = new SelectionInList(presMod.getModel("content"), presMod.getModel("selection"));
		table.setModel(createTableModel(listModel));
		// Keeps the table row selection and the model selection in step, so remove, up and down
		// act on the highlighted row.
		table.setSelectionModel(new SingleListSelectionAdapter(listModel.getSelectionIndexHolder()));

		// The up and down buttons exist only after setupToolBar has run in the constructor.
		Bindings.bind(upButton,"enabled",presMod.getModel("allowUp"));
		Bindings.bind(downButton,"enabled",presMod.getModel("allowDown"));
	}
	
	/**
	 * Disables all components when there isn't a model set
	 * 
	 * (Every component in the content panel but the cancel button is disabled)
	 */
	private void tryEnabled()
	{
		// Only direct children of the content pane are toggled. Cancel is re-enabled afterwards so
		// the dialog can always be closed.
		for(Component c : getContentPane().getComponents())
		{
			c.setEnabled(model!=null);
		}
		cancelButton.setEnabled(true);
	}
	
	private void add()
	{
		T newItem = model.createNew();
		model.add(newItem);
		//Trigger edit of the element
		table.scrollRectToVisible(table.getCellRect(table.getModel().getRowCount()-1, 0, true));
		// The row is found with indexOf, so among equal items the first match is edited.
		// CreateEvent lets the cell editor tell a fresh item from a normal edit.
		table.editCellAt(model.getContent().indexOf(newItem), 0, new CreateEvent("create"));
		// Focus goes to the editor so typing names the new item at once.
		table.getEditorComponent().requestFocusInWindow();
	}
	
	private void remove()
	{
		// Without a selection, remove, up and down do nothing.
		T selection = model.getSelection();
		if(selection != null)
			model.remove(selection);
	
	}
	
	private void up()
	{
		T selection = model.getSelection();
		if(selection != null)
			model.moveUp(selection);
	}
	
	private void down()
	{
		T selection = model.getSelection();
		if(selection != null)
			model.moveDown(selection);
	}
	
	
	/**
	 * Sets up the toolbar
	 * 
	 * The add and remove button are to the right, the up and down button to the bottom
	 */
	private void setupToolBar()
	{
		// The cast holds because initComponents creates both toolbars as UIToolBar.
		UIToolBar toolBar = (UIToolBar)tbRight;
		Action action = new AbstractAction("", addIcon){
			public void actionPerformed(ActionEvent e) {
				ListEditor.this.add();
			}
		};
		toolBar.addTop(action);
		action = new AbstractAction("", removeIcon){
			public void actionPerformed(ActionEvent e) {
				ListEditor.this.remove();
			}
		};
		toolBar.addTop(action);
		
		toolBar = (UIToolBar)tbBottom;
		action = new AbstractAction("", upIcon){
			public void actionPerformed(ActionEvent e) {
				ListEditor.this.up();
			}
		};
		// The returned button is kept so setModel can bind its enabled state.
		upButton = toolBar.addLeft(action);
		
		action = new AbstractAction("", downIcon){
			public void actionPerformed(ActionEvent e) {
				ListEditor.this.down();
			}
		};
		downButton = toolBar.addLeft(action);
	}
	
	private void initComponents() {
		cancelButton = new javax.swing.JButton();
		okButton = new javax.swing.JButton();
		jScrollPane2 = new javax.swing.JScrollPane();
		table = new javax.swing.JTable();
		tbRight = new UIToolBar(javax.swing.SwingConstants.VERTICAL);
		tbBottom = new UIToolBar(javax.swing.SwingConstants.HORIZONTAL);

		// Closing from the window frame disposes without calling setCommited.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		cancelButton.setText(langBundle.getString("cancel"));
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		okButton.setText(langBundle.getString("ok"));
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		table.setModel(new javax.swing.table.DefaultTableModel(
				new Object[][] { { null, null, null, null },
						{ null, null, null, null }, { null, null, null, null },
						{ null, null, null, null } }, new String[] { "Title 1",
						"Title 2", "Title 3", "Title 4" }));
		jScrollPane2.setViewportView(table);

		tbRight.setFloatable(false);
		tbRight.setOrientation(javax.swing.SwingConstants.VERTICAL);
		tbRight.setRollover(true);

		tbBottom.setFloatable(false);
		tbBottom.setRollover(true);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addGap(0, 149, Short.MAX_VALUE)
										.addComponent(okButton)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(cancelButton,
												GroupLayout.PREFERRED_SIZE,
												108,
												GroupLayout.PREFERRED_SIZE))
								.addGroup(layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(tbBottom,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)
												.addComponent(jScrollPane2,
														GroupLayout.PREFERRED_SIZE,
														0,
														Short.MAX_VALUE))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(tbRight,
												GroupLayout.PREFERRED_SIZE,
												30,
												GroupLayout.PREFERRED_SIZE)))
						.addContainerGap()));
		// ok and cancel get the same width.
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL,
				new Component[] { cancelButton, okButton });

		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addGroup(layout.createSequentialGroup()
												.addComponent(jScrollPane2,
														GroupLayout.DEFAULT_SIZE,
														171,
														Short.MAX_VALUE)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(tbBottom,
														GroupLayout.PREFERRED_SIZE,
														30,
														GroupLayout.PREFERRED_SIZE))
										.addComponent(tbRight,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(cancelButton)
										.addComponent(okButton))
								.addContainerGap()));

		pack();
	}

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_okButtonActionPerformed
		//If User did not alter textfield there will be no focus lost
		Component editor = table.getEditorComponent();
		if(editor != null && editor instanceof JTextComponent)
			table.getCellEditor().stopCellEditing();
		// ok is disabled while no model is set, so the model is non-null here.
		model.setCommited(true);
		dispose();
	}// GEN-LAST:event_okButtonActionPerformed

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_cancelButtonActionPerformed
		//Cancel stays enabled without a model
		if(model != null)
			model.setCommited(false);
		dispose();
	}// GEN-LAST:event_cancelButtonActionPerformed
	
    private AbstractTableAdapter<MTCategoryHeader> createTableModel(SelectionInList tableListModel) {
        
        // Always a single String column whose cells read and write the title of the item at that
        // row.
        return new AbstractTableAdapter<MTCategoryHeader>(tableListModel, new String[]{langBundle.getString("name")}) {

            public Class<?> getColumnClass(int columnIndex) {
                return String.class;
            }
            
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
            	return true;
            }
            
            public Object getValueAt(int rowIndex, int columnIndex) {
                return model.getTitle(model.getContent().get(rowIndex));
            }
            
            
            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            	// The cast holds because the default String editor is built on a JTextField.
            	model.setTitle(model.getContent().get(rowIndex), (String)aValue);
            }


        };
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton	cancelButton;
    private javax.swing.JButton	okButton;
    private javax.swing.JScrollPane	jScrollPane2;
    private javax.swing.JTable	table;
    private javax.swing.JToolBar	tbRight;
    private javax.swing.JToolBar	tbBottom;
    private JButton upButton;
    private JButton downButton;
	// End of variables declaration//GEN-END:variables
    
    /**
     * The event that can be used to signal a cellEdit that the cell was just created
     */
	private static class CreateEvent extends EventObject {
		/**
		 * Constructor of CreateEvent
		 * @param source the source of the event.
		 * @see EventObject
		 */
		public CreateEvent(Object source) {
			// The source is only the string "create"; the type alone marks the edit as a creation.
			super(source);
		}
	}
}
