// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.documentservice;

import java.util.Date;
import javax.swing.Icon;

public interface Document {

    Object getUniqueID();

    Object getLocation();

    String getName();

    Date getCreated();

    Icon getIcon();
}
