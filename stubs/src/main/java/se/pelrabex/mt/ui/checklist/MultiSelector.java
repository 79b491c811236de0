// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.checklist;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

/**
 * A compact chooser: a button showing the label and how many items are selected (the titles as
 * tooltip) that opens and closes the list of all items beneath it. Given to a {@link UIChecklist},
 * it shows that checklist's selection and its item list.
 */
public class MultiSelector<K, V> extends JPanel {

    private final UIChecklistDataSource<K, V> dataSource;
    private final UIChecklistItemViewer<V> viewer;
    private final String label;
    private final JButton button;
    private UIChecklist<K, V> checklist;
    private JComponent chooser;

    public MultiSelector(UIChecklistDataSource<K, V> dataSource, UIChecklistItemViewer<V> viewer,
            String label, Icon icon) {
        super(new BorderLayout(0, 4));
        this.dataSource = dataSource;
        this.viewer = viewer;
        this.label = label;
        button = new JButton(label, icon);
        button.setHorizontalAlignment(SwingConstants.LEADING);
        button.addActionListener(e -> {
            if (chooser != null) {
                chooser.setVisible(!chooser.isVisible());
                revalidate();
                repaint();
            }
        });
        add(button, BorderLayout.NORTH);
    }

    void attach(UIChecklist<K, V> owner, JComponent itemList) {
        checklist = owner;
        chooser = itemList;
        chooser.setVisible(false);
        add(chooser, BorderLayout.CENTER);
    }

    /** Refreshes the shown selection: the checklist's, or the data source's when there is none. */
    public void load() {
        if (checklist != null) {
            show(checklist.currentSelection());
            return;
        }
        new SwingWorker<List<V>, Void>() {
            @Override
            protected List<V> doInBackground() throws Exception {
                return dataSource.loadItemsFromIDs(new ArrayList<>(dataSource.loadSelectedIDs()));
            }

            @Override
            protected void done() {
                try {
                    show(get());
                } catch (Exception ex) {
                    Logger.getLogger(MultiSelector.class.getName()).log(Level.WARNING, "Loading the selection failed", ex);
                }
            }
        }.execute();
    }

    private void show(List<V> selection) {
        button.setText(selection.isEmpty() ? label : label + " (" + selection.size() + ")");
        button.setToolTipText(selection.isEmpty() ? null
                : selection.stream().map(viewer::getTitle).collect(Collectors.joining(", ")));
    }
}
