/*
 * Keeps a rule's list of conversion plugins and checks it. check first honors the factory
 * must-input key. It then walks the list once and skips null and disabled entries. For the rest it
 * reports a missing class or script name, an unknown type, and a duplicate type-and-name pair, the
 * last at most once per pair.
 */
package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;

/**
 * The conversion plugins registered on a rule.
 */
public class PlugInPolicy implements Serializable {
    private static final long serialVersionUID = 3382519764520880419L;

    private static final String BOS_ENTITY_CORE = "bos-botp-core";

    /**
     * setPlugins replaces null with an empty list, so check can iterate without a null test.
     */
    private List<CRPlugin> plugins = new ArrayList<>();

    public PlugInPolicy() {
    }

    /**
     * The live list of plugins.
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = CRPlugin.class)
    public List<CRPlugin> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<CRPlugin> plugins) {
        this.plugins = plugins == null ? new ArrayList<>() : plugins;
    }

    /**
     * Checks that every enabled plugin names its class or script and has a known type, that none
     * is registered twice, and that a plugin exists when the factory settings require one.
     */
    public void check(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertRuleElement rule,
            CheckPoint parentPoint, CheckResult checkResult, Map<Integer, ExtControlElement> elementMap) {
        CheckPoint checkPoint = new CheckPoint(parentPoint,
                ResManager.loadKDString("插件", "PlugInPolicy_0", BOS_ENTITY_CORE));

        for (String key : PolicyCheckHelper.getMustInputKeys(elementMap, ExtControlModelEnum.EXTEND_PLUGIN)) {
            // Only the key "plugInPolicy" matters, and a list whose plugins are all disabled still
            // counts as filled.
            if ("plugInPolicy".equals(key) && plugins.isEmpty()) {
                checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(
                        ResManager.loadKDString("插件", "PlugInPolicy_0", BOS_ENTITY_CORE)));
            }
        }

        Set<String> names = new HashSet<>();
        Set<String> reported = new HashSet<>();
        // Counts every entry, null and disabled ones too, so the number in a message is the
        // 1-based position in the list; a blank name in the third entry reports row 3.
        int row = 0;
        for (CRPlugin plugin : plugins) {
            row++;
            if (plugin == null || !plugin.isEnabled()) {
                continue;
            }
            if (StringUtils.isBlank(plugin.getClassName())) {
                checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                        "第%s行：插件没有设置类名或脚本名", "PlugInPolicy_1", BOS_ENTITY_CORE), row));
                // Skips the type and duplicate checks for this entry, so an entry with no name
                // gives exactly one message.
                continue;
            }
            if (plugin.getType() != CRPlugin.TYPE_CLASS && plugin.getType() != CRPlugin.TYPE_SCRIPT) {
                checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                        "插件[%1$s]的类型[%2$s]不受支持，只能是类插件或脚本插件", "PlugInPolicy_2", BOS_ENTITY_CORE),
                        plugin.getClassName(), plugin.getType()));
            }
            // The pair key joins the type and the trimmed name: the same class as a class plugin
            // and as a script plugin stays distinct, while "A" and " A " of one type collide.
            String name = plugin.getType() + ":" + plugin.getClassName().trim();
            // names.add is false for a repeat, and reported.add is true only the first time, so a
            // plugin registered three times gives one message.
            if (!names.add(name) && reported.add(name)) {
                checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                        "插件[%s]重复注册", "PlugInPolicy_3", BOS_ENTITY_CORE), plugin.getClassName()));
            }
        }
    }
}
