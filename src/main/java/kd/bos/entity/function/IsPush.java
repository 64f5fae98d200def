/*
 * Reports whether the current bill, or chosen entry rows, have been pushed to downstream bills, as
 * recorded by the tracker service. call requires a Long primary key on the main entity, climbs
 * from the active row to the main entity to get the bill id, and reads the same entrykey,
 * parentindex, rowindex and levelId validation variables as IsDraw. With row indices it asks the
 * tracker about each row and records validation errors. Otherwise it checks the whole bill; in
 * validation mode the downstream bills of every bill in the validated set are loaded in one call
 * and cached in the context's local variables.
 */
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateExpressionContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class IsPush implements BOSUDFunction {
	
	/**
	 * Local-variable key under which the bill-to-target-rows map is cached for one validation
	 * context.
	 */
	private static final String VAR_KEY_TARGET_BILLS = "Is_Push_TargetBills";
	private ExpressionContext expContext;

	public IsPush() {}

	public IsPush(ExpressionContext expContext) {
		this.expContext = expContext;
	}
	
	@Override
	public BOSUDFunction getInstance(ExpressionContext expContext) {
		return new IsPush(expContext);
	}

	@Override
	public Object call(Object... args) {
		BOSExpressionContext bosExpContext = (BOSExpressionContext) expContext;
		
		ISimpleProperty primaryKey = bosExpContext.getRowDataModel().getMainEntityType().getPrimaryKey();
		// Bills without a Long key return false, because the bill and row keys are later cast to
		// Long.
		if (primaryKey == null || !(primaryKey instanceof LongProp)) {
			return Boolean.FALSE;
		}

		String entryKey = null;
		int parentIndex = 0;
		List<Integer> rowIndex = new ArrayList<>();
		if(bosExpContext instanceof ValidateExpressionContext) {
			entryKey = ((ValidateExpressionContext)bosExpContext).getValidateContext().getOption().getVariables().get("entrykey");
		}
		int levelId = 0;
		if (StringUtils.isNotBlank(entryKey)) {
			String parentIndexStr = ((ValidateExpressionContext)bosExpContext).getValidateContext().getOption().getVariableValue("parentindex");
			if (StringUtils.isNotBlank(parentIndexStr)) {
				parentIndex = Integer.parseInt(parentIndexStr);
			}

			String rowIndexStr = ((ValidateExpressionContext)bosExpContext).getValidateContext().getOption().getVariableValue("rowindex");
			if (StringUtils.isNotBlank(rowIndexStr)) {
				rowIndex.addAll(SerializationUtils.fromJsonStringToList(rowIndexStr, Integer.class));
			}
			
			String levelIdStr = ((ValidateExpressionContext)bosExpContext).getValidateContext().getOption().getVariableValue("levelId");
			if (StringUtils.isNotBlank(levelIdStr)) {
				levelId = Integer.parseInt(levelIdStr);
			}
		}
		
		String entityNumber = bosExpContext.getRowDataModel().getMainEntityType().getName();
		DynamicObject activeRow = (DynamicObject) bosExpContext.getRowDataModel().getActiveRow();
		// 获取单据
		Long billId = null;
		//如果当前是在分录页面，这里获取到当前的activeRow可能是分录行，无法获取其父的pk，所以要向上取，直取到主实体
		while (activeRow != null && !(activeRow.getDataEntityType() instanceof MainEntityType)) {
			activeRow = (DynamicObject) activeRow.getParent();
		}
		// If no main-entity ancestor is found, billId stays null and the call returns false.
		if (activeRow != null) {
			billId = (Long) activeRow.getPkValue();
		}
		// A bill whose key value is null cannot be tracked, so it is reported as not pushed.
		if (billId == null) {
			return Boolean.FALSE;
		}
		
		// rowIndex is only filled when entrykey was set, which implies a
		// ValidateExpressionContext, so the cast holds.
		if (!rowIndex.isEmpty()) {
			return isRowPush((ValidateExpressionContext)bosExpContext,activeRow,entityNumber,entryKey,parentIndex,rowIndex,levelId);
		} else {
			//单据无关联分录的下推
			return isPush(entityNumber,billId);
		}
	}

	/**
	 * 指定校验一行数据
	 * @param bosExpContext
	 * @param entryKey 分录的key
	 * @param parentIndex 父行索引
	 * @param rowIndex 行序号
	 * @return
	 */
	private boolean isRowPush(ValidateExpressionContext bosExpContext,DynamicObject dataEntity,String entityNumber,String entryKey,
			int parentIndex,List<Integer> rowIndex,int levelId) {
		
		// entryKey is resolved on the main entity type; for a sub-entry the rows come from the
		// parent entry row at parentIndex.
		IDataEntityProperty entryType = ((EntityType)dataEntity.getDataEntityType()).findProperty(entryKey);
		DynamicObjectCollection linkEntryRows = null;
		if(entryType instanceof EntryProp && ((EntryProp) entryType).getItemType() instanceof SubEntryType) {
			DynamicObjectCollection entryrows = dataEntity.getDynamicObjectCollection(entryType.getParent().getName());
			// An empty parent entry or an out-of-range parentIndex gives false and records no
			// error.
			if(entryrows.isEmpty() || parentIndex >= entryrows.size()) {
				return false;
			}
			linkEntryRows = entryrows.get(parentIndex).getDynamicObjectCollection(entryType);
		}else {
			linkEntryRows = dataEntity.getDynamicObjectCollection(entryType);
		}
		
		boolean existConvertLink = false;
		List<OperateErrorInfo> operateErrorInfos = new ArrayList<OperateErrorInfo>(10);
		for(Integer rk : rowIndex) {
			if(rk < linkEntryRows.size()) {
				// Each in-range row asks the tracker using the bill id and that row's key; rows
				// past the end are skipped, and the message is 1-based.
				if(BFTrackerServiceHelper.isPush(entityNumber, entryKey, (Long)dataEntity.getPkValue(), (Long)linkEntryRows.get(rk).getPkValue())) {
					OperateErrorInfo errorInfo = new OperateErrorInfo();
					errorInfo.setPkValue(dataEntity.getPkValue());
					errorInfo.setLevel(ErrorLevel.valueOf(levelId));
					errorInfo.setMessage(String.format(ResManager.loadKDString("第%s行：存在关联关系。","IsPush_0", "bos-botp-business", new Object[0]),rk+1));
					operateErrorInfos.add(errorInfo);
					existConvertLink = true;
				}
			}
		}
		// All matching rows share one failed ValidateResult stored under the key "ExistPushLink".
		if (existConvertLink) {
			//单据内的校验
			ValidateResult validateResult = new ValidateResult();
			validateResult.setSuccess(false);
			validateResult.setAllErrorInfo(operateErrorInfos);
			bosExpContext.getValidateContext().getValidateResults().addValidateError("ExistPushLink", validateResult);
		}
		return existConvertLink;
	}
	
	@Override
	public String getName() {
		return "IsPush";
	}
	
	private boolean isPush(String entityNumber,Long billId) {
		boolean isPush = false;
		if(expContext instanceof ValidateExpressionContext) {
			//校验模式下要优化性能，需要先批量处理这些单据
			ValidateExpressionContext validateExpressionContext = (ValidateExpressionContext)expContext;
			@SuppressWarnings("unchecked")
			Map<Long, List<BFRow>> targetBills = (Map<Long, List<BFRow>>)validateExpressionContext.getLoaclVars().get(VAR_KEY_TARGET_BILLS);
			// The first call in a validation context builds the cache, and later calls for other
			// bills reuse it; e.g. validating 3 bills makes one findDirtTargetBills call with 3
			// ids.
			if(targetBills == null) {
				ExtendedDataEntity[] billHeads = validateExpressionContext.getValidateContext().getExtendedDataEntitySet().FindByEntityKey(entityNumber);
				Long[] billIds = new Long[billHeads.length];
				for(int i=0; i<billHeads.length; i++) {
					billIds[i] = (Long)billHeads[i].getDataEntity().getPkValue();
				}
				targetBills = BFTrackerServiceHelper.findDirtTargetBills(entityNumber, billIds);
				validateExpressionContext.getLoaclVars().put(VAR_KEY_TARGET_BILLS, targetBills);
			}
			// A bill missing from the map or mapped to an empty list counts as not pushed.
			List<BFRow> list = targetBills.get(billId);
			return list != null && !list.isEmpty();
		}else {
			// Outside validation, each bill is checked with a separate tracker query.
			isPush = BFTrackerServiceHelper.isPush(entityNumber,billId);
		}
		return isPush;
	}
}
