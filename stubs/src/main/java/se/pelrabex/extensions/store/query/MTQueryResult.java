// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store.query;

import java.util.List;

/** The items an {@link MTQuery} found, in the order the query asked for. */
public interface MTQueryResult {

    /** The IDs of the found items of the given type (user IDs are Strings, subscriber IDs Longs). */
    <K> List<K> getIDs(Class<?> type);

    <T> Iterable<T> getIterator(Class<T> type);
}
