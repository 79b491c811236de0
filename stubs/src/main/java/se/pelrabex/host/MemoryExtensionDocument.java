// Stand-in for the host program: an extension document of the in-memory repository (the real host can't be had).
package se.pelrabex.host;

import java.util.Date;

import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTExtensionDocument;

/** Connected to an object by its UUID; stored by save(), deleted by remove(). The ID is 0 until saved. */
public class MemoryExtensionDocument implements MTExtensionDocument {

    private final MemoryStore store;
    long id;
    private final String uuid;
    private final String href;
    private final String name;
    private final String provider;
    private final Date created;
    private final boolean leaf;
    private final byte[] icon;
    String targetUUID;

    MemoryExtensionDocument(MemoryStore store, String uuid, String href, String name, String provider, Date created,
            boolean leaf, byte[] icon) {
        this.store = store;
        this.uuid = uuid;
        this.href = href;
        this.name = name;
        this.provider = provider;
        this.created = created;
        this.leaf = leaf;
        this.icon = icon;
    }

    MemoryExtensionDocument copy() {
        MemoryExtensionDocument c = new MemoryExtensionDocument(store, uuid, href, name, provider, created, leaf, icon);
        c.id = id;
        c.targetUUID = targetUUID;
        return c;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getHref() {
        return href;
    }

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public byte[] getIcon() {
        return icon;
    }

    @Override
    public boolean isLeaf() {
        return leaf;
    }

    /** The UUID of the object it is connected to, or null. */
    public String getTargetUUID() {
        return targetUUID;
    }

    @Override
    public void connectTo(MTDataObject target) {
        targetUUID = target.getUUID();
    }

    @Override
    public void save() {
        store.saveExtensionDocument(this);
    }

    @Override
    public void remove() {
        store.removeExtensionDocument(this);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof MemoryExtensionDocument && id != 0 && ((MemoryExtensionDocument) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
