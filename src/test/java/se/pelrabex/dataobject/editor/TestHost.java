package se.pelrabex.dataobject.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import se.pelrabex.dataobject.editor.view.PropertiesDialog;

/**
 * The host's part for the tests: the example's seeded repository, the real factory bound to the
 * host stand-in and activated, and waits on the event thread.
 */
final class TestHost implements AutoCloseable {

    final HostExample host = new HostExample();
    final DataObjectEditorFactory factory;

    TestHost() {
        this(host -> { });
    }

    /** setUp changes the seeded host before the factory is activated; the licence ticket is the host's, which refuses. */
    TestHost(Consumer<HostExample> setUp) {
        setUp.accept(host);
        factory = host.bindAll();
        factory.activate(null);
        host.shell.addEditorFactory(factory);
    }

    /** Opens the properties of obj through the shell and waits until the dialog has loaded it. */
    PropertiesDialog openProperties(Object obj, String context) {
        List<Window> before = windows(w -> w instanceof PropertiesDialog);
        host.shell.edit(obj, context);
        AtomicReference<PropertiesDialog> opened = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : windows(x -> x instanceof PropertiesDialog && !before.contains(x))) {
                PropertiesDialog d = (PropertiesDialog) w;
                if (onEdt(() -> d.getModel().isLoaded())) {
                    opened.set(d);
                    return true;
                }
            }
            return false;
        }, "properties dialog loaded");
        return opened.get();
    }

    static List<Window> windows(Predicate<Window> filter) {
        return onEdt(() -> {
            List<Window> result = new ArrayList<>();
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && filter.test(w)) {
                    result.add(w);
                }
            }
            return result;
        });
    }

    /** All components of the given class below root, in tree order. */
    static <T extends Component> List<T> find(Container root, Class<T> type) {
        return onEdt(() -> {
            List<T> result = new ArrayList<>();
            collect(root, type, result);
            return result;
        });
    }

    private static <T extends Component> void collect(Container c, Class<T> type, List<T> result) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                result.add(type.cast(child));
            }
            if (child instanceof Container container) {
                collect(container, type, result);
            }
        }
    }

    static <T> T onEdt(Callable<T> call) {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return call.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(call.call());
                } catch (Exception e) {
                    error.set(e);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (error.get() != null) {
            throw new IllegalStateException(error.get());
        }
        return result.get();
    }

    static void edt(Runnable run) {
        onEdt(() -> {
            run.run();
            return null;
        });
    }

    /** Waits up to ten seconds for the condition, checked on the event thread. */
    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10_000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                assertTrue(false, "timed out waiting for: " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Closes every window without saving and deactivates the plug-in. */
    @Override
    public void close() {
        edt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        factory.deactivate(null, Map.of());
    }
}
