/*
 * Provides the shared loop that maps one field onto a set of target entities during conversion. A
 * subclass supplies the per-entity pre-check, the way source rows are looked up, and the error
 * handling. The caller must first call setArgs and can then choose batch mode through
 * setBatchPreCall. prepBillAndCalc then walks the targets, fetches each target's source rows, and
 * either registers batch pre-requests or calculates and assigns the value straight away through
 * the IMappingField.
 */
package kd.bos.service.botp.convert.actions;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.compiler.DependEntityMap;
import kd.bos.service.botp.convert.mapping.IMappingField;

/**
 * 抽象取值赋值类
 * 
 **/
public abstract class AbstractMappingdFieldValue {

    private static final Log log = LogFactory.getLog(AbstractMappingdFieldValue.class);

    /**
     * 目标单据ext集合
     */
    protected ExtendedDataEntity[] targetExtDataEntitys;
    /**
     * 字段映射对象
     */
    protected IMappingField mappingField;
    /**
     * 源单分录字段属性
     */
    protected Map<String, DynamicProperty> srcFldPropertys;
    /**
     * 批量请求管理器
     */
    protected BatchRequestManager batchRequestManager;
    /**
     * 转换上下文
     */
    protected ConvertContext context;

    /**
     * 当前批次执行预调用:true
     */
    protected boolean isBatchPreCall;

    /**
     * 依赖的实体集map
     */
    protected DependEntityMap entityMap;
 
    /**
     * 执行赋值之前的验证
     * @return
     */
    protected abstract boolean checkBeforeCalc();
    
    /**
     * 异常处理
     * @param e
     */
    protected abstract void doException(Exception e);
    
    /**
     * 获取源单行对象
     * @param targetExtDataEntity
     * @return
     */
    protected abstract Object getSourceRows(ExtendedDataEntity targetExtDataEntity);

    /**
     * Must be called before prepBillAndCalc, because the loop reads every one of these fields and
     * they start out unset.
     */
    protected void setArgs(ExtendedDataEntity[] targetExtDataEntitys, IMappingField mappingField, Map<String, DynamicProperty> srcFldPropertys, BatchRequestManager batchRequestManager, ConvertContext context, DependEntityMap entityMap) {
        this.targetExtDataEntitys = targetExtDataEntitys;
        this.mappingField = mappingField;
        this.srcFldPropertys = srcFldPropertys;
        this.batchRequestManager = batchRequestManager;
        this.context = context;
        this.entityMap = entityMap;
    }

    /**
     * Returns this so that a caller can chain the mode switch onto the prepBillAndCalc call.
     */
    protected AbstractMappingdFieldValue setBatchPreCall(boolean batchPreCall) {
        this.isBatchPreCall = batchPreCall;
        return this;
    }

    /**
     * 准备：源单对象行 目标单实体
     * 计算：目标单字段值
     */
    protected void prepBillAndCalc() {

        for (ExtendedDataEntity extDataEntity : targetExtDataEntitys) {
            // 是否满足赋值条件
            boolean checkResult = this.checkBeforeCalc();
            if (!checkResult) {
                continue;
            }
            Object sourceRows = this.getSourceRows(extDataEntity);
            // Targets with no source rows are skipped quietly rather than treated as errors.
            if (sourceRows == null) {
                continue;
            }
            try {
                if (isBatchPreCall) {
                    // 批量取值：
                    boolean isPre = this.batchPreCall(this.srcFldPropertys, sourceRows, extDataEntity);
                    // A false result returns from the whole method, so the remaining targets get
                    // no batch pre-call either, because the mapping type applies to all of them.
                    if (!isPre) {
                        // 不支持批量的，直接退出循环:
                        return;
                    }
                } else {
                    this.calcAndMaping(this.srcFldPropertys, sourceRows, extDataEntity);
                }
            } catch (KDBizException e) {
                // 业务异常，直接抛出
                throw e;
            } catch (Exception e) {
                this.doException(e);
            }
        }
    }

    /**
     * 批量预取取值
     *
     * @param srcFldPropertys
     * @param sourceRows
     * @param extDataEntity
     * @return
     */
    private boolean batchPreCall(Map<String, DynamicProperty> srcFldPropertys, Object sourceRows, ExtendedDataEntity extDataEntity) {
        try {
            // Only the ByCondition and Formula conversion types can be split into batch requests;
            // any other type returns false, which stops the batch pass in prepBillAndCalc.
            FieldMapItem fieldMapItem = mappingField.getFieldMap();
            //只有取值和公式才进行批量:排除无法拆分的其它取值方式
            if (fieldMapItem.getFieldConvertType() != FieldConvertType.ByCondition
                    && fieldMapItem.getFieldConvertType() != FieldConvertType.Formula) {
                return false;
            }
            // The source rows must be a List of DynamicObject at this point, because the result of
            // getSourceRows is cast without a check.
            return mappingField.batchPreCall(srcFldPropertys, (List<DynamicObject>) sourceRows, extDataEntity.getDataEntity(),
                    this.batchRequestManager);
        } catch (Exception e) {
            // An exception here is logged and reported as "not supported", so the caller ends its
            // batch loop instead of failing.
            log.error(e);
            return false;
        }
    }

    /**
     * 计算字段映射
     *
     * @param srcFldPropertys
     * @param sourceRows
     * @param extDataEntity
     */
    private void calcAndMaping(Map<String, DynamicProperty> srcFldPropertys,
                               Object sourceRows, ExtendedDataEntity extDataEntity) {
        // 计算并赋值，异常由上一层 prepBillAndCalc() 的 try..catch 处理。
        this.mappingField.calcAndMappingValue(srcFldPropertys,
                (List<DynamicObject>) sourceRows, extDataEntity.getDataEntity(),
                this.batchRequestManager);
    }
}
