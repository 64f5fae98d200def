/*
 * Maps source field values into the target bill for the link entity map. Each mapped field is
 * computed in two passes that share one batch-request manager; the queued basedata and
 * referenced-bill requests are then run in one batch, the target heads' references are loaded, and
 * plugins get the after-field-mapping event with the target set and source field properties. A
 * failed organization check for basedata or bills flags the next action to be skipped and adds a
 * break message.
 */
package kd.bos.service.botp.convert.actions;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.mapping.IMappingField;

/**
 * 字段映射。
 */
public class MappingFieldAction extends AbstractConvertAction {
	private static final Log log = LogFactory.getLog(MappingFieldAction.class);
	/**
	 * Set at the start of doAction; createBatchRequestHandlers reads it, so it must be assigned
	 * before that call.
	 */
	private LinkEntityMap linkEntityMap = null;
	private BatchRequestManager batchRequestManager;

	public MappingFieldAction(ConvertContext context, ConvertResultManager resultManager) {
		super(context, resultManager);
	}

	@Override
	protected void doAction() {
		super.doAction();
		linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();
		Map<String, DynamicProperty> srcFldPropertys = linkEntityMap.getSrcFldPropertys();
		ExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();

		// One manager serves every mapped field of every target entity type, so all their lookups
		// are sent together in doBatchRequest.
		createBatchRequestHandlers();

		// 字段映射
		for (Entry<EntityType, List<IMappingField>> entityItem : linkEntityMap.getTargetFields().entrySet()) {
			EntityType entityType = entityItem.getKey();
			List<IMappingField> mappingFields = entityItem.getValue();
			ExtendedDataEntity[] targetExtDataEntitys = targetExtDataSet.FindByEntityKey(entityType.getName());
			for (IMappingField mappingField : mappingFields) {
				// The dependent map argument is null because these fields come from the link map,
				// whose source rows are read from the ConvertSource value.
				MappingFieldValue mappingFieldValue = new MappingFieldValue(targetExtDataEntitys, mappingField,
						srcFldPropertys, batchRequestManager, getContext(), null);
				// 1. 批量预调用
				mappingFieldValue.setBatchPreCall(true).prepBillAndCalc();
				// 2. 正式计算并赋值
				mappingFieldValue.setBatchPreCall(false).prepBillAndCalc();
			}
		}
		// 字段映射阶段-批量取值
		doBatchRequest();

		// Fired only after the batch steps and reference loading, so plugins see the target
		// entities with batched values filled in.
		AfterFieldMappingEventArgs eventArgs = new AfterFieldMappingEventArgs(targetExtDataSet, srcFldPropertys);
		ruleContext.getPlugInProxy().fireAfterFieldMappingr(eventArgs);
	}

	private void createBatchRequestHandlers() {
		batchRequestManager = new BatchRequestManager();
		batchRequestManager.initialize(ruleContext, ruleResultManager, linkEntityMap);
	}

	/**
	 * Order: basedata values, organization check, referenced-bill values, bill check, loading of
	 * reference objects, then the after-basedata step.
	 */
	private void doBatchRequest() {
		batchRequestManager.batchSetBasedataValue();
		if (batchRequestManager.getBatchOrgSepr().isFail()) {
			// A failure here only flags the next action to be skipped; the referenced-bill step
			// below still runs.
			setSkipNextAction(true);
			resultManager.getReporter().addBreakMessage(ruleContext.getRule(), ResManager.loadKDString("基础资料未分配给目标组织",
					"MappingFieldAction_0", "bos-mservice-botp", new Object[0]));
		}
		// 引用单据阶段
		batchRequestManager.batchSetRefBillValue();
		if (batchRequestManager.getBatchRefBill().isFail()) {
			setSkipNextAction(true);
			resultManager.getReporter().addBreakMessage(ruleContext.getRule(), ResManager.loadKDString("单据未分配给目标组织",
					"MappingFieldAction_2", "bos-mservice-botp", new Object[0]));
		}

		// Loads references after basedata and referenced-bill values are set and before the
		// after-basedata step.
		loadReferenceObject();

		// 基础资料阶段-(分配组织,默认值,前置)执行后
		batchRequestManager.batchAfterSetBasedataValue();
	}

	// 批量加载目标单据的引用属性
	private void loadReferenceObject() {
		// Only head entities of the target entity number are collected; their data entities are
		// loaded in one batch call against the target main type.
		ExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();
		ExtendedDataEntity[] headObjs = targetExtDataSet.FindByEntityKey(context.getInputArgs().getTargetEntityNumber());
		DynamicObject[] objs = new DynamicObject[headObjs.length];
		for (int i = 0; i < headObjs.length; i++) {
			objs[i] = headObjs[i].getDataEntity();
		}
		BusinessDataReader.loadRefence(objs, context.getTargetMainType());
	}

}
