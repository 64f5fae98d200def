/*
 * Computes a mapped value for one target field from the link source rows. Before calculation it
 * excludes main-organization and bill-type target fields when the conversion is a push; source
 * rows come from the ConvertSource value of each target entity, and any failure is logged and
 * rethrown as a business exception naming the field.
 */
package kd.bos.service.botp.convert.actions;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.compiler.DependEntityMap;
import kd.bos.service.botp.convert.mapping.IMappingField;

public class MappingFieldValue extends AbstractMappingdFieldValue {
    private static final Log log = LogFactory.getLog(MappingFieldValue.class);

    public MappingFieldValue(ExtendedDataEntity[] targetExtDataEntitys, IMappingField mappingField, Map<String, DynamicProperty> srcFldPropertys, BatchRequestManager batchRequestManager, ConvertContext context, DependEntityMap entityMap) {
        setArgs(targetExtDataEntitys, mappingField, srcFldPropertys, batchRequestManager, context, entityMap);
    }

    /**
     * For push, a main-organization or bill-type target field returns false and gets no value; for
     * any other conversion type every field returns true.
     */
    @Override
    public boolean checkBeforeCalc() {
        if (context.getConvertOpType() == ConvertOpType.Push) {
            if (mappingField.getTargetFieldProp() instanceof MainOrgProp) {
                // 目标字段为主组织属性不做赋值
                return false;
            }
            if (mappingField.getTargetFieldProp() instanceof BillTypeProp) {
                // 目标字段为单据类型不做赋值
                return false;
            }
        }
        return true;
    }

    @Override
    public void doException(Exception e) {
        String errMsg = String.format(ResManager.loadKDString("字段-【%1$s(%2$s)】取值出错，请检查转换规则-字段映射：%3$s",
                "MappingFieldAction_1", "bos-mservice-botp", new Object[0]),
                mappingField.getTargetFieldProp().getDisplayName() == null ? mappingField.getTargetFieldProp().getName() : mappingField.getTargetFieldProp().getDisplayName().toString(),
                mappingField.getTargetFieldProp().getName(),
                e.getMessage() == null ? e : e.getMessage());
        log.error(errMsg, e);
        throw new KDBizException(e, new ErrorCode("MappingFieldAction.calcAndMappingValue", errMsg));
    }

    @Override
    public Object getSourceRows(ExtendedDataEntity extDataEntity) {
        return extDataEntity.getValue("ConvertSource");
    }
}
