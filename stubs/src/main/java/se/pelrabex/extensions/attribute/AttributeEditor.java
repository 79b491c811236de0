// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.attribute;

import java.util.Collection;
import javax.swing.JComponent;

public interface AttributeEditor {

    String getID();

    Collection<AttributeWidget.WidgetType> getSupportedWidgetTypes();

    PreparedAttribute prepare(String text, String refinement, AttributeDataType dataType, String objectUUID);

    JComponent createSwingEditor(Edit edit, EditCallback callback, AttributeWidget.WidgetType widgetType);

    boolean isFullWidth(PreparedAttribute prepared);

    boolean setMainColumnWidth(int width, JComponent editor);
}
