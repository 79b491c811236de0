// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.Date;

public interface MTExtensionDocument {

    long getID();

    String getUUID();

    String getName();

    String getHref();

    String getProvider();

    Date getCreated();

    byte[] getIcon();

    boolean isLeaf();

    void connectTo(MTDataObject target);

    void save();

    void remove();
}
