/*
 * Read-only Swing TreeModel over a document hierarchy that is either given directly or built from
 * a DocumentService on every getRoot call. Hierarchy nodes are branches whose children are their
 * child hierarchies followed by their documents, so a parent's child indices run through the
 * hierarchies first and then continue into the documents. Service failures are logged on one
 * background thread and replaced by fallbacks: a message string for the root or a child, zero for
 * child counts, and -1 for indices. Listeners are stored but never notified, and
 * valueForPathChanged ignores edits.
 */
package se.pelrabex.dataobject.editor.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.documentservice.Document;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.documentservice.exception.DocumentServiceException;

public class ExtensionDocumentTreeModel implements TreeModel {

    private DocumentService service;
    private DocumentHierarchy root;
    private List<TreeModelListener> listeners;
    /**
     * One thread, so log records are written in order and off the calling thread. It is a daemon
     * thread, so a model that is never shut down does not keep the JVM from exiting.
     */
    private ExecutorService singleThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    /**
     * Constructs a model given
     * @param ds documentService which handle documents.
     */
    public ExtensionDocumentTreeModel(DocumentService ds) {
        this.service = ds;
        listeners = new LinkedList<TreeModelListener>();
    }

    /**
     * Constructs a model given
     * @param dh DocumentHierarchy which handle documents.
     */
    public ExtensionDocumentTreeModel(DocumentHierarchy dh) {
        this.root = dh;
        listeners = new LinkedList<TreeModelListener>();
    }

    @Override
    public Object getRoot() {

        try {
            if (root != null) {
                return root.getRoot();
            }
            // Without a given root, each call builds a new hierarchy, so repeated calls can return
            // different objects.
            return service.createHierarchy().getRoot();
        } catch (DocumentServiceException ex) {
            log("getRoot failed", ex);
            // The fallback is a String, which isLeaf treats as a leaf with no children.
            return "Error";
        } catch (Exception ex) {
            log("getRoot failed", ex);
            return "Something is wrong with the document service, please check settings";
        }
    }

    @Override
    public Object getChild(Object parent, int index) {

        try {
            Collection<DocumentHierarchy> children
                = ((DocumentHierarchy) parent).getChildHierarchies();
            Iterator<DocumentHierarchy> it = children.iterator();
            // Example with 2 hierarchies and 3 documents at index 3: the hierarchy iterator
            // advances twice and is exhausted, then the document loop runs from 2 to 3, skipping
            // one document and returning the second.
            for (int i = 0; i < index && i < children.size(); i++) {
                it.next();
            }
            if (it.hasNext()) {
                return it.next();
            }
            Collection<Document> documents = ((DocumentHierarchy) parent).getDocuments();
            Iterator<Document> itd = documents.iterator();
            for (int i = children.size(); i < index; i++) {
                itd.next();
            }
            // An index past the last document throws NoSuchElementException, which the catch below
            // does not handle.
            return itd.next();
        } catch (DocumentServiceException ex) {
            log("getChild failed", ex);
            return "Error";
        }
    }

    @Override
    public int getChildCount(Object parent) {
        // Documents and fallback strings have no children.
        if (parent instanceof DocumentHierarchy) {
            try {
                int size = ((DocumentHierarchy) parent).getChildHierarchies().size();
                int docSize = ((DocumentHierarchy) parent).getDocuments().size();
                return size + docSize;
            } catch (DocumentServiceException ex) {
                log("getChildCount failed", ex);
                return 0;
            }
        }
        return 0;
    }

    @Override
    public boolean isLeaf(Object node) {
        // Matches getChildCount: only hierarchies are branches, even an empty one.
        if (node instanceof DocumentHierarchy) {
            return false;
        }
        return true;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // Do nothing.
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == null || child == null) {
            return -1;
        }
        try {
            Collection<DocumentHierarchy> children
                = ((DocumentHierarchy) parent).getChildHierarchies();
            int i = 0;
            if (!this.isLeaf(child)) {
                for (DocumentHierarchy childDH : children) {
                    // Hierarchies match by name and documents by unique ID, so a freshly built
                    // object for the same node is still found.
                    if (((DocumentHierarchy) child).getName().equals(childDH.getName())) {
                        return i;
                    }
                    i = i + 1;
                }
                return -1;
            }
            // Document indices start after the last hierarchy, matching getChild.
            i = children.size();
            for (Document d : ((DocumentHierarchy) parent).getDocuments()) {
                if (((Document) child).getUniqueID().equals(d.getUniqueID())) {
                    return i;
                }
                i = i + 1;
            }
            return -1;
        } catch (DocumentServiceException ex) {
            log("getIndexOfChild failed", ex);
            return -1;
        }
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {

        // Listeners are kept, but this model fires no events to them.
        listeners.add(l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {

        listeners.remove(l);

    }

    private void log(final String s, final Throwable t) {
        // A SwingWorker is a Runnable, so it is run on the single executor thread instead of
        // through its own execute; doInBackground runs there.
        SwingWorker worker = new SwingWorker() {

            @Override
            protected Object doInBackground() throws Exception {
                Logger.getLogger(ExtensionDocumentTreeModel.class.getName()).log(Level.SEVERE, s, t);
                return null;
            }

        };
        this.singleThread.execute(worker);
    }
}
