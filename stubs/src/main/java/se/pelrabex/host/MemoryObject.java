// Stand-in for the host program: a symbol or model of the in-memory repository (the real host can't be had).
package se.pelrabex.host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTUserHeader;

/**
 * One revision of a symbol or model. The store keeps one master per revision and hands out copies:
 * a copy's setters change the copy at once and are replayed on the master by save(), so nothing is
 * seen by the next load until saved. Setters called on a master (inside MemoryStore.seed) apply
 * directly. Two objects are equal when they are of the same kind and revision ID.
 */
public abstract class MemoryObject implements MTDataObject {

    /** Read and write flags for the owner, the group's members and everybody. */
    public record Permissions(boolean ownerRead, boolean ownerWrite, boolean groupRead, boolean groupWrite,
            boolean allRead, boolean allWrite) {
        public static final Permissions ALL = new Permissions(true, true, true, true, true, true);
    }

    /** Runs a revision step of the store on this object. */
    public record RevisionOperation(Runnable step) implements MTRevisionOperation {
        public void execute() {
            step.run();
        }
    }

    static final class AttributeValue {
        String data = "";
        final Set<String> translated = new HashSet<>();

        AttributeValue copy() {
            AttributeValue v = new AttributeValue();
            v.data = data;
            v.translated.addAll(translated);
            return v;
        }
    }

    final MemoryStore store;
    /** The stored revision this is a copy of; null for the master itself. */
    MemoryObject master;
    private final List<Consumer<MemoryObject>> pending = new ArrayList<>();

    long id;
    String uuid;
    String rawTitle = "";
    String referenceID;
    String prefix = "";
    boolean prefixLocked;
    final Set<String> translatedLanguages = new HashSet<>();
    final Map<String, AttributeValue> attributes = new LinkedHashMap<>();
    int revision = 1;
    boolean revisionLocked;
    final List<Document> documents = new ArrayList<>();
    String ownerId;
    MTPermissionGroup group;
    Permissions permissions = Permissions.ALL;
    Date created = new Date();
    String createdBy;

    MemoryObject(MemoryStore store) {
        this.store = store;
    }

    /** An empty object of the same class. */
    abstract MemoryObject blank();

    abstract boolean isSymbol();

    void copyFrom(MemoryObject o) {
        id = o.id;
        uuid = o.uuid;
        rawTitle = o.rawTitle;
        referenceID = o.referenceID;
        prefix = o.prefix;
        prefixLocked = o.prefixLocked;
        translatedLanguages.addAll(o.translatedLanguages);
        o.attributes.forEach((k, v) -> attributes.put(k, v.copy()));
        revision = o.revision;
        revisionLocked = o.revisionLocked;
        documents.addAll(o.documents);
        ownerId = o.ownerId;
        group = o.group;
        permissions = o.permissions;
        created = o.created;
        createdBy = o.createdBy;
    }

    /** A copy of this master, as handed out by the store. Call with the store's lock held. */
    @SuppressWarnings("unchecked")
    <T extends MemoryObject> T copy() {
        MemoryObject c = blank();
        c.copyFrom(this);
        c.master = this;
        return (T) c;
    }

    /** Applies a change here and, on a copy, remembers it for save(). */
    void change(Consumer<MemoryObject> step) {
        synchronized (pending) {
            step.accept(this);
            if (master != null) {
                pending.add(step);
            }
        }
    }

    /** Replays the remembered changes on the master. Call with the store's lock held. */
    void replayOn(MemoryObject target) {
        synchronized (pending) {
            pending.forEach(step -> step.accept(target));
            pending.clear();
        }
    }

    AttributeValue attributeValue(String typeUUID) {
        return attributes.computeIfAbsent(typeUUID, k -> new AttributeValue());
    }

    // --- MTDataObject and the members symbols and models share

    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    /** The title without soft hyphens. */
    @Override
    public String getTitle() {
        return rawTitle.replace("\u00AD", "");
    }

    /** The title as stored, soft hyphens (U+00AD) included. */
    public String getRawTitle() {
        return rawTitle;
    }

    public void setRawTitle(String title) {
        change(o -> o.rawTitle = title);
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        change(o -> o.prefix = prefix);
    }

    @Override
    public boolean isPrefixLocked() {
        return prefixLocked;
    }

    public void setPrefixLocked(boolean locked) {
        change(o -> o.prefixLocked = locked);
    }

    /** Equal to the UUID until another one is set. */
    @Override
    public String getReferenceID() {
        return referenceID;
    }

    public void setReferenceID(String referenceID) {
        change(o -> o.referenceID = referenceID);
    }

    /** Translated in the store's current language. */
    @Override
    public boolean isTranslated() {
        MTLanguage current = store.getCurrentLanguage();
        return current != null && translatedLanguages.contains(current.getUUID());
    }

    public void setTranslated(MTLanguage language, boolean translated) {
        String lang = language.getUUID();
        change(o -> {
            if (translated) {
                o.translatedLanguages.add(lang);
            } else {
                o.translatedLanguages.remove(lang);
            }
        });
    }

    public MTAttribute getAttribute(MTAttributeType type) {
        return new Attribute(type);
    }

    public MTRevisionInfo getRevision() {
        return store.revisionInfo(this);
    }

    public boolean isRevisionLocked() {
        return revisionLocked;
    }

    public MTRevisionOperation createRevision() {
        return new RevisionOperation(() -> store.createRevision(this));
    }

    public MTRevisionOperation lockRevision() {
        return new RevisionOperation(() -> store.lockRevision(this));
    }

    /** Not kept by this stand-in: revisions have no message to change. */
    public MTRevisionOperation changeRevision() {
        throw new UnsupportedOperationException("Revision messages are not kept by the in-memory host");
    }

    public boolean canUserWrite() {
        return store.canWrite(this);
    }

    /** Takes or renews the current user's lock; fails while another user holds it. */
    public void lock() throws MTRemoteChangeException {
        store.lock(this);
    }

    public void releaseLock() {
        store.releaseLock(this);
    }

    public MTUserHeader getOwner() {
        return store.user(ownerId);
    }

    public MTPermissionGroup getGroup() {
        return group;
    }

    public void setGroup(MTPermissionGroup group) {
        change(o -> o.group = group);
    }

    public void setPermissions(Permissions permissions) {
        change(o -> o.permissions = permissions);
    }

    public List<Document> findConnectedDocuments() {
        return new ArrayList<>(documents);
    }

    /** Adds the document at the end, unless it is already connected. */
    public void connectDocument(Document document) {
        change(o -> {
            if (!o.documents.contains(document)) {
                o.documents.add(document);
            }
        });
    }

    public void disconnectDocument(Document document) {
        change(o -> o.documents.remove(document));
    }

    public Collection<String> getExtensionDocumentProviders() {
        return store.extensionDocumentProviders(uuid);
    }

    public List<MTExtensionDocument> getExtensionDocuments(String provider) {
        return store.extensionDocuments(uuid, provider);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MemoryObject && ((MemoryObject) o).isSymbol() == isSymbol() && ((MemoryObject) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return getTitle();
    }

    /** An attribute value of this object; its UUID is derived from the object's and the type's. */
    private class Attribute implements MTAttribute {
        private final MTAttributeType type;

        Attribute(MTAttributeType type) {
            this.type = type;
        }

        private AttributeValue value() {
            return attributes.get(type.getUUID());
        }

        @Override
        public String getUUID() {
            return UUID.nameUUIDFromBytes((uuid + "/" + type.getUUID()).getBytes(StandardCharsets.UTF_8)).toString();
        }

        @Override
        public MTAttributeType getType() {
            return type;
        }

        @Override
        public String getData() {
            AttributeValue v = value();
            return v == null ? "" : v.data;
        }

        @Override
        public void setData(String data) {
            String typeUUID = type.getUUID();
            change(o -> o.attributeValue(typeUUID).data = data == null ? "" : data);
        }

        @Override
        public boolean isEmpty() {
            return getData().isEmpty();
        }

        @Override
        public boolean isTranslated(MTLanguage language) {
            AttributeValue v = value();
            return v != null && language != null && v.translated.contains(language.getUUID());
        }

        @Override
        public void setTranslated(MTLanguage language, boolean translated) {
            String typeUUID = type.getUUID();
            String lang = language.getUUID();
            change(o -> {
                if (translated) {
                    o.attributeValue(typeUUID).translated.add(lang);
                } else {
                    o.attributeValue(typeUUID).translated.remove(lang);
                }
            });
        }
    }
}
