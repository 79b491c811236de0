// Stand-in for the host program: a language of the in-memory repository (the real host can't be had).
package se.pelrabex.host;

import se.pelrabex.extensions.store.MTLanguage;

public record MemoryLanguage(String uuid, String name, boolean defaultLanguage) implements MTLanguage {

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public boolean isDefaultLanguage() {
        return defaultLanguage;
    }

    @Override
    public String toString() {
        return name;
    }
}
