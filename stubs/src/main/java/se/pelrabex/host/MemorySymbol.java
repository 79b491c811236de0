// Stand-in for the host program: a symbol of the in-memory repository (the real host can't be had).
package se.pelrabex.host;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

public class MemorySymbol extends MemoryObject implements MTCompleteSymbol {

    SymbolType type;
    SymbolVariant variant;
    final Map<String, String> properties = new HashMap<>();

    MemorySymbol(MemoryStore store) {
        super(store);
    }

    @Override
    MemoryObject blank() {
        return new MemorySymbol(store);
    }

    @Override
    boolean isSymbol() {
        return true;
    }

    @Override
    void copyFrom(MemoryObject o) {
        super.copyFrom(o);
        MemorySymbol s = (MemorySymbol) o;
        type = s.type;
        variant = s.variant;
        properties.putAll(s.properties);
    }

    @Override
    public SymbolType getType() {
        return type;
    }

    @Override
    public String getTypeID() {
        return type.getID();
    }

    @Override
    public SymbolVariant getVariant() {
        return variant;
    }

    /** The title may hold soft hyphens (U+00AD). */
    @Override
    public void setTitle(String title) {
        setRawTitle(title);
    }

    /** Null when the property is not set. */
    @Override
    public String getProperty(String namespace, String key) {
        return properties.get(namespace + "/" + key);
    }

    @Override
    public void setProperty(String namespace, String key, String value) {
        change(o -> ((MemorySymbol) o).properties.put(namespace + "/" + key, value));
    }

    /** The models the symbol is placed in; true for its home model. */
    @Override
    public Map<MTModelHeader, Boolean> findParticipatesInModels() {
        return store.participatesIn(this);
    }

    /** The models that break this symbol down. */
    @Override
    public Collection<MTModel> findBreakdowns() {
        return store.breakdowns(this);
    }

    /** The IDs of the edges from or to this symbol. */
    @Override
    public List<Long> findEdgeIDs() {
        return store.edgeIDs(this);
    }

    /** A fresh copy of the stored symbol. */
    @Override
    public MemorySymbol load() {
        return store.load(this);
    }

    @Override
    public void save() throws MTRemoteChangeException {
        store.save(this);
    }
}
