// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.ui.selectors;

import java.util.Collection;
import java.util.function.Consumer;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

public interface SingleSelector<T> {

    enum LoadState {
        LOADING, LOADED
    }

    JComponent getSelectorUI();

    Collection<T> getSelectedContent();

    boolean isContentChosen();

    void clearSelection();

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    void addLoadListener(Consumer<LoadState> listener);

    void removeLoadListener(Consumer<LoadState> listener);
}
