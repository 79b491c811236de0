// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.documentservice;

import java.util.Collection;
import javax.swing.Icon;
import se.pelrabex.extensions.documentservice.exception.DocumentServiceException;

public interface DocumentHierarchy {

    DocumentHierarchy getRoot();

    Collection<DocumentHierarchy> getChildHierarchies() throws DocumentServiceException;

    Collection<Document> getDocuments() throws DocumentServiceException;

    Object getPersistableID();

    Object getLocation() throws DocumentServiceException;

    String getName();

    Icon getIcon();
}
