/*
 * Maps values into target fields that depend on other entities, one dependent entity map after
 * another. For each map a new batch-request manager is created, every mapped target field is
 * computed in two passes over the target entities of its entity type, and then that map's batched
 * requests are run. If basedata was not assigned to the target organization, the next action is
 * flagged to be skipped and a break message is added to the report.
 */
package kd.bos.service.botp.convert.actions;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.compiler.DependEntityMap;
import kd.bos.service.botp.convert.mapping.IMappingField;

public class MappingDependFieldAction extends AbstractConvertAction {
    private static final Log log = LogFactory.getLog(MappingDependFieldAction.class);
    /**
     * Overwritten for each dependent entity map, so the field computations and the batch requests
     * of one map share a manager that is never reused for the next map.
     */
    private BatchRequestManager batchRequestManager;

    public MappingDependFieldAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        ExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();
        // The batch is run at the end of each iteration, so requests queued while computing one
        // map's fields are sent before the next map is handled.
        for (DependEntityMap entityMap : ruleContext.getRuleCompiler().getDependEntityMaps().values()) {
            createBatchRequestHandlers(entityMap);
            Map<String, DynamicProperty> srcFldPropertys = entityMap.getSrcFldPropertys();
            for (Entry<EntityType, List<IMappingField>> entityItem : entityMap.getTargetFields().entrySet()) {
                EntityType entityType = entityItem.getKey();
                List<IMappingField> mappingFields = entityItem.getValue();
                ExtendedDataEntity[] targetExtDataEntitys = targetExtDataSet.FindByEntityKey(entityType.getName());
                for (IMappingField mappingField : mappingFields) {
                    // The first pass, with pre-call on, lets the field queue its lookups on the
                    // shared manager; the second pass computes and assigns the values.
                    MappingDependFieldValue mappingDependFieldValue = new MappingDependFieldValue(targetExtDataEntitys, mappingField, srcFldPropertys, batchRequestManager, getContext(), entityMap);
                    // 1. 批量预调用
                    mappingDependFieldValue.setBatchPreCall(true).prepBillAndCalc();
                    // 2. 正式计算并赋值
                    mappingDependFieldValue.setBatchPreCall(false).prepBillAndCalc();
                }
            }
            // Runs once per dependent map, after every mapped field of that map has had both
            // passes.
            doBatchRequests();
        }
    }

    private void createBatchRequestHandlers(DependEntityMap entityMap) {
        batchRequestManager = new BatchRequestManager();
        batchRequestManager.initialize(ruleContext, ruleResultManager, entityMap);
    }

    /**
     * Order: set basedata values, check organization assignment, run the after-basedata step, then
     * set referenced-bill values.
     */
    private void doBatchRequests() {
        batchRequestManager.batchSetBasedataValue();

        if (batchRequestManager.getBatchOrgSepr().isFail()) {
            // The failure only flags the next action to be skipped and adds a break message; the
            // remaining batch steps below still run.
            setSkipNextAction(true);
            resultManager.getReporter().addBreakMessage(ruleContext.getRule(), ResManager.loadKDString("基础资料未分配给目标组织",
                    "MappingDependFieldAction_1", "bos-mservice-botp", new Object[0]));
        }

        // 基础资料阶段-(分配组织,默认值,前置)执行后
        batchRequestManager.batchAfterSetBasedataValue();

        // 引用单据阶段
        batchRequestManager.batchSetRefBillValue();

    }
}
