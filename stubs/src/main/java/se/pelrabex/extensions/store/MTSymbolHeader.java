// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.Map;

import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

public interface MTSymbolHeader extends MTDataObject {

    String getRawTitle();

    SymbolType getType();

    String getTypeID();

    SymbolVariant getVariant();

    Map<MTModelHeader, Boolean> findParticipatesInModels();

    MTCompleteSymbol load();
}
