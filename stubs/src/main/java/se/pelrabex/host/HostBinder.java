// Stand-in for the host program: its binder, showing pages as tabs of the shell frame (the real host can't be had).
package se.pelrabex.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;

/** Pages are kept in opening order; Swing work runs on the event thread. */
public class HostBinder implements Binder {

    private final HostShell shell;
    private final List<Page> pages = new ArrayList<>();

    public HostBinder(HostShell shell) {
        this.shell = shell;
    }

    @Override
    public synchronized List<Page> findAllPages() {
        return new ArrayList<>(pages);
    }

    /** The first open page whose content equals the given one, or null. */
    @Override
    public synchronized Page findPageByContent(Object content) {
        return pages.stream().filter(p -> Objects.equals(p.getContent(), content)).findFirst().orElse(null);
    }

    /**
     * Adds the page as a tab, or selects its tab if it is open already. The tab's title is the
     * component's name, else the content's title or kind.
     */
    @Override
    public void openPage(Page page) {
        boolean isNew;
        synchronized (this) {
            isNew = !pages.contains(page);
            if (isNew) {
                pages.add(page);
            }
        }
        onEventThread(() -> {
            JComponent component = page.getComponent();
            if (isNew) {
                Object content = page.getContent();
                String title = component.getName() != null ? component.getName()
                        : content instanceof MTDataObject d ? d.getTitle() : content.getClass().getSimpleName();
                shell.getPagePane().addTab(title, component);
            }
            shell.getPagePane().setSelectedComponent(component);
        });
    }

    /** Removes the page and its tab; force and reason change nothing here. */
    @Override
    public void closePage(Page page, boolean force, Object reason) {
        boolean removed;
        synchronized (this) {
            removed = pages.remove(page);
        }
        if (removed) {
            onEventThread(() -> shell.getPagePane().remove(page.getComponent()));
        }
    }

    private static void onEventThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
