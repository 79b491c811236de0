// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.checklist;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A list of checkable items in two parts: the selected items (filtered locally with the data
 * source's filter) and the checklist of all items (filtered by the data source's search). Items are
 * loaded through the data source off the event thread when the component is first shown (or the
 * selection is first asked for), drawn with the viewer, and created/edited with the editor (if
 * any). Taking an item out of the selection needs viewer.isRemovable and the remover's consent.
 * Every change of the selection is reported to the item listeners (SELECTED / DESELECTED).
 * With a {@link MultiSelector} the checklist of all items opens from it, beneath the selection.
 */
public class UIChecklist<K, V> extends JPanel implements ItemSelectable {

    private static final Logger LOG = Logger.getLogger(UIChecklist.class.getName());

    private final UIChecklistDataSource<K, V> dataSource;
    private final UIChecklistItemViewer<V> viewer;
    private final UIChecklistEditor<V> editor;
    private final MultiSelector<K, V> multiSelector;
    private final Predicate<V> remover;

    private final List<V> items = new ArrayList<>();
    private final Set<K> selectedIds = new LinkedHashSet<>();
    private Set<K> checklistMatches;
    private final CompletableFuture<Void> loaded = new CompletableFuture<>();
    private boolean loadStarted;
    private boolean disposed;
    private boolean disposeOnRemove = true;
    private int filterRun;

    private final DefaultListModel<V> selectedModel = new DefaultListModel<>();
    private final DefaultListModel<V> checklistModel = new DefaultListModel<>();
    private final JList<V> selectedList = new JList<>(selectedModel);
    private final JList<V> checklistList = new JList<>(checklistModel);
    private final JLabel selectedTitle = new JLabel();
    private final JLabel checklistTitle = new JLabel();
    private final HintField selectedFilter = new HintField();
    private final HintField checklistFilter = new HintField();
    private final JLabel noSelection = new JLabel("", SwingConstants.CENTER);
    private final CardLayout selectedCards = new CardLayout();
    private final JPanel selectedView = new JPanel(selectedCards);
    private final JButton createButton = new JButton();
    private final JButton editButton = new JButton("Edit...");
    private final Timer filterTimer = new Timer(300, e -> runChecklistFilter());

    public UIChecklist(UIChecklistDataSource<K, V> dataSource, UIChecklistItemViewer<V> viewer,
            UIChecklistEditor<V> editor, Predicate<V> remover) {
        this(dataSource, viewer, editor, null, remover);
    }

    public UIChecklist(UIChecklistDataSource<K, V> dataSource, UIChecklistItemViewer<V> viewer,
            UIChecklistEditor<V> editor, MultiSelector<K, V> multiSelector, Predicate<V> remover) {
        this.dataSource = dataSource;
        this.viewer = viewer;
        this.editor = editor;
        this.multiSelector = multiSelector;
        this.remover = remover;
        filterTimer.setRepeats(false);

        selectedView.add(new JScrollPane(selectedList), "list");
        selectedView.add(noSelection, "empty");
        JPanel selectedPart = section(selectedTitle, selectedFilter, selectedView);
        JPanel checklistPart = section(checklistTitle, checklistFilter, new JScrollPane(checklistList));
        if (editor != null) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
            if (editor.isCreatable()) {
                createButton.setText(editor.getCreateText());
                createButton.addActionListener(e -> openEditor(null));
                buttons.add(createButton);
            }
            editButton.addActionListener(e -> openEditor(checklistList.getSelectedValue()));
            buttons.add(editButton);
            checklistPart.add(buttons, BorderLayout.SOUTH);
        }

        setupList(selectedList);
        setupList(checklistList);
        checklistList.addListSelectionListener(e -> updateEditButton());
        selectedFilter.getDocument().addDocumentListener(onChange(this::refresh));
        checklistFilter.getDocument().addDocumentListener(onChange(filterTimer::restart));

        if (multiSelector == null) {
            setLayout(new GridLayout(1, 2, 8, 0));
            add(selectedPart);
            add(checklistPart);
        } else {
            setLayout(new BorderLayout(0, 4));
            add(selectedPart, BorderLayout.CENTER);
            add(multiSelector, BorderLayout.SOUTH);
            multiSelector.attach(this, checklistPart);
        }
        refresh();
    }

    public void setSelectedTitle(String title) {
        selectedTitle.setText(title);
        selectedTitle.setVisible(title != null && !title.isEmpty());
    }

    public void setChecklistTitle(String title) {
        checklistTitle.setText(title);
        checklistTitle.setVisible(title != null && !title.isEmpty());
    }

    public void setSelectedFilterHint(String hint) {
        selectedFilter.setHint(hint);
    }

    public void setChecklistFilterHint(String hint) {
        checklistFilter.setHint(hint);
    }

    public void setSelectedFilterVisible(boolean visible) {
        selectedFilter.setVisible(visible);
        if (!visible) {
            selectedFilter.setText("");
        }
    }

    public void setChecklistFilterVisible(boolean visible) {
        checklistFilter.setVisible(visible);
        if (!visible) {
            checklistFilter.setText("");
        }
    }

    /** The text shown instead of the selected items when none is selected. */
    public void setNoSelectionText(String text) {
        noSelection.setText(text);
    }

    /** Whether taking the checklist out of its parent disposes it (the default). */
    public void setDisposeOnRemove(boolean disposeOnRemove) {
        this.disposeOnRemove = disposeOnRemove;
    }

    /**
     * The selected items, once the items are loaded. May be called from any thread; the
     * selection is read on the event thread.
     */
    public Future<List<V>> getSelectedItems() {
        if (SwingUtilities.isEventDispatchThread()) {
            startLoading();
        } else {
            SwingUtilities.invokeLater(this::startLoading);
        }
        return loaded.thenCompose(nil -> onEventThread(this::currentSelection));
    }

    @Override
    public Object[] getSelectedObjects() {
        return currentSelection().toArray();
    }

    @Override
    public void addItemListener(ItemListener listener) {
        listenerList.add(ItemListener.class, listener);
    }

    @Override
    public void removeItemListener(ItemListener listener) {
        listenerList.remove(ItemListener.class, listener);
    }

    /** Stops filtering and notifying; a load in progress still completes the selection. */
    public void dispose() {
        disposed = true;
        filterTimer.stop();
        filterRun++;
        for (ItemListener l : listenerList.getListeners(ItemListener.class)) {
            listenerList.remove(ItemListener.class, l);
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        startLoading();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        if (disposeOnRemove) {
            dispose();
        }
    }

    List<V> currentSelection() {
        Map<K, V> byId = new HashMap<>();
        items.forEach(v -> byId.put(dataSource.getIDFromItem(v), v));
        List<V> result = new ArrayList<>();
        for (K id : selectedIds) {
            V item = byId.get(id);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    private boolean isItemSelected(V item) {
        return selectedIds.contains(dataSource.getIDFromItem(item));
    }

    private void setItemSelected(V item, boolean selected) {
        if (disposed || selected == isItemSelected(item)) {
            return;
        }
        if (!selected && !(viewer.isRemovable(item) && remover.test(item))) {
            return;
        }
        K id = dataSource.getIDFromItem(item);
        if (selected) {
            selectedIds.add(id);
        } else {
            selectedIds.remove(id);
        }
        refresh();
        fireItemStateChanged(item, selected);
    }

    private void fireItemStateChanged(V item, boolean selected) {
        ItemEvent event = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, item,
                selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
        for (ItemListener l : listenerList.getListeners(ItemListener.class)) {
            l.itemStateChanged(event);
        }
    }

    private void startLoading() {
        if (loadStarted) {
            return;
        }
        loadStarted = true;
        new SwingWorker<Loaded<K, V>, Void>() {
            @Override
            protected Loaded<K, V> doInBackground() throws Exception {
                List<K> all = dataSource.loadAllIDs();
                Set<K> selection = dataSource.loadSelectedIDs();
                List<V> loadedItems = new ArrayList<>();
                if (!all.isEmpty()) {
                    loadedItems.addAll(dataSource.loadItemsFromIDs(all));
                }
                Map<K, Integer> order = new HashMap<>();
                for (int i = 0; i < all.size(); i++) {
                    order.putIfAbsent(all.get(i), i);
                }
                loadedItems.sort(Comparator.comparingInt(v -> order.getOrDefault(dataSource.getIDFromItem(v), Integer.MAX_VALUE)));
                List<K> missing = new ArrayList<>(selection);
                missing.removeAll(order.keySet());
                if (!missing.isEmpty()) {
                    loadedItems.addAll(dataSource.loadItemsFromIDs(missing));
                }
                return new Loaded<>(loadedItems, selection);
            }

            @Override
            protected void done() {
                try {
                    Loaded<K, V> result = get();
                    items.addAll(result.items());
                    selectedIds.addAll(result.selected());
                    refresh();
                    if (multiSelector != null) {
                        multiSelector.load();
                    }
                    loaded.complete(null);
                } catch (ExecutionException ex) {
                    LOG.log(Level.WARNING, "Loading the checklist failed", ex.getCause());
                    loaded.completeExceptionally(ex.getCause());
                } catch (Exception ex) {
                    loaded.completeExceptionally(ex);
                }
            }
        }.execute();
    }

    private void runChecklistFilter() {
        String pattern = checklistFilter.getText().trim();
        int run = ++filterRun;
        if (pattern.isEmpty()) {
            checklistMatches = null;
            refresh();
            return;
        }
        new SwingWorker<Set<K>, Void>() {
            @Override
            protected Set<K> doInBackground() throws Exception {
                return dataSource.loadFilteredIDs(pattern);
            }

            @Override
            protected void done() {
                if (run != filterRun) {
                    return;
                }
                try {
                    checklistMatches = get();
                    refresh();
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Filtering the checklist failed", ex);
                }
            }
        }.execute();
    }

    private void refresh() {
        V focusedItem = checklistList.getSelectedValue();
        String pattern = selectedFilter.getText().trim();
        selectedModel.clear();
        for (V item : currentSelection()) {
            if (pattern.isEmpty() || dataSource.filter(item, pattern)) {
                selectedModel.addElement(item);
            }
        }
        checklistModel.clear();
        for (V item : items) {
            if (checklistMatches == null || checklistMatches.contains(dataSource.getIDFromItem(item))) {
                checklistModel.addElement(item);
            }
        }
        if (focusedItem != null) {
            checklistList.setSelectedValue(focusedItem, false);
        }
        selectedCards.show(selectedView, selectedIds.isEmpty() && loaded.isDone() ? "empty" : "list");
        updateEditButton();
    }

    private void updateEditButton() {
        V item = checklistList.getSelectedValue();
        editButton.setEnabled(!disposed && item != null && viewer.isEditable(item));
    }

    /** Edits the item (or creates one when it is null) in a modal dialog holding the editor's form. */
    private void openEditor(V item) {
        if (editor == null || disposed || (item != null && !viewer.isEditable(item))) {
            return;
        }
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this),
                item == null ? createButton.getText() : viewer.getTitle(item),
                Dialog.ModalityType.APPLICATION_MODAL);
        JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
        JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        ok.addActionListener(e -> editor.onOk().ifPresent(saving -> {
            dialog.dispose();
            whenSaved(saving, item);
        }));
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().add(editor.getEditorComponent(Optional.ofNullable(item)), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /** Puts the saved item in the list; a created item is also selected. */
    private void whenSaved(Future<V> saving, V edited) {
        new SwingWorker<V, Void>() {
            @Override
            protected V doInBackground() throws Exception {
                return saving.get();
            }

            @Override
            protected void done() {
                V saved;
                try {
                    saved = get();
                } catch (InterruptedException | ExecutionException ex) {
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    LOG.log(Level.WARNING, "Saving the item failed", cause);
                    JOptionPane.showMessageDialog(UIChecklist.this, String.valueOf(cause.getMessage()),
                            UIManager.getString("OptionPane.messageDialogTitle"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (saved == null || disposed) {
                    return;
                }
                K id = dataSource.getIDFromItem(saved);
                int index = -1;
                for (int i = 0; i < items.size(); i++) {
                    if (id.equals(dataSource.getIDFromItem(items.get(i)))) {
                        index = i;
                    }
                }
                if (index >= 0) {
                    items.set(index, saved);
                } else {
                    items.add(saved);
                }
                boolean newlySelected = edited == null && selectedIds.add(id);
                refresh();
                if (newlySelected) {
                    fireItemStateChanged(saved, true);
                }
            }
        }.execute();
    }

    private void setupList(JList<V> list) {
        ItemRenderer renderer = new ItemRenderer();
        list.setCellRenderer(renderer);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = list.locationToIndex(e.getPoint());
                Rectangle cell = index < 0 ? null : list.getCellBounds(index, index);
                if (cell == null || !cell.contains(e.getPoint()) || !SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                V item = list.getModel().getElementAt(index);
                boolean onCheckBox = e.getX() - cell.x < renderer.checkBoxWidth();
                if (onCheckBox && e.getClickCount() == 1) {
                    setItemSelected(item, !isItemSelected(item));
                } else if (!onCheckBox && e.getClickCount() == 2) {
                    if (editor != null && viewer.isEditable(item)) {
                        openEditor(item);
                    } else {
                        setItemSelected(item, !isItemSelected(item));
                    }
                }
            }
        });
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggleItem");
        list.getActionMap().put("toggleItem", new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                for (V item : list.getSelectedValuesList()) {
                    setItemSelected(item, !isItemSelected(item));
                }
            }
        });
    }

    private static JPanel section(JLabel title, JTextField filter, JComponent body) {
        JPanel top = new JPanel(new BorderLayout(0, 2));
        top.add(title, BorderLayout.NORTH);
        top.add(filter, BorderLayout.SOUTH);
        JPanel section = new JPanel(new BorderLayout(0, 4));
        section.add(top, BorderLayout.NORTH);
        section.add(body, BorderLayout.CENTER);
        return section;
    }

    private static DocumentListener onChange(Runnable action) {
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                action.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                action.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                action.run();
            }
        };
    }

    private static <R> CompletableFuture<R> onEventThread(Supplier<R> supplier) {
        if (SwingUtilities.isEventDispatchThread()) {
            return CompletableFuture.completedFuture(supplier.get());
        }
        CompletableFuture<R> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                result.complete(supplier.get());
            } catch (RuntimeException ex) {
                result.completeExceptionally(ex);
            }
        });
        return result;
    }

    private record Loaded<K, V>(List<V> items, Set<K> selected) {
    }

    /** Draws an item as check box, icon, title and (greyed) description, with its tooltip. */
    private class ItemRenderer extends JPanel implements ListCellRenderer<V> {

        private final JCheckBox check = new JCheckBox();
        private final JLabel title = new JLabel();
        private final JLabel description = new JLabel();

        ItemRenderer() {
            super(new BorderLayout(4, 0));
            setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            check.setOpaque(false);
            JPanel text = new JPanel(new GridLayout(0, 1));
            text.setOpaque(false);
            text.add(title);
            text.add(description);
            description.setFont(description.getFont().deriveFont(description.getFont().getSize2D() - 1f));
            add(check, BorderLayout.WEST);
            add(text, BorderLayout.CENTER);
        }

        int checkBoxWidth() {
            return getInsets().left + check.getPreferredSize().width;
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends V> list, V value, int index,
                boolean isSelected, boolean cellHasFocus) {
            check.setSelected(isItemSelected(value));
            title.setIcon(viewer.getIcon(value));
            title.setText(viewer.getTitle(value));
            String text = viewer.getDescription(value);
            description.setText(text);
            description.setVisible(text != null && !text.isEmpty());
            setToolTipText(viewer.getTooltip(value));
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            title.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            description.setForeground(isSelected ? list.getSelectionForeground() : Color.GRAY);
            return this;
        }
    }

    /** A text field that shows a greyed hint while it is empty. */
    private static class HintField extends JTextField {

        private String hint = "";

        void setHint(String hint) {
            this.hint = hint == null ? "" : hint;
            setToolTipText(hint);
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (getText().isEmpty() && !hint.isEmpty()) {
                Insets insets = getInsets();
                FontMetrics fm = g.getFontMetrics(getFont());
                g.setColor(Color.GRAY);
                g.setFont(getFont());
                g.drawString(hint, insets.left + 2, insets.top + fm.getAscent());
            }
        }
    }
}
