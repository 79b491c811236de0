// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of {@link UIThreadedTree}. Its user object is the node of the tree's source model; its
 * children are fetched once, when it is first expanded.
 */
public class UILoadingTreeNode extends DefaultMutableTreeNode {

    private final boolean leaf;
    boolean loadStarted;

    UILoadingTreeNode(Object userObject, boolean leaf) {
        super(userObject, !leaf);
        this.leaf = leaf;
    }

    @Override
    public boolean isLeaf() {
        return leaf;
    }
}
