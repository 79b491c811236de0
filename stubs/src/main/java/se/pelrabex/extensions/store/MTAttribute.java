// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

public interface MTAttribute {

    String getUUID();

    MTAttributeType getType();

    String getData();

    void setData(String data);

    boolean isEmpty();

    boolean isTranslated(MTLanguage language);

    void setTranslated(MTLanguage language, boolean translated);
}
