// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.ui.editors;

public interface EditSupport {

    enum SupportReason {
        Class
    }

    boolean isSupporting();

    SupportReason getReason();
}
