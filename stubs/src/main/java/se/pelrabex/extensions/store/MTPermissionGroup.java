// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.Objects;

/** A permission group, known by its UUID. */
public class MTPermissionGroup implements MTGroupHeader {

    private static final MTPermissionGroup DEFAULT = new MTPermissionGroup("default", "Default");

    private final String uuid;
    private final String title;

    public MTPermissionGroup(String uuid, String title) {
        this.uuid = Objects.requireNonNull(uuid);
        this.title = title;
    }

    /** The group that applies when none is set. */
    public static MTPermissionGroup getDefault() {
        return DEFAULT;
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
    public boolean equals(Object o) {
        return o instanceof MTPermissionGroup && uuid.equals(((MTPermissionGroup) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
