package kd.bos.service.botp.convert.mapping;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.SingleRuleContext;

/**
 * 关联记录的源单行内码：源单关联主实体的行内码（单据头关联时为单据内码）
 */
public class MappingSId extends AbstractMappingSourceIdField {

    /**
     * @param srcPKFieldKey the source key of the link entity's rows: "id", "entryentity.id" or
     *            the sub-entry's full key
     */
    public MappingSId(SingleRuleContext ruleContext, DynamicProperty fieldProp, String srcPKFieldKey) {
        // The key decides the level: the head, an entry or a sub-entry.
        super(ruleContext, fieldProp, srcPKFieldKey);
    }
}
