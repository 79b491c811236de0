// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.ui.widgets;

import javax.swing.ListCellRenderer;

public interface WidgetFactory {

    ListCellRenderer<Object> createListRendererWidget();
}
