// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.documents.Document;

public interface MTCompleteModel extends MTModel {

    boolean canUserWrite();

    boolean isRevisionLocked();

    void lock() throws MTRemoteChangeException;

    void releaseLock();

    MTRevisionOperation createRevision();

    MTRevisionOperation changeRevision();

    MTRevisionOperation lockRevision();

    MTAttribute getAttribute(MTAttributeType type);

    void setPrefix(String prefix);

    void setPrefixLocked(boolean locked);

    void setReferenceID(String referenceID);

    void setTranslated(MTLanguage language, boolean translated);

    MTUserHeader getOwner();

    MTPermissionGroup getGroup();

    void setGroup(MTPermissionGroup group);

    List<Document> findConnectedDocuments();

    void connectDocument(Document document);

    void disconnectDocument(Document document);

    Collection<String> getExtensionDocumentProviders();

    List<MTExtensionDocument> getExtensionDocuments(String provider);
}
