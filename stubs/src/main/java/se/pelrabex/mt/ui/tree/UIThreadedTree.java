// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * A tree that reads a (possibly slow) source model off the event thread. Every model given to
 * setModel, except a DefaultTreeModel, is wrapped: the tree shows UILoadingTreeNodes whose user
 * objects are the source nodes, and a node shows the load text until its children are read.
 */
public class UIThreadedTree extends JTree {

    private final Object loadingText = new Object() {
        @Override
        public String toString() {
            return loadText;
        }
    };
    private String loadText = "Loading...";
    private TreeModel source;

    public UIThreadedTree() {
        super(new DefaultTreeModel(null));
        addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent e) {
                if (e.getPath().getLastPathComponent() instanceof UILoadingTreeNode node) {
                    loadChildren(node);
                }
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent e) {
            }
        });
    }

    public void setLoadText(String loadText) {
        this.loadText = loadText;
        repaint();
    }

    @Override
    public void setModel(TreeModel model) {
        if (model == null || model instanceof DefaultTreeModel) {
            source = null;
            super.setModel(model);
            return;
        }
        TreeModel src = model;
        source = src;
        super.setModel(new DefaultTreeModel(new UILoadingTreeNode(loadingText, true)));
        new SwingWorker<UILoadingTreeNode, Void>() {
            @Override
            protected UILoadingTreeNode doInBackground() {
                Object root = src.getRoot();
                return root == null ? null : createNode(root, src.isLeaf(root));
            }

            @Override
            protected void done() {
                if (source != src) {
                    return;
                }
                try {
                    UILoadingTreeNode root = get();
                    ((DefaultTreeModel) getModel()).setRoot(root);
                    if (root != null) {
                        loadChildren(root);
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    Logger.getLogger(UIThreadedTree.class.getName()).log(Level.WARNING, "Loading the tree root failed", ex.getCause());
                }
            }
        }.execute();
    }

    private UILoadingTreeNode createNode(Object userObject, boolean leaf) {
        UILoadingTreeNode node = new UILoadingTreeNode(userObject, leaf);
        if (!leaf) {
            node.add(new UILoadingTreeNode(loadingText, true));
        }
        return node;
    }

    private void loadChildren(UILoadingTreeNode node) {
        TreeModel src = source;
        if (src == null || node.isLeaf() || node.loadStarted) {
            return;
        }
        node.loadStarted = true;
        Object parent = node.getUserObject();
        new SwingWorker<List<UILoadingTreeNode>, Void>() {
            @Override
            protected List<UILoadingTreeNode> doInBackground() {
                List<UILoadingTreeNode> children = new ArrayList<>();
                int count = src.getChildCount(parent);
                for (int i = 0; i < count; i++) {
                    Object child = src.getChild(parent, i);
                    children.add(createNode(child, src.isLeaf(child)));
                }
                return children;
            }

            @Override
            protected void done() {
                if (source != src) {
                    return;
                }
                node.removeAllChildren();
                try {
                    get().forEach(node::add);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    // Left without children; the next expansion tries again.
                    node.loadStarted = false;
                    Logger.getLogger(UIThreadedTree.class.getName()).log(Level.WARNING, "Loading tree children failed", ex.getCause());
                }
                ((DefaultTreeModel) getModel()).nodeStructureChanged(node);
            }
        }.execute();
    }
}
