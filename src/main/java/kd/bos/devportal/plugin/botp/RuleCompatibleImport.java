package kd.bos.devportal.plugin.botp;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.metadata.botp.ConvertRuleTemplate;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The import's check that a rule file keeps to the control of the factory rule it touches: the
 * saved rule it replaces, or else the saved rule it inherits from or extends. When that rule's
 * developer locked field maps of it (extension control, the multi-select rows of the field-map
 * model), the file is imported only if it came with its hash codes (an export that the hash check
 * found untouched) and leaves the locked field maps as the factory rule has them. A refused rule's
 * name goes to ImportDataDetailWarnMsg of the result.
 */
public class RuleCompatibleImport {
    /** The import makes it with level 0, the only level there is: the locks above are kept. */
    public RuleCompatibleImport(int level) {
    }

    /** Whether the convert rule of the deploy file may be imported. */
    public boolean checkConvertImport(Document document, JSONObject importResult, boolean hasShaCodes) {
        // A deploy file without a convert rule design has nothing to check and is let through.
        Element metas = document.getRootElement().element("DesignMetas");
        Element design = metas == null ? null : metas.element("DesignConvertRuleMeta");
        if (design == null) {
            return true;
        }
        String parentId = design.elementText("ParentId");
        ConvertRuleMetadata parent = StringUtils.isBlank(parentId) ? null : ConvertMetaServiceHelper.loadMeta(parentId, false);
        // The saved rule with the file's own id is the one the file would replace; its locks apply
        // when it has any.
        ConvertRuleMetadata factory = ConvertMetaServiceHelper.loadMeta(design.elementText("Id"), false);
        // Without such a rule, or without locks on it, the parent's locks apply instead; with no
        // ParentId the parent is null.
        if (factory == null || lockedFieldMaps(factory).isEmpty()) {
            factory = parent;
        }
        Set<String> locked = factory == null ? new HashSet<>() : lockedFieldMaps(factory);
        // No locks means the rule is accepted even without hash codes.
        if (locked.isEmpty()) {
            return true;
        }
        ConvertRuleMetadata rule = new ConvertRuleTemplate().getMetadata(design.elementText("DataXml"), parent);
        // Starting from hasShaCodes makes any lock refuse a file that came without hashes.
        boolean kept = hasShaCodes;
        for (String targetField : locked) {
            // Maps compare as serialized JSON, so any difference in an item counts; a locked field
            // that neither rule maps (both null) is kept.
            kept = kept && Objects.equals(fieldMap(rule, targetField), fieldMap(factory, targetField));
        }
        if (!kept) {
            // put replaces the entry, so after several refused rules only the last name stays.
            importResult.put("ImportDataDetailWarnMsg", rule.getName().toString());
        }
        return kept;
    }

    /**
     * Whether the write-back rule of the deploy file may be imported: its design holds no field
     * maps, so nothing of it can break a lock.
     */
    public boolean checkWriteBackImport(Document document, JSONObject importResult, boolean hasShaCodes) {
        return true;
    }

    /** The target fields whose maps the rule's developer locked. */
    private static Set<String> lockedFieldMaps(ConvertRuleMetadata rule) {
        Set<String> keys = new HashSet<>();
        // Of the extension control elements only multi-select rows of the field-map model hold
        // field-map locks.
        for (ExtControlElement element : rule.getRuleElement().getExtElements()) {
            if (element.getType() == ExtControlElement.TypeEnum.MULTISELECT_CONDITION.getType()
                    && element.getModelType() == ExtControlModelEnum.FIELD_MAPING.getType()) {
                for (ExtControlParam.Param param : element.getExtControlParam().getParams()) {
                    // A disabled or keyless row locks nothing.
                    if (param.isEnable() && StringUtils.isNotBlank(param.getKey())) {
                        keys.add(param.getKey());
                    }
                }
            }
        }
        return keys;
    }

    /** The rule's map of the target field as JSON, or null when it maps none. */
    private static String fieldMap(ConvertRuleMetadata rule, String targetField) {
        // The first item for the target field stands for its map.
        for (FieldMapItem item : rule.getRuleElement().getFieldMapPolicy().getFieldMaps()) {
            if (targetField.equals(item.getTargetFieldKey())) {
                return SerializationUtils.toJsonString(item);
            }
        }
        return null;
    }
}
