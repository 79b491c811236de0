/*
 * Shows a data object's identity (a read-only UUID, an editable reference ID and a prefix with a
 * lock toggle), its revision number with a button that opens its revisions, and optionally its
 * permission group. setModel binds these components to model properties through a JGoodies
 * PresentationModel, so values, visibility and enabled state follow the model. It also adds
 * listeners that keep the lock toggle, the reference ID's error border and the group choice in
 * step. The reference ID and prefix fields use IdFormatter, which checks each edit against a
 * length limit and the model's pattern and strips non-matching text on conversion.
 */
package se.pelrabex.dataobject.editor.view;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.Bindings;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.dataobject.editor.model.PermissionsModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class GeneralPropertyPanel extends PropertyPanel<GeneralPropertyModel>
{
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private GeneralPropertyModel model;
    /**
     * Captured from the reference ID field right after initComponents, and restored whenever the
     * reference ID becomes valid again.
     */
    private final Border defaultBorder;
    /**
     * A 3 pixel red line that replaces the default border while the model reports the reference ID
     * as invalid.
     */
    private final Border invalidBorder;
    private final Shell shell;
    /**
     * Dialogs that dispose closes and removes from this list.
     */
    private final List<JDialog> childWindows;
    /**
     * Field initializers run before the constructor body, so both formatters exist when
     * initComponents builds the fields; the supplier reads the pattern from whichever model is set
     * at each check, and the reference ID allows up to 128 characters.
     */
    private final JFormattedTextField.AbstractFormatter idFormatter = new IdFormatter(128,
            () -> model.getReferenceIDPattern());
    /**
     * The prefix is limited to 20 characters and checked against the model's prefix pattern.
     */
    private final JFormattedTextField.AbstractFormatter prefixFormatter = new IdFormatter(20,
            () -> model.getPrefixPattern());
    private JFormattedTextField alternativeField;
    private JLabel alternativeLabel;
    private JLabel uuidLabel;
    private JToggleButton lockPrefixButton;
    private JPanel pnlIdentity;
    private JPanel pnlRevision;
    private JTextField prefixField;
    private JLabel prefixLabel;
    private JLabel revisionLabel;
    private JLabel revisionNumberLabel;
    private JTextField uuidField;
    private JButton viewRevisionsButton;
    private final WidgetFactory widgets;
    private final boolean usePermissions;
    private JPanel pnlGroup;
    private JComboBox<MTPermissionGroup> groupCombo;
    /**
     * Kept so setPermissionsModel can remove the previous listener before it installs one for a
     * new permissions model.
     */
    private ItemListener groupListener;

    /**
     * Constructor.
     *
     * @param shell the shell.
     * @param widgets draws the permission groups.
     * @param usePermissions whether the object's permission group is shown.
     */
    public GeneralPropertyPanel(final Shell shell, final WidgetFactory widgets, final Boolean usePermissions)
    {
        super("general");
        this.widgets = widgets;
        // A null argument counts as false.
        this.usePermissions = Boolean.TRUE.equals(usePermissions);
        initComponents();
        this.childWindows = new ArrayList<>();
        this.shell = shell;
        // Must follow initComponents, which creates the field whose border is read here.
        this.defaultBorder = this.alternativeField.getBorder();
        this.invalidBorder = BorderFactory.createLineBorder(Color.RED, 3);
        // Clears the placeholder text initComponents set, leaving only the lock icon without a
        // painted border.
        this.lockPrefixButton.setText("");
        this.lockPrefixButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/lock.png")));
        this.lockPrefixButton.setBorderPainted(false);
    }

    @Override
    public boolean hasOwnLeftBorder()
    {
        return false;
    }

    @Override
    public String getTitle()
    {
        return this.langBundle.getString("general.panel.title");
    }

    @Override
    public String getIconName()
    {
        return "id_card.png";
    }

    /**
     * Dispose the GUI. Releases any resources used by this instance.
     */
    @Override
    public void dispose()
    {
        // Removing through the iterator empties the list while walking it, without a
        // ConcurrentModificationException; each dialog is disposed before it is removed.
        final ListIterator<JDialog> childIt = this.childWindows.listIterator();
        while (childIt.hasNext())
        {
            childIt.next().dispose();
            childIt.remove();
        }
    }

    @Override
    public void setActive(final boolean active)
    {
    }

    @Override
    public void setModel(final GeneralPropertyModel model)
    {
        this.model = model;
        final PresentationModel presMod = new PresentationModel(this.model);
        // Each binding ties a component, or one of its bean properties, to a named model property,
        // so later model changes update the panel with no further code here.
        Bindings.bind(this.alternativeField, presMod.getModel("referenceID"), false);
        Bindings.bind(this.prefixField, presMod.getModel("prefix"), false);
        Bindings.bind(this.revisionNumberLabel, presMod.getModel("revision"));
        Bindings.bind(this.alternativeField, "enabled",
                presMod.getModel("allowReferenceID"));
        Bindings.bind(this.prefixField, "enabled",
                presMod.getModel("prefixEditable"));
        Bindings.bind(this.lockPrefixButton, "enabled",
                presMod.getModel("allowPrefix"));
        Bindings.bind(this.pnlRevision, "visible",
                presMod.getModel("revisionVisible"));
        Bindings.bind(this.viewRevisionsButton, "enabled",
                presMod.getModel("historyEnabled"));
        Bindings.bind(this.alternativeField, "visible",
                presMod.getModel("referenceIDVisible"));
        Bindings.bind(this.alternativeLabel, "visible",
                presMod.getModel("referenceIDVisible"));
        Bindings.bind(this.prefixField, "visible",
                presMod.getModel("prefixVisible"));
        Bindings.bind(this.prefixLabel, "visible",
                presMod.getModel("prefixVisible"));
        // Without the LOCK_PREFIX privilege the toggle is hidden, and neither its listeners nor
        // its visibility binding are set up.
        if (model.hasPrivilege(MTUserHeader.RepositoryPrivilege.LOCK_PREFIX))
        {
            this.lockPrefixButton.setSelected(model.isPrefixLocked());
            // Two-way sync: the toggle writes the lock state to the model, and the model's
            // prefixLocked changes set the toggle; a toggle set to its current state fires no item
            // event, which ends the round trip at the button.
            this.lockPrefixButton.addItemListener((evt) ->
            {
                model.setPrefixLocked(evt.getStateChange() == ItemEvent.SELECTED);
            });
            model.addPropertyChangeListener("prefixLocked", (evt) ->
            {
                this.lockPrefixButton.setSelected((Boolean)evt.getNewValue());
            });
            Bindings.bind(this.lockPrefixButton, "visible",
                    presMod.getModel("prefixVisible"));
        }
        else
        {
            this.lockPrefixButton.setVisible(false);
        }
        // Applies the border for the current validity, since the listener below only reacts to
        // later changes.
        this.setAltIDFieldBorder();
        this.model.addPropertyChangeListener("referenceIDValid", new PropertyChangeListener()
        {
            @Override
            public void propertyChange(final PropertyChangeEvent evt)
            {
                setAltIDFieldBorder();
            }
        });
        // Set once rather than bound, so it shows the UUID the data object had when the model was
        // set.
        this.uuidField.setText(model.getDataObject().getUUID());
        if (!this.model.isUseIdentity())
        {
            this.pnlIdentity.setVisible(false);
        }
        this.pnlGroup.setVisible(this.usePermissions);
        // Kept disabled until a permissions model has been applied.
        this.groupCombo.setEnabled(false);
        if (this.usePermissions)
        {
            // The permissions model is built by each load, so the choice is filled in when the
            // object is loaded.
            model.addPropertyChangeListener("loaded", (evt) ->
            {
                // Only a true new value refreshes the choice; a change to false leaves the
                // previous groups shown.
                if (Boolean.TRUE.equals(evt.getNewValue()))
                {
                    setPermissionsModel(model.getPermissionsModel());
                }
            });
            // Covers a model that was already loaded before this listener existed, which would
            // otherwise wait for the next load.
            if (model.isLoaded())
            {
                setPermissionsModel(model.getPermissionsModel());
            }
        }
    }

    /**
     * Shows the object's permission group as a choice among the groups of the permissions model,
     * writing the chosen group through setGroup.
     */
    private void setPermissionsModel(final PermissionsModel permissions)
    {
        // Disabling and detaching first keep the model swap and the selection below from writing
        // the current group back through setGroup. With a null permissions model the combo stays
        // disabled, shows its previous items and has no listener.
        this.groupCombo.setEnabled(false);
        this.groupCombo.removeItemListener(this.groupListener);
        if (permissions == null)
        {
            return;
        }
        // The groups are copied into a new array, so later changes to the model's group collection
        // do not reach the combo.
        this.groupCombo.setModel(new DefaultComboBoxModel<>(permissions.getGroups().toArray(new MTPermissionGroup[0])));
        this.groupCombo.setSelectedItem(permissions.getGroup());
        this.groupCombo.setEnabled(permissions.isGroupEditable());
        this.groupListener = (evt) ->
        {
            // A selection change fires DESELECTED for the old item and SELECTED for the new one;
            // only the latter writes the group.
            if (evt.getStateChange() == ItemEvent.SELECTED)
            {
                permissions.setGroup((MTPermissionGroup)evt.getItem());
            }
        };
        this.groupCombo.addItemListener(this.groupListener);
    }

    private void initComponents()
    {
        this.pnlRevision = new JPanel();
        this.viewRevisionsButton = new JButton();
        this.revisionNumberLabel = new JLabel();
        this.revisionLabel = new JLabel();
        this.pnlIdentity = new JPanel();
        this.prefixLabel = new JLabel();
        this.alternativeField = new JFormattedTextField(this.idFormatter);
        this.uuidLabel = new JLabel();
        this.prefixField = new JFormattedTextField(this.prefixFormatter);
        this.uuidField = new JTextField();
        this.alternativeLabel = new JLabel();
        this.lockPrefixButton = new JToggleButton();
        this.pnlGroup = new JPanel(new FlowLayout(FlowLayout.LEADING));
        this.groupCombo = new JComboBox<>();
        this.pnlGroup.add(new JLabel(this.langBundle.getString("general.panel.group")));
        this.pnlGroup.add(this.groupCombo);
        final ListCellRenderer delegate = this.widgets.createListRendererWidget();
        // The widget factory's renderer draws each item; only the text is replaced by the title.
        this.groupCombo.setRenderer(new ListCellRenderer<MTPermissionGroup>()
        {
            @Override
            public Component getListCellRendererComponent(final JList<? extends MTPermissionGroup> list, final MTPermissionGroup value, final int index, final boolean isSelected, final boolean cellHasFocus)
            {
                // The cast requires the delegate's component to be a JLabel.
                final JLabel label = (JLabel)delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // A null value, such as an empty selection, keeps whatever text the delegate set.
                if (value != null)
                {
                    label.setText(value.getTitle());
                }
                return label;
            }
        });
        this.viewRevisionsButton.setText(this.langBundle.getString("general.panel.viewrevisionbutton"));
        this.viewRevisionsButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent evt)
            {
                viewRevisionsButtonActionPerformed(evt);
            }
        });
        // Placeholder until the revision binding in setModel supplies the value.
        this.revisionNumberLabel.setText("0");
        this.revisionLabel.setText(this.langBundle.getString("general.panel.revisionnumber"));
        final GroupLayout pnlRevisionLayout = new GroupLayout(this.pnlRevision);
        this.pnlRevision.setLayout(pnlRevisionLayout);
        // Label and number share one row, with the 193 pixel button below them, all left-aligned
        // after the container gap.
        pnlRevisionLayout.setHorizontalGroup(
            pnlRevisionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlRevisionLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlRevisionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnlRevisionLayout.createSequentialGroup()
                        .addComponent(this.revisionLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(this.revisionNumberLabel))
                    .addComponent(this.viewRevisionsButton, GroupLayout.PREFERRED_SIZE, 193, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
        pnlRevisionLayout.setVerticalGroup(
            pnlRevisionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlRevisionLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(pnlRevisionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.revisionLabel)
                    .addComponent(this.revisionNumberLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.viewRevisionsButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
        this.prefixLabel.setText(this.langBundle.getString("general.panel.prefixlabel"));
        this.uuidLabel.setText(this.langBundle.getString("general.panel.id"));
        this.uuidField.setEditable(false);
        this.alternativeLabel.setText(this.langBundle.getString("general.panel.alternativelabel"));
        // Placeholder text, cleared by the constructor.
        this.lockPrefixButton.setText("jToggleButton1");
        final GroupLayout pnlIdentityLayout = new GroupLayout(this.pnlIdentity);
        this.pnlIdentity.setLayout(pnlIdentityLayout);
        pnlIdentityLayout.setHorizontalGroup(
            pnlIdentityLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlIdentityLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlIdentityLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(this.uuidLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(this.alternativeLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(pnlIdentityLayout.createSequentialGroup()
                        .addGroup(pnlIdentityLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(this.uuidField, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE)
                            .addComponent(this.alternativeField, GroupLayout.PREFERRED_SIZE, 349, GroupLayout.PREFERRED_SIZE)
                            .addComponent(this.prefixLabel)
                            .addComponent(this.prefixField, GroupLayout.PREFERRED_SIZE, 349, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.lockPrefixButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 15, Short.MAX_VALUE)))
                .addContainerGap())
            );
        // Gives the three fields one width, the largest of their preferred widths.
        pnlIdentityLayout.linkSize(SwingConstants.HORIZONTAL,
                new Component[] {this.alternativeField, this.prefixField, this.uuidField});
        pnlIdentityLayout.setVerticalGroup(
            pnlIdentityLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlIdentityLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(this.uuidLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.uuidField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(this.alternativeLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.alternativeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(this.prefixLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlIdentityLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(this.prefixField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(this.lockPrefixButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
        // Stacks the revision, identity and group panels top to bottom, each spanning the full
        // width; only the identity panel grows vertically.
        final GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(this.pnlIdentity, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(this.pnlRevision, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(this.pnlGroup, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(this.pnlRevision, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(this.pnlIdentity, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(this.pnlGroup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            );
    }

    private void viewRevisionsButtonActionPerformed(final ActionEvent evt)
    {
        // The button only acts for MTModelHeader objects; for any other data object it does
        // nothing.
        if (model.getDataObject() instanceof MTModelHeader)
        {
            // Hands the header to the shell together with the "revisions" key.
            shell.edit((MTModelHeader)model.getDataObject(), "revisions");
        }
    }

    private void setAltIDFieldBorder()
    {
        // Called once from setModel and again on each referenceIDValid change.
        if (this.model.isReferenceIDValid())
        {
            this.alternativeField.setBorder(this.defaultBorder);
        }
        else
        {
            this.alternativeField.setBorder(this.invalidBorder);
        }
    }

    /**
     * All of its checks read the outer model: with no model set, insertions and replacements that
     * carry text are refused, and both conversions give an empty string.
     */
    private class IdFormatter extends JFormattedTextField.AbstractFormatter
    {
        private final int limit;
        private final Supplier<Pattern> pattern;

        private IdFormatter(final int lengthLimit, final Supplier<Pattern> pattern)
        {
            super();
            this.limit = lengthLimit;
            this.pattern = pattern;
        }

        /**
         * Installed through getDocumentFilter, so it sees every insertion and replacement in the
         * field's document.
         */
        private final DocumentFilter idFilter = new DocumentFilter()
            {
                @Override
                public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
                {
                    // Rejects the whole insertion rather than trimming it: with a limit of 20 and
                    // 18 characters present, inserting 3 gives 21 and the field beeps.
                    if (string != null && fb.getDocument().getLength() + string.length() > limit)
                    {
                        Toolkit.getDefaultToolkit().beep();
                        return;
                    }
                    // The inserted piece alone must match the whole pattern, not the resulting
                    // text; a typed character is tested by itself and a paste as one string.
                    if (model != null && pattern.get().matcher(string).matches())
                    {
                        super.insertString(fb, offset, string, attr);
                    }
                    else
                    {
                        Toolkit.getDefaultToolkit().beep();
                    }
                }

                @Override
                public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
                {
                    // Counts the replaced characters as removed: with 20 characters present,
                    // replacing 2 with 3 gives 21, which exceeds a limit of 20.
                    if (text != null && fb.getDocument().getLength() - length + text.length() > limit)
                    {
                        Toolkit.getDefaultToolkit().beep();
                        return;
                    }
                    // A null text skips both checks and goes through as a plain removal of length
                    // characters.
                    if (text != null && (model == null || !pattern.get().matcher(text).matches()))
                    {
                        Toolkit.getDefaultToolkit().beep();
                    }
                    else
                    {
                        super.replace(fb, offset, length, text, attrs);
                    }
                }
            };

        @Override
        public Object stringToValue(final String text) throws ParseException
        {
            // Keeps only the pattern's matches, joined: with a pattern such as [a-z]+, the text
            // "ab-cd" yields "abcd"; with no model the result is empty.
            final StringBuilder result = new StringBuilder();
            if (model != null)
            {
                final Matcher matcher = pattern.get().matcher(text);
                while (matcher.find())
                {
                    result.append(text.substring(matcher.start(), matcher.end()));
                }
            }
            return result.toString();//N.B. do not return null !
        }

        @Override
        protected DocumentFilter getDocumentFilter()
        {
            return this.idFilter;
        }

        @Override
        public String valueToString(final Object value) throws ParseException
        {
            // A null value shows as an empty field; any other value is stripped the same way as in
            // stringToValue, so a value set through the binding with characters the pattern
            // doesn't match is displayed without them.
            final String stringVal = value == null ? "" : value.toString();
            final StringBuilder result = new StringBuilder();
            if (model != null)
            {
                final Matcher matcher = pattern.get().matcher(stringVal);
                while (matcher.find())
                {//remove bad characters (copy and paste...)
                    result.append(stringVal.substring(matcher.start(), matcher.end()));
                }
            }
            return result.toString();//N.B. do not return null !
        }
    }
}
