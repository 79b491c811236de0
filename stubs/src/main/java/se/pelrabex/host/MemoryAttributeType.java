// Stand-in for the host program: an attribute type of the in-memory repository (the real host can't be had).
package se.pelrabex.host;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.tools.URLS;

/**
 * An attribute type, connected to symbol types (each with its own position) and to model types (all
 * at one position). Equal to another type with the same UUID.
 */
public class MemoryAttributeType implements MTAttributeType {

    private final long id;
    private final String uuid;
    private final String title;
    private final String dataType;
    private final String inputType;
    private URL iconURL;
    private final Map<String, String> refinements = new HashMap<>();
    private final Map<SymbolType, Integer> symbolTypes = new LinkedHashMap<>();
    private final Set<ModelType> modelTypes = new LinkedHashSet<>();
    private int modelPosition;

    MemoryAttributeType(long id, String uuid, String title, String dataType, String inputType) {
        this.id = id;
        this.uuid = uuid;
        this.title = title;
        this.dataType = dataType;
        this.inputType = inputType;
        this.iconURL = URLS.createURL("icon:t16/document_text.png");
    }

    /** Connects this type to symbols of the given type, shown at the given position. */
    public synchronized MemoryAttributeType connectTo(SymbolType type, int position) {
        symbolTypes.put(type, position);
        return this;
    }

    /** Connects this type to models of the given types, shown at the given position. */
    public synchronized MemoryAttributeType connectToModels(int position, ModelType... types) {
        modelTypes.addAll(Set.of(types));
        modelPosition = position;
        return this;
    }

    synchronized boolean isConnectedTo(Type type) {
        return symbolTypes.containsKey(type) || modelTypes.contains(type);
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDataType() {
        return dataType;
    }

    @Override
    public String getInputType() {
        return inputType;
    }

    /** The toolkit's icon for text attributes unless another is set. */
    @Override
    public URL getIconURL() {
        return iconURL;
    }

    /** Empty when no refinement is set for the language. */
    @Override
    public synchronized String getRefinement(MTLanguage language) {
        return language == null ? "" : refinements.getOrDefault(language.getUUID(), "");
    }

    @Override
    public synchronized Map<SymbolType, Integer> getConnectedSymbolTypes() {
        return new LinkedHashMap<>(symbolTypes);
    }

    @Override
    public synchronized int getConnectedToModelPosition() {
        return modelPosition;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MemoryAttributeType && uuid.equals(((MemoryAttributeType) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}
