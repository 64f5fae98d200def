/*
 * Link record field holding the source row's bill id, read from the source key "id" and written as
 * a Long by the base class.
 */
package kd.bos.service.botp.convert.mapping;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.SingleRuleContext;

/**
 * 关联记录的源单内码：源数据行的单据内码
 */
public class MappingSBillId extends AbstractMappingSourceIdField {

    public MappingSBillId(SingleRuleContext ruleContext, DynamicProperty fieldProp) {
        super(ruleContext, fieldProp, "id");
    }
}
