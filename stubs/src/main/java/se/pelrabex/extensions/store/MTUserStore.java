// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.List;

/** The user directory, as returned by {@link MTStore#getUserStore()}. */
public interface MTUserStore {

    List<MTUserHeader> findUserHeaders(List<String> userIds);
}
