/*
 * Computes a mapped field value for a dependent entity: no target field is filtered out before
 * calculation, source rows are read from the target entity through the dependent map's join keys,
 * and any failure is turned into a business exception naming the target field.
 */
package kd.bos.service.botp.convert.actions;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.compiler.DependEntityMap;
import kd.bos.service.botp.convert.mapping.IMappingField;

public class MappingDependFieldValue extends AbstractMappingdFieldValue {
    private static final Log log = LogFactory.getLog(MappingDependFieldValue.class);

    public MappingDependFieldValue(ExtendedDataEntity[] targetExtDataEntitys, IMappingField mappingField, Map<String, DynamicProperty> srcFldPropertys, BatchRequestManager batchRequestManager, ConvertContext context, DependEntityMap entityMap) {
        setArgs(targetExtDataEntitys, mappingField, srcFldPropertys, batchRequestManager, context, entityMap);
    }

    /**
     * Returns true in every case, so each dependent field mapping is calculated whatever the
     * conversion type.
     */
    @Override
    public boolean checkBeforeCalc() {
        return true;
    }

    @Override
    public void doException(Exception e) {
        log.error("字段-【%s(%s)】取值出错，请检查转换规则-字段映射", e);
        String errMsg = String.format(ResManager.loadKDString("字段-【%1$s(%2$s)】取值出错，请检查转换规则-字段映射：%3$s",
                "MappingDependFieldAction_0", "bos-mservice-botp", new Object[0]),
                mappingField.getTargetFieldProp().getDisplayName() == null ? mappingField.getTargetFieldProp().getName() : mappingField.getTargetFieldProp().getDisplayName().toString(),
                mappingField.getTargetFieldProp().getName(),
                e.getMessage() == null ? e : e.getMessage());
        throw new KDBizException(e, new ErrorCode("MappingDependFieldAction.calcAndMappingValue", errMsg));
    }

    @Override
    public Object getSourceRows(ExtendedDataEntity extDataEntity) {
        return extDataEntity.getValue(entityMap.getJoinSourceEntityKeys());
    }
}
