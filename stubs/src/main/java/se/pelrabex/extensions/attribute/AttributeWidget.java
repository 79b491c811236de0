// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.attribute;

public final class AttributeWidget {

    public enum WidgetType {
        INLINE, CANVAS
    }

    private AttributeWidget() {
    }
}
