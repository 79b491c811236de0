// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.Map;

import se.pelrabex.extensions.type.SymbolType;

public interface MTSwimlaneModel extends MTCompleteModel {

    Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> getSwimlaneSettings();

    void setSwimlaneSettings(Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> settings);
}
