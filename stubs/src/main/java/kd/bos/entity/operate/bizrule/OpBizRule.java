// Stand-in for the host platform's class: a business rule that a designer attached to an
// operation (the operation metadata's "bizRules", see EntityMetadataCache.registerOperations): its
// key, name, rule type (the host runs the action class registered for the type, settings section
// "opBizRuleActions") and parameter (a JSON text the action reads).
package kd.bos.entity.operate.bizrule;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class OpBizRule {
    private final String key;
    private final LocaleString name;
    private final String ruleType;
    private final String parameter;

    /** The rule as the operation metadata lists it: "key", "name" (by language), "ruleType", "parameter". */
    @SuppressWarnings("unchecked")
    public OpBizRule(Map<String, Object> meta) {
        this.key = (String) meta.get("key");
        this.name = meta.get("name") instanceof Map ? LocaleString.fromMap((Map<String, String>) meta.get("name")) : null;
        this.ruleType = (String) meta.get("ruleType");
        this.parameter = (String) meta.get("parameter");
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public String getRuleType() {
        return ruleType;
    }

    public String getParameter() {
        return parameter;
    }
}
