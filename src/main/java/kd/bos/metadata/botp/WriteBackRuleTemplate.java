package kd.bos.metadata.botp;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Makes blank write-back rules, writes a rule as JSON text that names its type (and reads it
 * back), and as the XML of what it holds that another rule does not, in the form of
 * ConvertRuleTemplate.
 */
public class WriteBackRuleTemplate {
    private static final String ROOT = "WriteBackRuleMetadata";

    /** A new rule with an id and a name of its own, and everything else as a blank rule has it. */
    public WriteBackRuleMetadata CreateBlankRule() {
        WriteBackRuleMetadata rule = new WriteBackRuleMetadata();
        // This metadata has no setId or getName of its own, so the id and name go on the rule
        // element.
        rule.getRuleElement().setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        rule.getRuleElement().getName().setLocaleValue(ResManager.loadKDString("新反写规则", "WriteBackRuleTemplate_0", "bos-botp-core"));
        rule.setCreateDate(new Date());
        return rule;
    }

    /** The XML of what the rule holds that the parent does not (a blank rule when parent is null). */
    public String buildDiffXml(WriteBackRuleMetadata rule, WriteBackRuleMetadata parent, boolean pretty) {
        // The same difference form as convert rules, under the root "WriteBackRuleMetadata".
        return ConvertRuleTemplate.buildDiffXml(ROOT, rule, parent == null ? new WriteBackRuleMetadata() : parent, pretty);
    }

    /**
     * The option goes to the serializer as is.
     */
    public String serializeToJSONString(WriteBackRuleMetadata rule, Object option) {
        return serializer().serializeToString(rule, option);
    }

    /** The rule the text of serializeToJSONString holds. */
    public Object deserializeFromJSONString(String json, Object option) {
        // The result is typed Object and has to be cast.
        return serializer().deserializeFromString(json, option);
    }

    /**
     * A new serializer on each call, knowing only WriteBackRuleMetadata's entity type.
     */
    private static DcJsonSerializer serializer() {
        return new DcJsonSerializer(Collections.singletonList(OrmUtils.getDataEntityType(WriteBackRuleMetadata.class)));
    }
}
