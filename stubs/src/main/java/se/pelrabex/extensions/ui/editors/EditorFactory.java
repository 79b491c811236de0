// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.ui.editors;

import java.util.UUID;

public interface EditorFactory {

    String getName();

    UUID getUUID();

    EditSupport getSupport(Object toEdit, String requestedContext);

    Editor getEditor(EditSupport support);
}
