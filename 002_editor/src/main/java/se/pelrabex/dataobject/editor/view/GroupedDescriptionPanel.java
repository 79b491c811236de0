/*
 * Lays out one titled row per attribute of a GeneralPropertyModel and lets an attribute editor
 * edit each value. Once setModel has registered the listener, each "loaded" event from the model
 * runs load. Load clears the panel, sorts the attributes by type position, skips those with the
 * input type rich-text-editor and gives the rest consecutive row numbers. A row whose input type
 * matches an editor ID is prepared in a SwingWorker and filled in on the event thread; any other
 * row gets a placeholder label at once. Edits flow back into the attribute model through setValue
 * of the Edit built for that row.
 */
package se.pelrabex.dataobject.editor.view;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.dataobject.editor.model.AttributeModel;
import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;

/**
 * Panel for editing field attributes.
 */
public class GroupedDescriptionPanel extends PropertyPanel<GeneralPropertyModel>
{

    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    /**
     * Held as a set copied from the constructor argument; load scans it for the editor whose ID
     * equals an attribute's input type.
     */
    private final Set<AttributeEditor> attributeEditors;
    private GeneralPropertyModel model;
    /**
     * Counts the loads, so a preparation started by an earlier load adds no row.
     */
    private int loadCount;
    /**
     * Rebuilds every row on each "loaded" event, whatever the event's old or new value.
     */
    private PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
    {
        /**
         * {@inheritDoc }
         */
        @Override
        public void propertyChange(final PropertyChangeEvent evt)
        {
            load();
        }
    };

    /**
     * Constructor.
     *
     * @param attributeEditors available attribute editors
     */
    public GroupedDescriptionPanel(
            final Collection<? extends AttributeEditor> attributeEditors)
    {
        super("attributes");
        this.attributeEditors = new HashSet<>(attributeEditors);
        // Column 0 holds titles at natural width and column 1 the editors, which take the spare
        // width; the insets put 14 pixels on the left side only.
        MigLayout layout = new MigLayout("fillx, insets 0 14 0 0", "[][grow]");
        this.setLayout(layout);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean hasOwnLeftBorder()
    {
        return false;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getTitle()
    {
        return langBundle.getString("fields.tab");
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void dispose()
    {
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void setModel(final GeneralPropertyModel model)
    {
        // Detaching first keeps loads of the previous model from rebuilding this panel.
        if (this.model != null)
        {
            this.model.removePropertyChangeListener("loaded", this.propertyChangeListener);
        }
        this.model = model;
        // Only registers the listener; no row is shown until the model next fires "loaded".
        this.model.addPropertyChangeListener("loaded", this.propertyChangeListener);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void setActive(final boolean active)
    {
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getIconName()
    {
        return "document_text.png";
    }

    /**
     * Adds one attribute row asynchronously. prepare runs off the event thread, and the widgets
     * are added in done() on the event thread. Because the row index is fixed up front, rows land
     * in the right cells whatever order the workers finish in. If preparation fails, the error is
     * logged and the row stays empty. A worker that finishes after a later load adds nothing.
     */
    private void append(AttributeEditor editor, final AttributeModel model,
            final int row)
    {
        // The load generation at scheduling time, compared in done with the current count.
        final int load = this.loadCount;
        SwingWorker<PreparedAttribute, Void> preparer = new SwingWorker<PreparedAttribute, Void>()
        {
            @Override
            protected PreparedAttribute doInBackground() throws Exception
            {
                // Runs on a worker thread and reads the data object UUID from whichever model the
                // panel holds when it runs.
                return editor.prepare(model.getText(), model.getRefinement(),
                        model.getDataType(), GroupedDescriptionPanel.this.model.getDataObject().
                                getUUID());
            }

            @Override
            protected void done()
            {
                // Stale-result check: if load 3 scheduled this row and load 4 ran before done,
                // load is 3 and loadCount is 4, so nothing is added to the rebuilt panel.
                if (load != loadCount)
                {
                    return;
                }
                try
                {
                    PreparedAttribute result = get();
                    JLabel title = new JLabel(model.getTitle() + ":");
                    title.setIcon(model.getIcon());
                    add(title,
                            "cell 0 " + row + ", gap right 5px, base, left");
                    // Takes whichever widget type the editor's set yields first; an empty set
                    // makes next throw NoSuchElementException.
                    AttributeWidget.WidgetType anyWidgetType = editor.getSupportedWidgetTypes().
                            iterator().next();
                    JComponent editComponent = editor.createSwingEditor(edit(
                            model, result), callback(), anyWidgetType);
                    editComponent.setEnabled(model.isEditable());
                    add(editComponent, "cell 1 " + row + ", growx, base");
                    // Needed because these components arrive after load has finished building the
                    // panel.
                    revalidate();
                }
                catch (InterruptedException ex)
                {
                    // Both failures leave the row's cells empty, since the title is only added
                    // after get succeeds; an ExecutionException wraps whatever prepare threw.
                    Logger.getLogger(GroupedDescriptionPanel.class.getName()).
                            log(Level.SEVERE, null, ex);
                }
                catch (ExecutionException ex)
                {
                    Logger.getLogger(GroupedDescriptionPanel.class.getName()).
                            log(Level.SEVERE, null, ex);
                }
            }
        };
        preparer.execute();
    }

    /**
     * Fills the row at once, on the calling thread, with the title and a localized placeholder
     * instead of an editor.
     */
    private void appendUnknown(final AttributeModel model, final int row)
    {
        JLabel title = new JLabel(model.getTitle() + ":");
        title.setIcon(model.getIcon());
        JLabel valueHolder = new JLabel(langBundle.getString(
                "grouped.description.panel.unknown.attribute.editor"));
        this.add(title, "cell 0 " + row + ", gap right 5px, base, left");
        this.add(valueHolder, "cell 1 " + row + ", growx, base");
    }

    private void load()
    {
        // Incremented first, so every worker still pending from an earlier load sees a different
        // count in done.
        this.loadCount++;
        List<AttributeModel> attributes = this.model.getAttributes();
        int size = attributes.size();
        // An empty attribute list only hides the panel: existing rows stay and no visible event is
        // fired.
        if (size == 0)
        {
            setVisible(false);
        }
        else
        {
            removeAll();
            // Ascending type position; Collections.sort is stable, so attributes with equal
            // positions keep their list order.
            Collections.sort(attributes, new Comparator<AttributeModel>()
            {
                @Override
                public int compare(final AttributeModel o1,
                        final AttributeModel o2)
                {
                    return Integer.valueOf(o1.getTypePosition()).compareTo(
                            Integer.valueOf(o2.getTypePosition()));
                }
            });
            int row = 0;
            for (AttributeModel attributeModel : attributes)
            {
                String inputType = attributeModel.getInputType();
                // Rich-text attributes get no row and use up no row number, so for attributes A
                // (rich-text), B and C the rows are B at 0 and C at 1.
                if (!inputType.equals("rich-text-editor"))
                {
                    AttributeEditor attributeEditor = null;
                    // First match in set order wins; with two editors sharing an ID, which one is
                    // used is unspecified.
                    for (AttributeEditor tmp : this.attributeEditors)
                    {
                        if (tmp.getID().equals(inputType))
                        {
                            attributeEditor = tmp;
                            break;
                        }
                    }
                    if (attributeEditor != null)
                    {
                        append(attributeEditor, attributeModel, row);
                    }
                    else
                    {
                        appendUnknown(attributeModel, row);
                    }
                    row++;
                }
            }
            // Reached when every attribute was rich-text: the panel is already empty, gets hidden,
            // and listeners receive an explicit visible change from true to false.
            if (row == 0)
            {
                setVisible(false);
                firePropertyChange("visible", true, false);
            }
            else
            {
                setVisible(true);
            }
        }
    }

    private Edit edit(final AttributeModel model,
            final PreparedAttribute prepared)
    {
        // Hands the editor its prepared data and writes each value it sets straight into the
        // attribute's text.
        return new Edit()
        {
            public PreparedAttribute getPreparedAttribute()
            {
                return prepared;
            }

            public void setValue(final String value)
            {
                model.setText(value);
            }
        };
    }

    private EditCallback callback()
    {

        // Editing start, stop and cancel are all ignored by this panel.
        return new EditCallback()
        {

            public void started()
            {
            }

            public void stopped()
            {
            }

            public void cancelled()
            {
            }
        };
    }
}
