// Stand-in for the host program: the in-memory repository's users, groups, attribute types and documents (the real host can't be had).
package se.pelrabex.host;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariableSubstitution;
import se.pelrabex.extensions.type.Type;

public class MemoryRepository implements MTRepository {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    private final MemoryStore store;
    private final Set<MemoryUser> usersWithAccess = new LinkedHashSet<>();
    private final Map<MTPermissionGroup, Set<String>> groups = new LinkedHashMap<>();
    private final List<MemoryAttributeType> attributeTypes = new ArrayList<>();
    private final List<MemoryDocument> documents = new ArrayList<>();
    private final Map<String, String> variables = new HashMap<>();
    private boolean permissionsEnabled;

    MemoryRepository(MemoryStore store) {
        this.store = store;
    }

    /** False unless set: without permissions every user may read and write every object. */
    @Override
    public synchronized boolean isEnablePermissions() {
        return permissionsEnabled;
    }

    public synchronized void setEnablePermissions(boolean enabled) {
        permissionsEnabled = enabled;
    }

    public synchronized void grantAccess(MemoryUser user) {
        usersWithAccess.add(user);
    }

    /** Enabled and disabled users alike. */
    @Override
    public synchronized List<MTUserHeader> findAllUsersWithAccess() {
        return new ArrayList<>(usersWithAccess);
    }

    public synchronized MTPermissionGroup addPermissionGroup(String title, MemoryUser... members) {
        MTPermissionGroup group = new MTPermissionGroup(UUID.randomUUID().toString(), title);
        groups.put(group, new LinkedHashSet<>());
        for (MemoryUser member : members) {
            groups.get(group).add(member.getUserId());
        }
        return group;
    }

    /** The repository's own groups; the default group is not among them. */
    @Override
    public synchronized List<MTPermissionGroup> findPermissionGroups() {
        return new ArrayList<>(groups.keySet());
    }

    synchronized boolean isMember(MTPermissionGroup group, String userId) {
        return groups.getOrDefault(group, Set.of()).contains(userId);
    }

    /** A new attribute type, connected to nothing yet. */
    public synchronized MemoryAttributeType addAttributeType(String title, String dataType, String inputType) {
        MemoryAttributeType type = new MemoryAttributeType(store.nextId(), UUID.randomUUID().toString(), title, dataType, inputType);
        attributeTypes.add(type);
        return type;
    }

    @Override
    public synchronized MTAttributeType findAttributeType(String uuid) {
        return attributeTypes.stream().filter(t -> t.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    /** The attribute types connected to the symbol or model type. */
    @Override
    public synchronized List<MTAttributeType> findAttributeTypes(Type type) {
        return attributeTypes.stream().filter(t -> t.isConnectedTo(type)).collect(Collectors.toList());
    }

    /** A document of the repository's document source; the URI may be null. */
    public synchronized MemoryDocument addDocument(String title, URI link) {
        MemoryDocument doc = new MemoryDocument(store.nextId(), title, link);
        documents.add(doc);
        return doc;
    }

    public synchronized List<MemoryDocument> getDocuments() {
        return new ArrayList<>(documents);
    }

    /** Replaces each ${name} with the variable's value at the time of the call; unknown names are kept. */
    @Override
    public MTVariableSubstitution createVariableSubstitution() {
        return text -> {
            Map<String, String> values;
            synchronized (this) {
                values = new HashMap<>(variables);
            }
            Matcher m = VARIABLE.matcher(text);
            StringBuilder result = new StringBuilder();
            while (m.find()) {
                m.appendReplacement(result, Matcher.quoteReplacement(values.getOrDefault(m.group(1), m.group())));
            }
            m.appendTail(result);
            return result.toString();
        };
    }

    /** A new, unsaved extension document. */
    @Override
    public MTExtensionDocument createExtensionDocument(String uuid, String href, String name, String provider,
            Date created, boolean isLeaf, byte[] icon) {
        return new MemoryExtensionDocument(store, uuid, href, name, provider, created, isLeaf, icon);
    }
}
