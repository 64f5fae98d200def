package kd.bos.designer.botp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.metadata.botp.ConvertRuleTemplate;
import kd.bos.metadata.botp.DesignConvertRuleMeta;

/**
 * A convert rule in the designer's tree of the rules of a path: a rule that inherits or extends
 * another stands under it. The node keeps the rule's design (designJson, see
 * DesignConvertRuleMeta: only its difference from its parent) and what the designer did to it
 * since the rules were loaded (changed, newed, deleted); nothing is stored until the designer
 * saves. The root (id "0") holds the rules of their own.
 */
public class RuleTreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String ROOT_ID = "0";

    private String id;
    private String name;
    private String parentId;
    private String devType;
    private String designJson;
    private boolean enabled;
    private boolean changed;
    private boolean deleted;
    private boolean newed;
    private boolean canModify = true;
    /**
     * Insertion order is kept, and it sets the order of the tree view and of mergeAllChildren.
     */
    private Map<String, RuleTreeNode> children = new LinkedHashMap<>();

    /** The tree of the rules: each under its parent when the parent is among them, else under the root. */
    public static RuleTreeNode BuildRuleTree(List<ConvertRuleMetadata> rules) {
        RuleTreeNode root = new RuleTreeNode();
        root.setId(ROOT_ID);
        Map<String, ConvertRuleMetadata> byId = new HashMap<>();
        for (ConvertRuleMetadata rule : rules) {
            byId.put(rule.getId(), rule);
        }
        // This is read once for all rules and decides each node's canModify.
        String isv = kd.bos.metadata.botp.common.RuleIsvHelper.getUserIsv();
        for (ConvertRuleMetadata rule : rules) {
            addToTree(root, rule, byId, isv);
        }
        return root;
    }

    private static RuleTreeNode addToTree(RuleTreeNode root, ConvertRuleMetadata rule, Map<String, ConvertRuleMetadata> byId, String isv) {
        // A rule may already be in the tree because it was added as the parent of an earlier rule,
        // so each rule gets only one node.
        RuleTreeNode node = root.searchRule(rule.getId());
        if (node != null) {
            return node;
        }
        ConvertRuleMetadata parent = byId.get(rule.getParentId());
        // A rule naming itself as parent, or whose parent is not among the rules, goes under the
        // root. Otherwise the parent is placed first.
        RuleTreeNode parentNode = parent == null || parent == rule ? root : addToTree(root, parent, byId, isv);
        // A rule under the root keeps its whole design (null parent). A rule under another keeps
        // only its difference from that parent.
        node = buildRuleNode(parentNode == root ? null : parent, rule, isv);
        parentNode.getChildren().put(node.getId(), node);
        return node;
    }

    /**
     * The node of a rule: its design keeps only its difference from the parent (a blank rule when
     * null). The developer isv may change it when it is the rule's, or the rule is no developer's.
     */
    public static RuleTreeNode buildRuleNode(ConvertRuleMetadata parent, ConvertRuleMetadata rule, String isv) {
        RuleTreeNode node = new RuleTreeNode();
        node.setId(rule.getId());
        node.setName(rule.getName().toString());
        node.setParentId(rule.getParentId());
        node.setDevType(rule.getDevType());
        node.setEnabled(rule.getRuleElement().isEnabled());
        // A rule with a blank isv may be changed by any developer.
        node.setCanModify(StringUtils.isBlank(rule.getIsv()) || rule.getIsv().equals(isv));
        node.setDesignJson(SerializationUtils.toJsonString(DesignConvertRuleMeta.create(rule, parent)));
        return node;
    }

    /** This node or the node under it with the id, or null. */
    public RuleTreeNode searchRule(String ruleId) {
        // A blank id matches nothing, not even the root.
        if (StringUtils.isBlank(ruleId)) {
            return null;
        }
        if (ruleId.equals(id)) {
            return this;
        }
        for (RuleTreeNode child : children.values()) {
            RuleTreeNode found = child.searchRule(ruleId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The whole rule: its parent's (read the same way, from the tree of root) with its difference. */
    public ConvertRuleMetadata deserialize(RuleTreeNode root) {
        DesignConvertRuleMeta design = SerializationUtils.fromJsonString(designJson, DesignConvertRuleMeta.class);
        RuleTreeNode parentNode = root.searchRule(parentId);
        // Parents are read first, up the chain to the root, so every call rebuilds the whole chain
        // again. A rule whose parent is missing, or is itself, is read against a blank rule.
        ConvertRuleMetadata parent = parentNode == null || parentNode == this ? null : parentNode.deserialize(root);
        ConvertRuleMetadata rule = new ConvertRuleTemplate().getMetadata(design.getDataXml(), parent);
        rule.convertFromDesignMeta(design);
        return rule;
    }

    /** The tree view's nodes: the root with the rules not deleted under it. */
    public TreeNode buildTreeNodes() {
        TreeNode root = new TreeNode("", id, "");
        root.setIsOpened(true);
        addTreeNodes(root);
        return root;
    }

    /** This rule's node of the tree view, with the rules under it. */
    public TreeNode buildTreeNode() {
        // A rule with no parent id points to the root "0".
        TreeNode node = new TreeNode(StringUtils.isBlank(parentId) ? ROOT_ID : parentId, id, name);
        node.setIsOpened(true);
        addTreeNodes(node);
        return node;
    }

    private void addTreeNodes(TreeNode node) {
        for (RuleTreeNode child : children.values()) {
            // Skipping a deleted rule also hides every rule under it.
            if (!child.isDeleted()) {
                node.addChild(child.buildTreeNode());
            }
        }
    }

    /** Every rule under this node, a parent before the rules under it. */
    public List<RuleTreeNode> mergeAllChildren() {
        List<RuleTreeNode> all = new ArrayList<>();
        for (RuleTreeNode child : children.values()) {
            all.add(child);
            // The order is depth first, with a parent before its own subtree. For example, A, A1,
            // A2, B.
            all.addAll(child.mergeAllChildren());
        }
        return all;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /** "0" a rule of its own, "1" inherited, "2" an extension. */
    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getDesignJson() {
        return designJson;
    }

    public void setDesignJson(String designJson) {
        this.designJson = designJson;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isNewed() {
        return newed;
    }

    public void setNewed(boolean newed) {
        this.newed = newed;
    }

    public boolean isCanModify() {
        return canModify;
    }

    public void setCanModify(boolean canModify) {
        this.canModify = canModify;
    }

    public Map<String, RuleTreeNode> getChildren() {
        return children;
    }

    public void setChildren(Map<String, RuleTreeNode> children) {
        this.children = children;
    }
}
