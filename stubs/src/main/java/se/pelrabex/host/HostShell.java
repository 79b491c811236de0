// Stand-in for the host program: its shell, a frame listing the in-memory repository's objects (the real host can't be had).
package se.pelrabex.host;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import se.pelrabex.dataobject.editor.revisions.notifications.SubscribersSupport;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.EditorFactory;

/**
 * A frame with the repository's symbols and models on the left and the binder's pages on the right.
 * Edit requests go to the registered editor factories, on the event thread. The frame is built on
 * first use.
 */
public class HostShell implements Shell {

    private final MemoryStore store;
    private final List<EditorFactory> factories = new CopyOnWriteArrayList<>();
    private JFrame frame;
    private JList<MemoryObject> list;
    private final DefaultListModel<MemoryObject> listModel = new DefaultListModel<>();
    private JTabbedPane pages;
    private volatile boolean busy;

    public HostShell(MemoryStore store) {
        this.store = store;
        store.onChange(() -> SwingUtilities.invokeLater(this::refresh));
    }

    public void addEditorFactory(EditorFactory factory) {
        factories.add(factory);
    }

    public void removeEditorFactory(EditorFactory factory) {
        factories.remove(factory);
    }

    @Override
    public synchronized JFrame getShellFrame() {
        if (frame == null) {
            frame = new JFrame("Repository");
            list = new JList<>(listModel);
            list.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                    MemoryObject o = (MemoryObject) value;
                    String kind = o instanceof MemorySymbol s ? s.getType().getName() : ((MemoryModel) o).getType().getName();
                    return super.getListCellRendererComponent(l, o.getTitle() + "  (" + kind + ")", index, selected, focus);
                }
            });
            JButton properties = new JButton("Properties");
            properties.addActionListener(e -> selected().ifPresent(o -> edit(o, "")));
            JButton revisions = new JButton("Revisions");
            revisions.addActionListener(e -> selected().filter(o -> o instanceof MemoryModel).ifPresent(o -> edit(o, "revisions")));
            JButton subscribers = new JButton("Subscribers");
            subscribers.addActionListener(e -> selected().filter(o -> o instanceof MemoryModel).ifPresent(o -> {
                Point p = subscribers.getLocationOnScreen();
                edit(o, p.x, p.y + subscribers.getHeight(), "subscribers");
            }));
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            buttons.add(properties);
            buttons.add(revisions);
            buttons.add(subscribers);
            JPanel left = new JPanel(new BorderLayout());
            left.add(new JScrollPane(list), BorderLayout.CENTER);
            left.add(buttons, BorderLayout.SOUTH);
            pages = new JTabbedPane();
            frame.getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, pages), BorderLayout.CENTER);
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.setSize(900, 600);
            refresh();
        }
        return frame;
    }

    /** The tabbed pane the binder shows its pages in. */
    JTabbedPane getPagePane() {
        getShellFrame();
        return pages;
    }

    public JList<MemoryObject> getObjectList() {
        getShellFrame();
        return list;
    }

    private Optional<MemoryObject> selected() {
        return Optional.ofNullable(list.getSelectedValue());
    }

    private void refresh() {
        if (list == null) {
            return;
        }
        MemoryObject chosen = list.getSelectedValue();
        listModel.clear();
        store.getObjects().forEach(listModel::addElement);
        if (chosen != null) {
            select(chosen.getUUID());
        }
    }

    private void select(String uuid) {
        for (int i = 0; i < listModel.size(); i++) {
            if (listModel.get(i).getUUID().equals(uuid)) {
                list.setSelectedIndex(i);
                list.ensureIndexIsVisible(i);
            }
        }
    }

    @Override
    public void setBusy(boolean busy) {
        this.busy = busy;
        if (frame != null) {
            frame.setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
        }
    }

    public boolean isBusy() {
        return busy;
    }

    /** Selects the object (by UUID, any revision) in the list and brings the frame forward. */
    @Override
    public void open(Object content) {
        onEventThread(() -> {
            getShellFrame();
            refresh();
            if (content instanceof MTDataObject target) {
                select(target.getUUID());
            }
            frame.toFront();
        });
    }

    /** Edits at the centre of the shell frame. */
    @Override
    public void edit(Object content, String context) {
        onEventThread(() -> {
            JFrame f = getShellFrame();
            Point p = f.isShowing() ? f.getLocationOnScreen() : new Point(f.getX(), f.getY());
            request(content, p.x + f.getWidth() / 2, p.y + f.getHeight() / 2, context, null);
        });
    }

    @Override
    public void edit(Object content, int x, int y, String context) {
        onEventThread(() -> request(content, x, y, context, null));
    }

    /** As edit(content, x, y, context); a subscribers editor calls whenDone after saving. */
    @Override
    public void edit(Object content, int x, int y, String context, Consumer<Object> whenDone) {
        onEventThread(() -> request(content, x, y, context, whenDone));
    }

    /**
     * The first factory whose support is supporting gets the request; the others are not asked.
     * A document that no factory takes is opened by the shell itself.
     */
    private void request(Object content, int x, int y, String context, Consumer<Object> whenDone) {
        for (EditorFactory factory : factories) {
            EditSupport support = factory.getSupport(content, context);
            if (support != null && support.isSupporting()) {
                if (support instanceof SubscribersSupport subscribersSupport) {
                    subscribersSupport.setOnSave(whenDone);
                }
                factory.getEditor(support).startEdit(support, x, y);
                return;
            }
        }
        if (content instanceof Document document) {
            openDocument(document);
        }
    }

    /** Opens the document's address in the system browser where it can, else names both in a message. */
    private void openDocument(Document document) {
        Optional<URI> address = document.getMetaData(MetaDataType.ColumnType.LINK).flatMap(value -> ((MetaData.UrlValue) value).getURI());
        if (address.isPresent() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(address.get());
                return;
            } catch (IOException e) {
                // The message below names the address instead.
            }
        }
        JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                document.getTitle() + "\n" + address.map(URI::toString).orElse("(no address)"), "Document", JOptionPane.INFORMATION_MESSAGE);
    }

    private static void onEventThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
