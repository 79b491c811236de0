// Stand-in for the host program: a revision of an in-memory symbol or model (the real host can't be had).
package se.pelrabex.host;

import java.util.Date;

import se.pelrabex.extensions.store.MTRevisionInfo;

/** The ID is that of the revision's stored object. */
public record MemoryRevisionInfo(long id, int revision, boolean first, Date created, String createdBy) implements MTRevisionInfo {

    @Override
    public long getID() {
        return id;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public boolean isFirst() {
        return first;
    }
}
