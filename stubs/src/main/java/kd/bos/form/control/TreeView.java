// Stand-in for the host platform's class: a tree view. It keeps the nodes added (a node whose
// parent is in the tree goes under it) and the focused node; treeNodeClick is a user's click.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private String focusNodeId;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    /** The top nodes of the tree. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The node with the id, anywhere in the tree, or null. */
    public TreeNode getNode(String nodeId) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : getNode(node.getParentid());
        if (parent != null) {
            parent.addChild(node);
        } else {
            nodes.add(node);
        }
    }

    /** Replaces the node with the same id (it is added when the tree has none). */
    public void updateNode(TreeNode node) {
        deleteNode(node.getId());
        addNode(node);
    }

    public void deleteNode(String nodeId) {
        remove(nodes, nodeId);
    }

    private static boolean remove(List<TreeNode> list, String nodeId) {
        if (list == null) {
            return false;
        }
        if (list.removeIf(node -> nodeId.equals(node.getId()))) {
            return true;
        }
        for (TreeNode node : list) {
            if (remove(node.getChildren(), nodeId)) {
                return true;
            }
        }
        return false;
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node.getId();
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    /** A user's click of a node. */
    public void treeNodeClick(String parentNodeId, String nodeId) {
        request(() -> {
            focusNodeId = nodeId;
            TreeNodeEvent e = new TreeNodeEvent(this, parentNodeId, nodeId);
            new ArrayList<>(listeners).forEach(listener -> listener.treeNodeClick(e));
        });
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }
}
