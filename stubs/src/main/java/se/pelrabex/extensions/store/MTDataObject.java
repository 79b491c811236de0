// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

public interface MTDataObject {

    String getUUID();

    String getTitle();

    String getPrefix();

    boolean isPrefixLocked();

    String getReferenceID();

    boolean isTranslated();
}
