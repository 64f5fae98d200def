/*
 * Keeps the selected source bills that satisfy the conversion rule's enabling condition and
 * records the rule against them. doAction takes the bills the reporter still lists as having no
 * rule; if there are none, it skips both the next rule and the next action. runCondition compiles
 * the condition and, unless it is constant true with no grid filters, queries the primary key and
 * every source field used by the expression or the grid filter. It evaluates both executors on
 * each row and maps the matching keys back to the original id objects. filterSelectedRows appends
 * the matching input rows to the rule context's selection, and updateRuleId writes the rule id and
 * name to the reporter for each of those bills.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.baseversion.BasedataVersionManager;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.botp.convert.getvaluemode.GetConstValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

/**
 * 运行转换规则的执行条件，过滤掉不符合执行条件的单据
 * 
 *
 */
public class RunRuleConditionAction extends AbstractConvertAction {
	/**
	 * Resource project name passed to ResManager when loading localized messages.
	 */
	private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

	/**
	 * 构造函数，构造一个运行条件过滤Action
	 * 
	 * 
	 *
	 */
	public RunRuleConditionAction(ConvertContext context, ConvertResultManager resultManager) {
		super(context, resultManager);
	}

	@Override
	protected void doAction() {
		super.doAction();

		//获取尚未匹配到规则的源单id
		Set<Object> srcBillIds = getSrcBillIds();
		if (srcBillIds.isEmpty()) {
			// Skipping the next rule as well means no later rule is tried for this conversion.
			this.resultManager.setSkipNextRule(true);
			this.setSkipNextAction(true);
			return;
		}

		Set<Object> myBillIds = this.runCondition(srcBillIds);

		//过滤选择的单据
		this.filterSelectedRows(myBillIds);
		
		if(ruleContext.getSelectedRows().isEmpty()) {
			this.setSkipNextAction(true);
		}
		
		// Runs after filtering, so only bills that passed this rule's condition get its id and
		// name.
		this.updateRuleId(myBillIds);
	}

	/**
	 * 获取继续操作的源单id列表
	 * 
	 * @return
	 */
	private Set<Object> getSrcBillIds() {
		return new HashSet<Object>(this.resultManager.getReporter().getNoRuleBillIds());
	}

	/**
	 * 对每个实体对象运行运行条件
	 * 
	 * @param srcBillIds
	 */
	private Set<Object> runCondition(Set<Object> srcBillIds) {
	    BasedataVersionManager basedataVersionManagerForRunRule = new BasedataVersionManager();
		
		//生成执行条件计算公式
		CRConditionCompiler runCondCompiler = null;
		ConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();
		try { // 捕获字段删掉后的异常处理
			runCondCompiler = ruleCompiler.compileRunCondition();
		} catch (KDBizException exp) {
			// A missing-field error is rethrown with a readable message; any other error is rethrown
			// as is. The field name is the part of the second error argument before the first
			// full-width comma, or empty if there are fewer than two arguments.
			if(exp.getErrorCode().getCode().equals("bos.fieldNotExist")) {
				KDBizException e = new KDBizException(String.format(ResManager
						.loadKDString("实体[%1$s]转换规则[%2$s]配置有误：规则启用条件中的字段[%3$s]，在源单上已不存在，请修改转换规则",
								"RunRuleConditionAction_0", BOS_MSERVICE_BOTP, new Object[0]),
						this.ruleContext.getRule().getSourceEntityNumber(), this.ruleContext.getRule().getName(),
						exp.getArgs().length > 1 ? exp.getArgs()[1].toString().split("，")[0] : ""));
				throw e;
			}
			throw exp;
		}

		//如果获取不到运行条件的公式，或者是无条件（始终为真），不需要进行过滤
		if (runCondCompiler == null || (runCondCompiler.getGridQFilters().isEmpty()
				&& (runCondCompiler.getExpressionExecuter() instanceof GetConstValue)
				&& (Boolean) ((GetConstValue) runCondCompiler.getExpressionExecuter()).getConstValue())) {
			// Returns the input set itself, so every bill not yet matched to a rule passes.
			return srcBillIds;
		}

		//从数据库查询所有的出相关变量对应的单据数据，仅需要查询相应的字段即可
		List<QFilter> qFilters = new ArrayList<QFilter>();
		BillEntityType srcMainType = this.context.getSourceMainType();
		String entityNumber = srcMainType.getName();
		String pkFieldName = srcMainType.getPrimaryKey().getName();
		Map<String,String> fieldAlias = new HashMap<>();
		List<String> selectFields = new ArrayList<String>();
		// The primary key maps to itself and is selected without an alias, so the alias map
		// already holds one entry and generated aliases start at f1.
		fieldAlias.put(pkFieldName, pkFieldName);
		selectFields.add(pkFieldName);
		
		//构建其他表达式中查询的字段列表
		IGetValueMode expressExecutor = runCondCompiler.getExpressionExecuter();
		// The grid filter executor comes from the rule compiler's rule-condition compiler, not
		// from runCondCompiler; its variables are also added to the query.
		IGetValueMode gridFilterExecutor = this.ruleContext.getRuleCompiler().getRuleCondCompiler().getGridFilterExecuter();
		this.addSourceFields(expressExecutor.getVars(), selectFields, fieldAlias);
		// The second call continues numbering from the current map size and skips keys already
		// aliased, so a field used in both the expression and the grid filter yields one column.
		this.addSourceFields(gridFilterExecutor.getVars(), selectFields, fieldAlias);
                
        // 构建filed中SourceFieldVariable
        Map<String, SourceFieldVariable> fields = buildVarSourceFieldMap(expressExecutor, gridFilterExecutor);
       
        // Receives the select list and alias map before the select string is built, so any columns
        // it adds there are part of the query.
        basedataVersionManagerForRunRule.prepareBasedataPropForVersion(srcMainType,fields, fieldAlias, selectFields);

		// Example: a primary key named id and one referenced field billno give the select string
		// "id,billno f1".
		String selectString = StringUtils.join(selectFields.toArray(), ",");
		QFilter idFilter = new QFilter("id", "in", srcBillIds.toArray());
		qFilters.add(idFilter);
		QFilter[] arrQFilters = new QFilter[qFilters.size()];
		arrQFilters = qFilters.toArray(arrQFilters);
		ORM orm = ORM.create();
		
		//查询相关数据库记录
		DynamicObjectCollection rows = null;
		// try-with-resources closes the DataSet once its rows are copied into a plain collection.
		try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, selectString, arrQFilters)) {
			rows = orm.toPlainDynamicObjectCollection(ds);
		}
		
		//获取映射后字段的数据类型
		Map<String, DynamicProperty> fieldPropertys = new HashMap<String, DynamicProperty>(fieldAlias.size());
		// Each variable key, including the primary key, is paired with the property of its aliased
		// column, so the executors can read a row by variable key.
		IDataEntityType dType = rows.getDynamicObjectType();
		for (Map.Entry<String, String> aliasItem : fieldAlias.entrySet()) {
			String fldKey = aliasItem.getKey();
			String fldAlias = aliasItem.getValue();
			DynamicProperty property = (DynamicProperty) dType.getProperties().get(fldAlias);
			fieldPropertys.put(fldKey, property);
		}
		this.ruleContext.getMulbasedataParaManager().collectMulbasedataNumberForRunRule(runCondCompiler, expressExecutor.getVars(), fieldPropertys, rows);

		//为计算表达式设置字段取值字段与获取数据的函数
		basedataVersionManagerForRunRule.setGetValueFuncToValueModel(fieldPropertys, expressExecutor);
		basedataVersionManagerForRunRule.setGetValueFuncToValueModel(fieldPropertys, gridFilterExecutor);

		// The queried key may differ in Java type from the selected-row ids, so matches are made
		// on the string form and the original id object is returned; for example, a queried 1001
		// and a reported "1001" both map to "1001". This keeps later contains() checks against
		// selected-row keys working.
		Map<String, Object> memIdSet = new HashMap<String, Object>(srcBillIds.size());
		for (Object id : srcBillIds) {
			String idString = String.valueOf(id);
			memIdSet.put(idString, id);
		}

		//执行表达式计算，过滤出符合运行条件的ID
		Set<Object> myBillIds = new HashSet<Object>();
		for (DynamicObject row : rows) {
			// A row passes only if both the expression and the grid filter yield true; a null
			// result would throw on unboxing.
			if ((Boolean) expressExecutor.getValue(fieldPropertys, row)
					&& (Boolean) gridFilterExecutor.getValue(fieldPropertys, row)) {
				Object billId = row.get(pkFieldName);
				String idString = String.valueOf(billId);
				Object memBillId = memIdSet.get(idString);
				myBillIds.add(memBillId);
			}
		}

		return myBillIds;
	}

	/**
     * 构建filed中SourceFieldVariable
     * @param expressExecutor
     * @param gridFilterExecutor
     * @return  Map<String, SourceFieldVariable>
     */
    private Map<String, SourceFieldVariable> buildVarSourceFieldMap(IGetValueMode expressExecutor,
        IGetValueMode gridFilterExecutor) {
        Map<String, SourceFieldVariable> fields = new HashMap<String, SourceFieldVariable>();
        if (expressExecutor != null) {
            for (IVariableMode var : expressExecutor.getVars()) {
                // If an expression variable and a grid-filter variable share a key, the first one
                // found is kept.
                if (var instanceof SourceFieldVariable && !fields.containsKey(var.getVar())) {
                    fields.put(var.getVar(), (SourceFieldVariable) var);
                }
            }
        }
        if (gridFilterExecutor != null) {
            for (IVariableMode var : gridFilterExecutor.getVars()) {
                if (var instanceof SourceFieldVariable && !fields.containsKey(var.getVar())) {
                    fields.put(var.getVar(), (SourceFieldVariable) var);
                }
            }
        }
        return fields;
    }

    /**
	 * 过滤选择的单据
	 * 
	 * @param myBillIds
	 */
	private void filterSelectedRows(Set<Object> myBillIds) {
		List<ListSelectedRow> selectedRows = null;
		// Rows come from the original input args, not from the rule context, and matching rows are
		// appended without clearing it. Push reads PushArgs; any other operation type is cast to
		// DrawArgs.
		if (context.getConvertOpType() == ConvertOpType.Push) {
			selectedRows = ((PushArgs) context.getInputArgs()).getSelectedRows();
		} else {
			selectedRows = ((DrawArgs) context.getInputArgs()).getSelectedRows();
		}
		for (ListSelectedRow selectedRow : selectedRows) {
			Object billId = selectedRow.getPrimaryKeyValue();
			if (myBillIds.contains(billId)) {
				//把符合执行条件的行返回出去供后续使用
				this.ruleContext.getSelectedRows().add(selectedRow);
			}
		}
	}

	/**
	 * 更新识别到的单据的规则
	 * 
	 * @param myBillIds
	 */
	private void updateRuleId(Set<Object> myBillIds) {
		String ruleId = this.ruleContext.getRule().getId();
		String ruleName = this.ruleContext.getRule().getName().toString();

		ConvertReportManager reportManager = this.resultManager.getReporter();
		for (Object billId : myBillIds) {
			reportManager.updateRuleId(billId, ruleId, ruleName);
		}
	}

	/**
	 * 添加表达式涉及的源单的字段
	 * 
	 * @param vars
	 * @param selectFldStrings
	 * @param fieldAlias
	 */
	private void addSourceFields(List<IVariableMode> vars, List<String> selectFldStrings,
			Map<String, String> fieldAlias) {
		// The index starts at the current map size, so aliases continue after those added by an
		// earlier call and never repeat.
		int fieldIndex = fieldAlias.size();
		for (IVariableMode var : vars) {
			if (var instanceof SourceFieldVariable && !fieldAlias.containsKey(var.getVar())) {
				SourceFieldVariable srcField = (SourceFieldVariable) var;
				String fldAlias = "f" + Integer.toString(fieldIndex);
				// Each select entry is the full property name followed by its alias, such as
				// "billno f1".
				String selectFldString = srcField.getFullPropName() + " " + fldAlias;
				selectFldStrings.add(selectFldString);
				fieldAlias.put(var.getVar(), fldAlias);
				fieldIndex++;
			}
		}
	}
}
