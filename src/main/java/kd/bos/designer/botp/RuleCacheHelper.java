package kd.bos.designer.botp;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.metadata.botp.common.RuleIsvHelper;

/**
 * What the convert-rule designer keeps in its page's cache between requests: the tree of the
 * path's rules with the designer's unsaved changes, the default rule's id, the source bill's tree
 * of fields and the formula functions its editors offer.
 */
class RuleCacheHelper {
    private static final String ROOT_RULE_NODE = "rootrulenode";
    private static final String DEF_RULE_ID = "defruleid";
    private static final String SOURCE_BILL_TREE_NODE = "sourcebilltreenode";
    private static final String FUNCS_XML = "funcsxml";

    private RuleCacheHelper() {
    }

    private static IPageCache cache(AbstractFormPlugin plugin) {
        return plugin.getView().getPageCache();
    }

    /** The tree of rules (an empty root when none was put). */
    public static RuleTreeNode getRootRuleNode(AbstractFormPlugin plugin) {
        // The page cache holds only strings, so every get parses a fresh copy of the tree. A
        // change to that copy is kept only after putRootRuleNode.
        String json = cache(plugin).get(ROOT_RULE_NODE);
        if (StringUtils.isBlank(json)) {
            RuleTreeNode root = new RuleTreeNode();
            root.setId(RuleTreeNode.ROOT_ID);
            return root;
        }
        return SerializationUtils.fromJsonString(json, RuleTreeNode.class);
    }

    public static void putRootRuleNode(AbstractFormPlugin plugin, RuleTreeNode root) {
        cache(plugin).put(ROOT_RULE_NODE, SerializationUtils.toJsonString(root));
    }

    public static String getDefRuleId(AbstractFormPlugin plugin) {
        return cache(plugin).get(DEF_RULE_ID);
    }

    public static void putDefRuleId(AbstractFormPlugin plugin, String ruleId) {
        cache(plugin).put(DEF_RULE_ID, ruleId);
    }

    /** The whole rule with the id from the tree, or null. */
    public static ConvertRuleMetadata getRule(AbstractFormPlugin plugin, String ruleId) {
        if (StringUtils.isBlank(ruleId)) {
            return null;
        }
        RuleTreeNode root = getRootRuleNode(plugin);
        RuleTreeNode node = root.searchRule(ruleId);
        // The root is not a rule, so asking for its id yields null.
        return node == null || node == root ? null : node.deserialize(root);
    }

    /**
     * Adds a rule the designer made (new, copied, inherited, extended or carried): it belongs to
     * the current developer and stands under its parent; it is saved with the others.
     */
    public static RuleTreeNode addRule(AbstractFormPlugin plugin, ConvertRuleMetadata rule) {
        String isv = RuleIsvHelper.getUserIsv();
        // The isv is set before the node is built, so the new node's canModify is true for the
        // current developer.
        rule.setIsv(isv);
        RuleTreeNode root = getRootRuleNode(plugin);
        // A rule with no parent id, or with a parent not in the tree, stands under the root, and
        // its design then holds the whole rule.
        RuleTreeNode parentNode = root.searchRule(rule.getParentId());
        if (parentNode == null) {
            parentNode = root;
        }
        ConvertRuleMetadata parent = parentNode == root ? null : parentNode.deserialize(root);
        RuleTreeNode node = RuleTreeNode.buildRuleNode(parent, rule, isv);
        // The node is marked both new and changed, since nothing is stored until the designer
        // saves.
        node.setNewed(true);
        node.setChanged(true);
        parentNode.getChildren().put(node.getId(), node);
        putRootRuleNode(plugin, root);
        return node;
    }

    /** Marks the rule deleted (the save deletes it); returns the first rule left, or null. */
    public static RuleTreeNode deleteRule(AbstractFormPlugin plugin, String ruleId) {
        RuleTreeNode root = getRootRuleNode(plugin);
        RuleTreeNode node = root.searchRule(ruleId);
        // An unknown id marks nothing, but the tree is still put back and a remaining rule is
        // still returned.
        if (node != null) {
            // Only this node is flagged. The rules under it keep their own flags, but the tree
            // view no longer shows them because their parent is hidden.
            node.setDeleted(true);
        }
        putRootRuleNode(plugin, root);
        // Parents are checked before their children, in tree order. A rule under a deleted parent
        // can still be the one returned.
        for (RuleTreeNode left : root.mergeAllChildren()) {
            if (!left.isDeleted()) {
                return left;
            }
        }
        return null;
    }

    public static String getSourceBillTreeNode(AbstractFormPlugin plugin) {
        return cache(plugin).get(SOURCE_BILL_TREE_NODE);
    }

    /** Keeps the source bill's tree of fields; returns it as JSON. */
    public static String putSourceBillTreeNode(AbstractFormPlugin plugin, TreeNode node) {
        String json = SerializationUtils.toJsonString(node);
        cache(plugin).put(SOURCE_BILL_TREE_NODE, json);
        return json;
    }

    /** The formula functions the editors offer, as XML: a Function element per function. */
    public static String getFuncsXML(AbstractFormPlugin plugin) {
        String xml = cache(plugin).get(FUNCS_XML);
        // The XML is built once per page from the common functions and afterwards read from the
        // cache.
        if (StringUtils.isBlank(xml)) {
            org.dom4j.Document doc = org.dom4j.DocumentHelper.createDocument();
            org.dom4j.Element root = doc.addElement("FunctionTypes");
            for (Map.Entry<String, String> function : FunctionTypes.getCommonFuncs().getFunctionClasses().entrySet()) {
                root.addElement("Function").addAttribute("name", function.getKey()).addAttribute("class", function.getValue());
            }
            xml = doc.asXML();
            cache(plugin).put(FUNCS_XML, xml);
        }
        return xml;
    }
}
