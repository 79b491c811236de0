// Stand-in for the host program: a user of the in-memory repository (the real host can't be had).
package se.pelrabex.host;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.store.MTUser;

/** A user, equal to any other MemoryUser with the same user ID. */
public class MemoryUser implements MTUser {

    private final String userId;
    private String fullName;
    private String email;
    private boolean enabled = true;
    private boolean admin;
    private final Set<RepositoryPrivilege> privileges = EnumSet.noneOf(RepositoryPrivilege.class);

    public MemoryUser(String userId, String fullName, String email) {
        this.userId = userId;
        this.fullName = fullName;
        this.email = email;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    /** The e-mail address, if any. */
    @Override
    public Optional<String> getGlobalID() {
        return Optional.ofNullable(email);
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public Icon getAvatar24() {
        return new ImageIcon(new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB));
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    /** True when the user holds every given privilege. */
    @Override
    public synchronized boolean hasPrivileges(RepositoryPrivilege... wanted) {
        return privileges.containsAll(Arrays.asList(wanted));
    }

    public synchronized void grant(RepositoryPrivilege... granted) {
        privileges.addAll(Arrays.asList(granted));
    }

    public synchronized void revoke(RepositoryPrivilege... revoked) {
        privileges.removeAll(Arrays.asList(revoked));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MemoryUser && userId.equals(((MemoryUser) o).userId);
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @Override
    public String toString() {
        return fullName;
    }
}
