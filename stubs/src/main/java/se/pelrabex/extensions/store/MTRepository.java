// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.Date;
import java.util.List;

import se.pelrabex.extensions.type.Type;

public interface MTRepository {

    boolean isEnablePermissions();

    MTAttributeType findAttributeType(String uuid);

    List<MTAttributeType> findAttributeTypes(Type type);

    List<MTUserHeader> findAllUsersWithAccess();

    List<MTPermissionGroup> findPermissionGroups();

    MTVariableSubstitution createVariableSubstitution();

    MTExtensionDocument createExtensionDocument(String uuid, String href, String name, String provider,
            Date created, boolean isLeaf, byte[] icon);
}
