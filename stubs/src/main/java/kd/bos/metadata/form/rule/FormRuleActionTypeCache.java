// Stand-in for the host platform's class: the kinds of rule action the host has, from the
// settings' "formRuleActionTypes" section ({"<id>": {"desc", "formId", "convertServiceClass"}}).
package kd.bos.metadata.form.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.service.HostSettings;

public class FormRuleActionTypeCache {
    private FormRuleActionTypeCache() {
    }

    public static List<FormRuleActionType> getAllFormRuleActionTypes() {
        List<FormRuleActionType> types = new ArrayList<>();
        for (Map.Entry<String, JsonNode> entry : HostSettings.get("formRuleActionTypes").entrySet()) {
            FormRuleActionType type = new FormRuleActionType();
            type.setId(entry.getKey());
            type.setDesc(entry.getValue().path("desc").asText(entry.getKey()));
            type.setFormid(entry.getValue().path("formId").asText(null));
            type.setConvertServiceClass(entry.getValue().path("convertServiceClass").asText(null));
            types.add(type);
        }
        return types;
    }

    /** The action kind with the id, or null. */
    public static FormRuleActionType geFormRuleActionType(String id) {
        for (FormRuleActionType type : getAllFormRuleActionTypes()) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }
}
