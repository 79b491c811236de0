// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.ui.editors;

import java.util.concurrent.CompletableFuture;

public interface Editor {

    void startEdit(EditSupport support, int x, int y);

    boolean isEditing();

    boolean stopEdit();

    void cancelEdit();

    void stopAll();

    default CompletableFuture<Void> stopAllDeactivated() {
        stopAll();
        return CompletableFuture.completedFuture(null);
    }

    default void dispose() {
    }
}
