// Stand-in for the host program: a document service whose folders and documents are kept in memory (the real host can't be had).
package se.pelrabex.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;

import se.pelrabex.extensions.documentservice.Document;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;

/** A named tree of folders and documents; fill it through getRoot(). */
public class MemoryDocumentService implements DocumentService {

    private final String name;
    private final Folder root;

    public MemoryDocumentService(String name) {
        this.name = name;
        this.root = new Folder(null, name);
    }

    @Override
    public String getServiceName() {
        return name;
    }

    public Folder getRoot() {
        return root;
    }

    @Override
    public DocumentHierarchy createHierarchy() {
        return root;
    }

    /** A folder; its location and persistable ID are its path from the root. */
    public static class Folder implements DocumentHierarchy {
        private final Folder parent;
        private final String name;
        private final List<DocumentHierarchy> folders = new ArrayList<>();
        private final List<Document> documents = new ArrayList<>();

        Folder(Folder parent, String name) {
            this.parent = parent;
            this.name = name;
        }

        public synchronized Folder addFolder(String name) {
            Folder folder = new Folder(this, name);
            folders.add(folder);
            return folder;
        }

        public synchronized Entry addDocument(String name, String location) {
            Entry doc = new Entry(getPersistableID() + "/" + name, location, name, new Date());
            documents.add(doc);
            return doc;
        }

        @Override
        public DocumentHierarchy getRoot() {
            return parent == null ? this : parent.getRoot();
        }

        @Override
        public synchronized Collection<DocumentHierarchy> getChildHierarchies() {
            return new ArrayList<>(folders);
        }

        @Override
        public synchronized Collection<Document> getDocuments() {
            return new ArrayList<>(documents);
        }

        @Override
        public String getPersistableID() {
            return parent == null ? "" : parent.getPersistableID() + "/" + name;
        }

        @Override
        public Object getLocation() {
            return getPersistableID();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Icon getIcon() {
            return null;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A document; its unique ID is its path in the service. */
    public record Entry(String uniqueID, String location, String name, Date created) implements Document {
        @Override
        public Object getUniqueID() {
            return uniqueID;
        }

        @Override
        public Object getLocation() {
            return location;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Date getCreated() {
            return created;
        }

        @Override
        public Icon getIcon() {
            return null;
        }
    }
}
