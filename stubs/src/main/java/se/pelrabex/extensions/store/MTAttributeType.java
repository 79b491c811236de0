// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.net.URL;
import java.util.Map;

import se.pelrabex.extensions.type.SymbolType;

public interface MTAttributeType {

    long getID();

    String getUUID();

    String getTitle();

    String getDataType();

    String getInputType();

    URL getIconURL();

    String getRefinement(MTLanguage language);

    Map<SymbolType, Integer> getConnectedSymbolTypes();

    int getConnectedToModelPosition();
}
