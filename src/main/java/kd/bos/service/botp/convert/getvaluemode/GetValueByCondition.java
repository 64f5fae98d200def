/*
 * Chooses a target value by walking ordered condition/value pairs and returning the value of the
 * first pair whose condition is true. The constructor compiles the configured items, sorted by
 * seq, into a condition handler and a value handler each, and then appends a final always-true
 * pair that yields the default value. Both getValue overloads walk this same list. batchPreCall
 * forwards to both handlers of every pair so their batch functions can be queued ahead of
 * evaluation.
 */
package kd.bos.service.botp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditionType;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.var.IVariableMode;

/**
 * 按条件获取值
 */
public class GetValueByCondition extends AbstractGetValueMode {

	protected SingleRuleContext ruleContext;
	private CRValByConditions valByConditions;
	private Object defValue;

	/**
	 * Gathers the variables of every condition and value handler in item order; duplicates are
	 * kept.
	 */
	protected List<IVariableMode> vars = new ArrayList<>();
	protected List<Tuple<IGetValueMode, IGetValueMode>> getValueHandlers = new ArrayList<>();

	public GetValueByCondition(SingleRuleContext ruleContext, CRValByConditions valByConditions, Object defValue) {
		this.ruleContext = ruleContext;
		this.valByConditions = valByConditions;
		this.defValue = defValue;

		compile();
	}

	public CRValByConditions getValByConditions() {
		return this.valByConditions;
	}

	public List<IVariableMode> getVars() {
		return this.vars;
	}

	public List<Tuple<IGetValueMode, IGetValueMode>> getValueHandlers() {
		return this.getValueHandlers;
	}

	public Object getDefValue() {
		return this.defValue;
	}

	public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
	
		// Starts from defValue, although after compile the list always ends with an always-true
		// pair, so the loop normally ends on a match.
		Object value = defValue;
		
		for (Tuple<IGetValueMode, IGetValueMode> tuple : this.getValueHandlers) {
			// The condition handler must return a non-null Boolean; unboxing null throws a
			// NullPointerException.
			if ((boolean) tuple.item1.getValue(fldProperties, sourceRow)) {
				value = tuple.item2.getValue(fldProperties, sourceRow);
				break;
			}
		}
		
		return value;
	}

	@Override
	public boolean batchPreCall(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		boolean preCall = false;
		for (Tuple<IGetValueMode, IGetValueMode> tuple : this.getValueHandlers) {
			//执行预判断
			boolean preCallL = tuple.item1.batchPreCall(fldProperties, sourceRow);
			//执行预赋值
			boolean preCallF = tuple.item2.batchPreCall(fldProperties, sourceRow);
			
			if(preCallL || preCallF){
				preCall = true;
			}
		}
		// True when at least one handler queued batch parameters.
		return preCall;
	}

	@Override
	public Object getValue(Map<String, String> fldAlias, Row row) {
		Object value = defValue;
		for (Tuple<IGetValueMode, IGetValueMode> tuple : getValueHandlers) {
			if ((boolean) tuple.item1.getValue(fldAlias, row)) {
				value = tuple.item2.getValue(fldAlias, row);
				break;
			}
		}

		return value;
	}

	/**
	 * Clears the handler list, but vars is only appended to.
	 */
	private void compile() {
		this.getValueHandlers.clear();

		// With no items, the only pair is the default one, so every row gets defValue.
		if (valByConditions == null || valByConditions.getItems().isEmpty()) {
			getValueHandlers.add(buildGetDefValueTuple());
			return;
		}
		
		List<CRValByCondition> items = new ArrayList<>();
		// Copies the items so sorting does not reorder the configuration's own list.
		items.addAll(valByConditions.getItems());
		// Ascending by seq, so items with seq 3, 1 and 2 are tested in the order 1, 2, 3.
		items.sort((o1, o2) -> (o1.getSeq() - o2.getSeq()));
		for (CRValByCondition item : items) {
			IGetValueMode conditionHandler = null;
			IGetValueMode valueHandler = null;
			
			conditionHandler = buildConditionHandler(item);
			valueHandler = buildValueHandler(item);
			 

			this.vars.addAll(conditionHandler.getVars());
			this.vars.addAll(valueHandler.getVars());
			getValueHandlers.add(new Tuple<IGetValueMode, IGetValueMode>(conditionHandler, valueHandler));
		}		
		
		getValueHandlers.add(buildGetDefValueTuple());
	}
	
	
	protected IGetValueMode buildConditionHandler(CRValByCondition item) {
		// A missing condition or the Others type yields a condition that is always true, so such
		// an item matches every row that reaches it and hides all later items.
		if (item.getCondition() == null || item.getSelectType() == CRValByConditionType.Others) {
			return new GetConstValue(Boolean.TRUE);
		}
		
		String condition = item.getCondition().buildFullFormula(ruleContext.getContext().getSourceMainType());
		// A condition that builds to blank text is also treated as always true.
		if(StringUtils.isBlank(condition)) {
			return new GetConstValue(Boolean.TRUE);
		}else {
			return new GetConditionValue(ruleContext, condition);
		}		
	}
	
	
	protected IGetValueMode buildValueHandler(CRValByCondition item) {
		// A missing or blank formula makes the item yield the target field's default value.
		if (item.getFormula() == null) {
			return new GetConstValue(defValue);
		}
		String formula = item.getFormula().getExpression();
		
		if(StringUtils.isBlank(formula)) {
			return new GetConstValue(defValue);
		}
		return new GetFormulaValue(ruleContext, formula);		
	}

	/**
	 * Appended last so a row matching no item still gets the default value.
	 */
	private Tuple<IGetValueMode, IGetValueMode> buildGetDefValueTuple() {
		IGetValueMode condition = new GetConstValue(Boolean.TRUE);
		IGetValueMode value = new GetConstValue(defValue);
		return new Tuple<IGetValueMode, IGetValueMode>(condition, value);
	}	
	
}
