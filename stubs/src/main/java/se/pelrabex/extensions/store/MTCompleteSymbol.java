// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.documents.Document;

public interface MTCompleteSymbol extends MTSymbol {

    boolean canUserWrite();

    boolean isRevisionLocked();

    MTRevisionInfo getRevision();

    void lock() throws MTRemoteChangeException;

    void releaseLock();

    void save() throws MTRemoteChangeException;

    MTRevisionOperation createRevision();

    MTRevisionOperation changeRevision();

    MTRevisionOperation lockRevision();

    MTAttribute getAttribute(MTAttributeType type);

    void setTitle(String title);

    void setPrefix(String prefix);

    void setPrefixLocked(boolean locked);

    void setReferenceID(String referenceID);

    void setTranslated(MTLanguage language, boolean translated);

    void setProperty(String namespace, String key, String value);

    MTUserHeader getOwner();

    MTPermissionGroup getGroup();

    void setGroup(MTPermissionGroup group);

    Collection<MTModel> findBreakdowns();

    List<Long> findEdgeIDs();

    List<Document> findConnectedDocuments();

    void connectDocument(Document document);

    void disconnectDocument(Document document);

    Collection<String> getExtensionDocumentProviders();

    List<MTExtensionDocument> getExtensionDocuments(String provider);
}
