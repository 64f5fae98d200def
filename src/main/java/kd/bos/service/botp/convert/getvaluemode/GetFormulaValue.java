/*
 * Evaluates a spreadsheet-style formula against source bill data to produce a target field value.
 * The constructor builds an expression context from the rule context and compiles the formula
 * once, collecting its variables and the names of the user-defined functions it calls. Each
 * batchPreCall adds batch function parameters found for one row to a shared set. The first
 * getValue that finds that set non-empty runs all of them in one batch call and stores the results
 * in the context. Every getValue then sets the active row, reads variable values through the
 * context, creates function instances and runs the formula. The Row overload bypasses the context
 * and functions and reads variables straight from the row.
 */
package kd.bos.service.botp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.BatchFuncParser;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;
import kd.bos.service.botp.convert.var.UnknowVariable;

/**
 * 获取公式值
 */
public class GetFormulaValue extends AbstractGetValueMode {

	private static Log log = LogFactory.getLog(GetFormulaValue.class);

	protected String formula;
	protected SingleRuleContext ruleContext;
	protected FunctionManage funcLib;
	protected CRExpressionContext expContext;
	/**
	 * compileFormula appends to this list and to funcs without clearing them, so after setFormula
	 * they still hold entries from the earlier formula.
	 */
	protected List<IVariableMode> vars = new ArrayList<>();
	protected Set<String> funcs = new HashSet<>();
	protected Expr expr;

	//批量参数执行
	protected Set<BatchFuncRunParam> batchFuncRunParams = new HashSet<>(8);

	/**
	 * Once true, funBatchCall does nothing more, so parameters queued after the first batch run
	 * are not executed.
	 */
	protected boolean isFunBatchCall;

	public GetFormulaValue(SingleRuleContext ruleContext, String formula) {
		this.ruleContext = ruleContext;
		this.funcLib = ruleContext.getFuncLib();
		this.expContext = new CRExpressionContext(ruleContext.getContext().getSourceMainType(),
				ruleContext.getContext().getTargetMainType(), ruleContext.getRule());

		expContext.setConvertServiceArgs(ruleContext.getContext().getInputArgs());
		expContext.setOption(ruleContext.getContext().getOption());
		expContext.setLocalCache(ruleContext.getExpLocalCache());

		// Must come after ruleContext is assigned, because compileFormula reads the source main
		// type from it.
		compileFormula(formula);
	}

	public void setFormula(String formula) {
		compileFormula(formula);
	}

	public String getFormula() {
		return this.formula;
	}

	public List<IVariableMode> getVars() {
		return this.vars;
	}

	public Set<String> getFuncs() {
		return this.funcs;
	}

	public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		expContext.setActiveRow(sourceRow);
		expContext.setFldProperties(fldProperties);

		// Runs after the active row and field properties are set, since the batch call reads them
		// from expContext.
		funBatchCall();

		Map<String, Object> ctx = getVarValues(expContext);
		BOSUDFunction[] funcInstances = createUDFunctions(expContext);
		ruleContext.getMulbasedataParaManager().getCollection(ctx, vars, sourceRow.get("id"), expr);

		return FormulaEngine.execExcelFormula(expr, ctx, funcInstances);
	}

	/**
	 * If no parameters are queued the flag stays false, so every later getValue checks again. On
	 * an exception the error is logged and the flag is still set, so the batch is not retried for
	 * each row and formulas run without batch results.
	 */
	private void funBatchCall() {
		try {
			if (isFunBatchCall) {
				return;
			}
			BatchFuncParser batchFuncParser = new BatchFuncParser();
			if (batchFuncRunParams != null && batchFuncRunParams.size() > 0) {
				Map<BatchFuncRunParam, Object> batchCallResult = batchFuncParser.batchCall(batchFuncRunParams, expContext, funcLib);
				expContext.setBatchRunResult(batchCallResult);
				isFunBatchCall = true;
			}
		} catch (Exception e) {
			log.error(e);
			isFunBatchCall = true;
		}
	}

	@Override
	public boolean batchPreCall(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		expContext.setActiveRow(sourceRow);
		expContext.setFldProperties(fldProperties);

		//批量参数预调
		BatchFuncParser batchFuncParser = new BatchFuncParser();
		// The formula text is parsed again on every call; the compiled expr is not reused here.
		BOSExpression expression = new BOSExpression(this.formula);
		Set<BatchFuncRunParam> batchFuncRunParamsSet = batchFuncParser.preCall(expression, expContext, funcLib);
		// Returns false when nothing needs a batch call, leaving the shared set unchanged.
		if(batchFuncRunParamsSet == null || batchFuncRunParamsSet.size() == 0){
			return false;
		}
		batchFuncRunParams.addAll(batchFuncRunParamsSet);
		return true;
	}

	public Object getValue(Map<String, String> fldAlias, Row row) {
		Map<String, Object> ctx = getVarValues(fldAlias, row);

		// No function instances are supplied on this path, unlike the DynamicObject overload.
		return FormulaEngine.execExcelFormula(this.expr, ctx, new BOSUDFunction[0]);
	}

	protected  Object getSingleFieldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, IVariableMode var) {
		return var.getValue(fldProperties, sourceRow);
	}

	protected  Object getSingleFieldValue(Map<String, String> fldAlias, Row row, IVariableMode var) {
		return var.getValue(fldAlias, row);
	}
	

	/**
	 * Extraction and parsing failures, including any Throwable, are wrapped in a KDBizException
	 * whose localized message names the formula and the cause. Variables are built only after
	 * parsing succeeds.
	 */
	protected void compileFormula(String formula) {
		this.formula = formula;
		String[] varStrings = new String[0];
		try {
			varStrings = FormulaEngine.extractVariables(this.formula);
			this.expr = FormulaEngine.parseFormula(this.formula);
			
			UDFunctionVisitor funVisitor = new UDFunctionVisitor();
			expr.accept(funVisitor);
			funcs.addAll(funVisitor.getFuncNames());
		} catch (Throwable exp) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format(
					ResManager.loadKDString(
							"%1$s 表达式解析出错：%2$s", "GetFormulaValue_0",
							"bos-mservice-botp", new Object[0]),
					this.formula, exp.getMessage()));
			throw new KDBizException(exp, BosErrorCode.expressionParseFailed, new Object[] { sb.toString() });
		}
		BillEntityType mainEntityType = ruleContext.getContext().getSourceMainType();
		for (String varString : varStrings) {
			// A dotted variable is split into its parts, for example "material.number" gives
			// ["material", "number"], and only the first part is looked up on the source entity.
			String[] keyItems = StringUtils.split(varString, ".");
			IVariableMode var = buildVarMode(mainEntityType, varString, keyItems);
			vars.add(var);
		}
	}

	/**
	 * Looks up the first key item with findProperty, then falls back to the main type's own
	 * property map. A match yields a SourceFieldVariable; anything else, such as a name that is
	 * not a source field, yields an UnknowVariable.
	 */
	protected IVariableMode buildVarMode(BillEntityType mainEntityType, String varString,
			String[] keyItems) {
		IVariableMode var = null;
		IDataEntityProperty property = mainEntityType.findProperty(keyItems[0]);
		if (property == null && mainEntityType.getProperties().containsKey(keyItems[0])) {
			property = mainEntityType.getProperties().get(keyItems[0]);
		}
		if (property != null) {
			var = new SourceFieldVariable(varString, keyItems, property);
		} else {
			var = new UnknowVariable(varString, keyItems);
		}
		return var;
	}

	protected Map<String, Object> getVarValues(CRExpressionContext expContext) {
		Map<String, Object> ctx = new HashMap<>();

		for (IVariableMode var : getVars()) {
			OutValue<Object> value = new OutValue<>();
			// A variable the context cannot resolve is still put with a null value, so the formula
			// sees every variable name it uses.
			if (!expContext.tryGetValue(var.getVar(), value)) {
				ctx.put(var.getVar(), null);
			} else {
				Object item = value.get();
				if (item instanceof String) {
					// String values are trimmed, so " A01 " reaches the formula as "A01".
					item = ((String) item).trim();
				}
				ctx.put(var.getVar(), item);
			}
		}

		return ctx;
	}

	/**
	 * Values go in exactly as each variable returns them from the row, with no trimming.
	 */
	protected Map<String, Object> getVarValues(Map<String, String> fldAlias, Row row) {
		Map<String, Object> ctx = new HashMap<>(getVars().size());

		for (IVariableMode var : getVars()) {
			Object varValue = var.getValue(fldAlias, row);
			ctx.put(var.getVar(), varValue);
		}

		return ctx;
	}

	/**
	 * Returns null rather than an empty array when the formula calls no functions. Names missing
	 * from funcLib are skipped, so the array can be shorter than funcs. Instances are created anew
	 * on each call and bound to the given context.
	 */
	private BOSUDFunction[] createUDFunctions(CRExpressionContext expContext) {
		if (getFuncs().isEmpty()) {
			return null;
		}

		List<BOSUDFunction> instances = new ArrayList<>();
		for (String funcName : getFuncs()) {
			if (funcLib.getFuncMap().containsKey(funcName)) {
				BOSUDFunction instance = funcLib.getFuncMap().get(funcName).getInstance(expContext);
				instances.add(instance);
			}
		}
		return instances.toArray(new BOSUDFunction[0]);
	}
}
