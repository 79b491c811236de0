// Stand-in for the host program: a swimlane model of the in-memory repository (the real host can't be had).
package se.pelrabex.host;

import java.util.LinkedHashMap;
import java.util.Map;

import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.MTSwimlaneModel;
import se.pelrabex.extensions.type.SymbolType;

/** A model of type SWIMLANE_MODEL: swimlane types mapped to the related types and their edges. */
public class MemorySwimlaneModel extends MemoryModel implements MTSwimlaneModel {

    final Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> swimlanes = new LinkedHashMap<>();

    MemorySwimlaneModel(MemoryStore store) {
        super(store);
    }

    @Override
    MemoryObject blank() {
        return new MemorySwimlaneModel(store);
    }

    @Override
    void copyFrom(MemoryObject o) {
        super.copyFrom(o);
        ((MemorySwimlaneModel) o).swimlanes.forEach((k, v) -> swimlanes.put(k, new LinkedHashMap<>(v)));
    }

    /** A copy; changing it changes nothing stored. */
    @Override
    public Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> getSwimlaneSettings() {
        Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> result = new LinkedHashMap<>();
        swimlanes.forEach((k, v) -> result.put(k, new LinkedHashMap<>(v)));
        return result;
    }

    @Override
    public void setSwimlaneSettings(Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> settings) {
        Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> copy = new LinkedHashMap<>();
        settings.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        change(o -> {
            Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> target = ((MemorySwimlaneModel) o).swimlanes;
            target.clear();
            copy.forEach((k, v) -> target.put(k, new LinkedHashMap<>(v)));
        });
    }
}
