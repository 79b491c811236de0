// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.Optional;

import javax.swing.Icon;

public interface MTUserHeader {

    enum RepositoryPrivilege {
        MANAGE_WORKFLOW,
        EDIT_APPROVED,
        LOCK_PREFIX
    }

    String getUserId();

    Optional<String> getGlobalID();

    String getFullName();

    Icon getAvatar24();

    boolean isEnabled();

    boolean hasPrivileges(RepositoryPrivilege... privileges);
}
