/*
 * Evaluates an Excel-style formula for each row against bill fields and user-defined functions.
 * The constructor parses the formula once and records its field variables and the names of the
 * functions it calls. Callers may first run batchPreCall over rows to collect batch function
 * parameters. The first later getValue then runs those batch calls together and stores the results
 * in the shared expression context. Each getValue points that context at the current row and
 * callback, gathers variable values, instantiates the library functions the formula uses and runs
 * the parsed expression.
 */
package kd.bos.service.botp.track.getvaluemode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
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

public class GetFormulaValue implements IGetValueMode{
	
	
	private static Log log = LogFactory.getLog(GetFormulaValue.class);
	
	protected  BillEntityType mainType;
	
	protected String formula;
	
	protected Expr expr;
	
	protected List<FieldVariable> vars = new ArrayList<>();
	
	protected FunctionManage funcLib;
	
	protected Set<String> funcs = new HashSet<>();
	
	/**
	 * One context is reused for every call, and getValue and batchPreCall overwrite its row and
	 * callback each time.
	 */
	protected WBExpressionContext expContext ;
	
	/**
	 * Becomes true once batch results are stored or a batch run fails. While no parameters have
	 * been collected it stays false, so each getValue checks again.
	 */
	protected boolean isFunBatchCall;//公式函数批量调用
	
	/**
	 * Accumulates parameters from every batchPreCall, and the set keeps equal parameters only
	 * once.
	 */
	protected Set<BatchFuncRunParam> batchFuncRunParams = new HashSet<>(8);
	
	
	public GetFormulaValue(BillEntityType mainType, String formula, FunctionManage funcLib) {
		this.mainType = mainType;
		this.formula = formula;
		this.funcLib = funcLib;
		expContext = new WBExpressionContext();
		compileFormula();
	}
	
	public String getFormula() {
		return formula;
	}
	
	@Override
	public List<FieldVariable> getVars() {
		return this.vars;
	}
	
	public Set<String> getFuncs() {
		return funcs;
	}
	
	@Override
	public Object getValue(RowDataModel rowDataModel) {
		return getValue(rowDataModel,new ReplaceVerValue() {
		});
	}

	@Override
	public boolean batchPreCall(RowDataModel rowDataModel) {
		return batchPreCall(rowDataModel,new ReplaceVerValue() {
		});
	}
	
	@Override
	public Object getValue(RowDataModel rowDataModel, ReplaceVerValue replaceFunc) {
		// The context must point at this row before funBatchCall runs, because the batch call
		// reads it.
		expContext.setRowDataModel(rowDataModel);
		expContext.setReplaceFunc(replaceFunc);
		
		funBatchCall();		
		Map<String, Object> ctx = getVarValues(expContext);
		BOSUDFunction[] funcInstances = createUDFunctions(expContext);
		
		//每行调用excel expr公式引擎
		return FormulaEngine.execExcelFormula(expr, ctx, funcInstances);
	}
	
	/**
	 * Runs the batch at most once per instance. Parameters added by batchPreCall after a
	 * successful run are never batch-run, so all batchPreCall calls must come before the first
	 * getValue that needs them. An exception is logged and also marks the batch as done, so rows
	 * then evaluate without batch results instead of failing.
	 */
	private void funBatchCall(){
		try {
			if (isFunBatchCall) {// 批量函数计算一次
				return;
			}

			BatchFuncParser batchFuncParser = new BatchFuncParser();
			if (batchFuncRunParams != null && batchFuncRunParams.size() > 0) {
				Map<BatchFuncRunParam, Object> batchCallResult = batchFuncParser.batchCall(batchFuncRunParams,
						expContext, funcLib);
				expContext.setBatchRunResult(batchCallResult);
				isFunBatchCall = true;
			}
		} catch (Exception e) {
			log.error(e);
			isFunBatchCall = true;
		}

	}

	@Override
	public boolean batchPreCall(RowDataModel rowDataModel, ReplaceVerValue replaceFunc) {
		
		expContext.setRowDataModel(rowDataModel);
		expContext.setReplaceFunc(replaceFunc);;
		
		BatchFuncParser batchFuncParser = new BatchFuncParser();
		
		// Builds a fresh BOSExpression from the formula text on every call, separate from the
		// parsed expr used for evaluation.
		BOSExpression boExp = new BOSExpression(formula);
		Set<BatchFuncRunParam> batchFuncRunParamsSet = batchFuncParser.preCall(boExp,expContext,funcLib);
		
		// When the row yields no batch parameters, nothing is added and the method returns false.
		if(batchFuncRunParamsSet==null || batchFuncRunParamsSet.size()==0){
			return false;
		}
		batchFuncRunParams.addAll(batchFuncRunParamsSet);
		return true;
	}
	
	/**
	 * Because Throwable is caught, any parse failure, Errors included, is rethrown as
	 * KDBizException carrying the formula and the cause's message. Variables are resolved only
	 * after a successful parse, and each unresolved one makes buildVarMode throw.
	 */
	protected final void compileFormula() {
		String[] varStrings = new String[0];
		try {
			varStrings = FormulaEngine.extractVariables(formula);
			expr = FormulaEngine.parseFormula(formula);
			UDFunctionVisitor funVisitor = new UDFunctionVisitor();
			expr.accept(funVisitor);
			funcs.addAll(funVisitor.getFuncNames());	
		} catch (Throwable exp) {	
			StringBuilder sb = new StringBuilder();  
			sb.append(String.format(ResManager.loadKDString("%1$s 表达式解析出错：%2$s", "GetFormulaValue_0",
					"bos-mservice-botp", new Object[0]),formula, exp.getMessage()));
			throw new KDBizException(exp,BosErrorCode.expressionParseFailed, new Object[]{sb.toString()});
		}

		for (String varString : varStrings) {
			String[] keyItems = StringUtils.split(varString, ".");
			FieldVariable var = buildVarMode(varString, keyItems);
			vars.add(var);
		}
	}
	
	protected FieldVariable buildVarMode(String varString, String[] keyItems) {
		FieldVariable var = null;		
		IDataEntityProperty property = mainType.findProperty(keyItems[0]);
		// Falls back to the raw properties collection when findProperty misses but the first item
		// is a key there.
		if(property==null && mainType.getProperties().containsKey(keyItems[0]))
		{
			property = mainType.getProperties().get(keyItems[0]);
		}
		if(property != null) {
			var = new FieldVariable(varString, keyItems, property);
			return var;
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("在单据(%1$s)上找不到字段(%2$s)", "GetFormulaValue_1", 
					"bos-mservice-botp", new Object[0]), 
					mainType.getDisplayName().toString(), varString));
		}
	}
	
	
	/**
	 * A variable the context cannot resolve is put with a null value, so the engine still sees its
	 * name. Strings are trimmed, so " A01 " becomes "A01", and multilingual values collapse to
	 * their default item.
	 */
	protected Map<String, Object> getVarValues(WBExpressionContext expContext) {
		Map<String, Object> ctx = new HashMap<>();
		for (FieldVariable var : getVars()) {
			OutValue<Object> value = new OutValue<>();
			if (!expContext.tryGetValue(var.getVar(), value)) {
				ctx.put(var.getVar(), null);
				continue;
			}
			Object item = value.get();
			if (item instanceof String) {
				item = ((String) item).trim();
			} else if (item instanceof OrmLocaleValue) {
				item = ((OrmLocaleValue) item).getDefaultItem();
			}
			
			ctx.put(var.getVar(), item);
		}

		return ctx;
	}
	
	
	private BOSUDFunction[] createUDFunctions(WBExpressionContext expContext) {

		// When the formula calls no functions this returns null rather than an empty array, and
		// that null is what execExcelFormula receives.
		if (getFuncs().isEmpty())
			return null;        
        List<BOSUDFunction> instances = new ArrayList<>();
        for (String funcName : this.getFuncs()) {
            // Names missing from the library are skipped, so the array may be shorter than funcs.
            if (funcLib.getFuncMap().containsKey(funcName)) {
                BOSUDFunction instance=funcLib.getFuncMap().get(funcName).getInstance(expContext);
                instances.add(instance);
            }
        }

        return instances.toArray(new BOSUDFunction[instances.size()]);

    }

}
