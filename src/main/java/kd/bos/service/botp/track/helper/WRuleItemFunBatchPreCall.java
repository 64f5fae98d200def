/*
 * Before a batch of linked rows is evaluated, asks the condition and formula executors of each
 * applicable rule item to pre-call their functions in batch. The row context is switched to each
 * row first. For each pair of source and target ids it records whether any pre-call happened. A
 * key that recorded none is skipped for later rows. Any exception is logged and swallowed, so the
 * normal per-row evaluation still runs.
 */
package kd.bos.service.botp.track.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.formula.RowDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.bizentity.Row;
import kd.bos.service.botp.track.getvaluemode.ReplaceVerValue;

public class WRuleItemFunBatchPreCall {
	private static Log log = LogFactory.getLog(WRuleItemFunBatchPreCall.class);
    public static void createWRulePreCall(List<Row> rows,RowDataModel rowDataModel,
			  							  Map<Long,WRuleCompiler> currRuleVers,
			  							  LinkItemContext linkItemContext){
    	try{
    		Map<String, Boolean> preCallMap = new HashMap<>(16);//不需要执行关联分录函数预调用，直接判断上次
    		for(Row row:rows){
	    		//用源行和目标行标识作为预调用缓存项目的键
    			String key = getKey(row);
    			// Only keys that recorded false are skipped; a key that recorded true runs again.
    			if (preCallMap.get(key) != null && preCallMap.get(key) == false) {
					continue;
				}
    			//行上下文切换，否则快速预调用无法获取正确的行数据；
	    		rowDataModel.setRowContext(row.getLinkEntryRow());
	    		boolean isCreateWRulePreCall = false;
	    		for(WRuleCompiler ruleCompiler:currRuleVers.values()){
	    			for(WRuleItemCompiler itemCompiler:ruleCompiler.getItems().values()){
	    				// Every item is visited, even after one succeeds, so all items get their
	    				// pre-call.
	    				if (createWRulePreCall(linkItemContext, rowDataModel, itemCompiler)) {
	    					isCreateWRulePreCall = true;
	    				}
	    			}
	    		}
	    		preCallMap.put(key,isCreateWRulePreCall);
    		}
    	}catch(Exception e){//有异常时忽略，按正常流程进行
    		log.error(e);
    	}
    }
	private static String getKey(Row row) {
		StringBuilder stringBuilder = new StringBuilder();
		// Ids are concatenated with no separator.
		stringBuilder.append(row.getSId().getMainTableId());
		stringBuilder.append(row.getSId().getTableId());
		stringBuilder.append(row.getId().getMainTableId());
		stringBuilder.append(row.getId().getTableId());
		return stringBuilder.toString();
	}
	private static boolean createWRulePreCall(LinkItemContext linkItemContext,RowDataModel rowDataModel,
											  WRuleItemCompiler itemCompiler) {
		// Items cancelled by a plug-in, disabled items, and items whose target entity is outside
		// this link context are not pre-called.
		if (itemCompiler.isCancelByPlug() || itemCompiler.getItem().isDisabled() 
				|| !linkItemContext.getTargetEntityKeys().contains(itemCompiler.getTargetEntityKey())) {
			return false;
		}
		// The formula is pre-called only when neither condition executor pre-called anything.
		return checkWriteConditionPreCall(itemCompiler, rowDataModel)
				|| calcFormulaPreCall(itemCompiler, rowDataModel);
	}

	/**
	 * 计算公式，获取函数并进行预调用
	 * 
	 * @param rowDataModel 目标单当前关联分录行上下文
	 */
	private static boolean calcFormulaPreCall(WRuleItemCompiler itemCompiler, RowDataModel rowDataModel)
	{
		ReplaceVerValue replaceVerValue = itemCompiler.getReplaceVerValue();
		return itemCompiler.getFormulaExecuter().batchPreCall(rowDataModel,replaceVerValue);
	}
	/**
	 * 检查反写条件，获取函数并进行预调用
	 * 
	 * @param rowDataModel 目标单当前关联分录行上下文
	 * @return true=反写范围或反写表达式执行了预调用，false=均未执行预调用
	 */
	private static boolean checkWriteConditionPreCall(WRuleItemCompiler itemCompiler, RowDataModel rowDataModel) {
		// The expression is pre-called only when the range filter reported no pre-call.
		if (!itemCompiler.getGridFilterExecuter().batchPreCall(rowDataModel)
				&& !itemCompiler.getExpressionExecuter().batchPreCall(rowDataModel)) {
			return false;
		}
		return true;
	}

}
