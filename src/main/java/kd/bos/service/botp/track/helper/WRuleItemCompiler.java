/*
 * Compiles one write-back rule item into the executors the write-back run needs: the range filter
 * and expression that decide whether a target row applies, the value formula or cover value, the
 * decimal scale, and the executor that writes back to the source field together with its
 * value-type converter. The constructors do all compiling, and some of the steps throw
 * KDBizException when the item is misconfigured. While compiling, every target field that any
 * expression references is gathered into targetFields. The deepest entity holding those fields
 * becomes targetEntityKey. At run time a caller checks checkWriteCondition, then uses calcFormula
 * or calcCoverVal, and finally doWriteBack, which gets its scale from calcScale.
 */
package kd.bos.service.botp.track.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.WriteBackFormula;
import kd.bos.entity.botp.WriteBackType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.bizentity.WSRow;
import kd.bos.service.botp.track.getvaluemode.FieldValueTypeConvert;
import kd.bos.service.botp.track.getvaluemode.FieldVariable;
import kd.bos.service.botp.track.getvaluemode.GetConstValue;
import kd.bos.service.botp.track.getvaluemode.GetFieldValue;
import kd.bos.service.botp.track.getvaluemode.GetFormulaValue;
import kd.bos.service.botp.track.getvaluemode.IGetValueMode;
import kd.bos.service.botp.track.getvaluemode.ReplaceVerValue;
import kd.bos.service.botp.track.wblogicunit.IWriteBack;

/**
 * 单据反写规则项(WriteBackFormula)的编译
 */
public class WRuleItemCompiler 
{

	private BFTrackerContext trackerContext;
	private WRuleCompiler ruleCompiler;
	
	/** 反写规则项 **/
	private WriteBackFormula item;
	
	/** 反写范围过滤条件执行器 */
	private IGetValueMode gridFilterExecuter;
	
	/**反写表达式 */
	private IGetValueMode expressionExecuter;
	
	/**[写回数值]*/
	private IGetValueMode formulaExecuter;
	
	/**[覆盖]值*/
	private IGetValueMode coverValExecuter;
	
	// 目标单所在分录的实体Key
	private String targetEntityKey;	
	
	/**[写回数值]与[覆盖]引用到的目标单字段，包括：[反写范围],[反写表达式],[写回数值],[覆盖] 这些标签表达式中引用到的目标单字段 **/
	private Map<String, IDataEntityProperty> targetFields = new HashMap<>();
	
	/** [写回数值]与[覆盖]引用到的目标单字段控制的字段  *目标 var->ctrlFieldkey **/
	private Map<String, String> targetCtrlFldKeys = new HashMap<>();

	// 写入源单字段数据的实体Key
	private String sourceEntityKey;
	
	/**反写源单字段*/
	private DynamicProperty sourceField;	
	
	/**小数写入精度*/
	private IGetValueMode scaleGetHandler;
	/**小数写入精度字段默认值*/
	private IGetValueMode defScaleGetHandler;
	/**写回操作执行器*/
	private IWriteBack writeBackExecuter;
	
	/**写回值类型 convert*/
	private FieldValueTypeConvert valueTypeConvert;

	/** 该条反写规则是否被插件从后端执行过程中取消的标识 */
	private boolean cancelByPlug = false;

	/**
	 * Scale used when the item is a cover, or when the source field is not a DecimalProp.
	 */
	private final static int DEFAULTSCALE = 10;

	public WRuleItemCompiler(BFTrackerContext trackerContext,
			WRuleCompiler ruleCompiler, WriteBackFormula item)
	{
		super();
		this.trackerContext = trackerContext;
		this.ruleCompiler = ruleCompiler;
		this.item = item;

		// Runs the full compile: condition, formula, then the source field. It throws if the
		// formula is missing or the source field is not found on the source bill.
		this.compile();
	}
	/**
	 * 预解析方式的编译：只编译反写条件与反写公式，不编译反写源单字段
	 * 
	 * @param trackerContext
	 * @param ruleCompiler
	 * @param item
	 * @param isAfterPrepareProperty
	 */
	public WRuleItemCompiler(BFTrackerContext trackerContext,
			WRuleCompiler ruleCompiler, WriteBackFormula item,
			boolean isAfterPrepareProperty)
	{
		super();
		this.trackerContext = trackerContext;
		this.ruleCompiler = ruleCompiler;
		this.item = item;

		// Leaves sourceField, sourceEntityKey, the scale handlers, writeBackExecuter and
		// valueTypeConvert null, so calcScale and doWriteBack need an instance built with the
		// other constructor.
		this.afterPreparePropertyCompile();
	}

	public WriteBackFormula getItem() {
		return item;
	}

	public Long getItemId() {
		return item.getId();
	}

	public String getTargetEntityKey()
	{
		return targetEntityKey;
	}

	public Map<String, IDataEntityProperty> getTargetFields()
	{
		return targetFields;
	}


	public String getSourceEntityKey() {
		return sourceEntityKey;
	}

	public DynamicProperty getSourceField()
	{
		return sourceField;
	}
	
	public IGetValueMode getScaleGetHandler()
	{
		return scaleGetHandler;
	}
	
	public boolean isCancelByPlug() {
		return cancelByPlug;
	}

	public void setCancelByPlug(boolean cancelByPlug) {
		this.cancelByPlug = cancelByPlug;
	}

	public IGetValueMode getGridFilterExecuter() {
		return gridFilterExecuter;
	}

	public void setGridFilterExecuter(IGetValueMode gridFilterExecuter) {
		this.gridFilterExecuter = gridFilterExecuter;
	}
	
	public IGetValueMode getExpressionExecuter() {
		return expressionExecuter;
	}

	public void setExpressionExecuter(IGetValueMode expressionExecuter) {
		this.expressionExecuter = expressionExecuter;
	}
	
	public IGetValueMode getFormulaExecuter() {
		return formulaExecuter;
	}

	public void setFormulaExecuter(IGetValueMode formulaExecuter) {
		this.formulaExecuter = formulaExecuter;
	}

	public IGetValueMode getCoverValExecuter() {
		return coverValExecuter;
	}

	public void setCoverValExecuter(IGetValueMode coverValExecuter) {
		this.coverValExecuter = coverValExecuter;
	}

	/**
	 * 检查反写条件
	 * 
	 * @param rowDataModel 目标单当前关联分录行上下文
	 * @return true=满足反写条件可执行反写，false=不满足反写条件
	 */
	public boolean checkWriteCondition(RowDataModel rowDataModel)
	{
		// Both executors must yield a Boolean. Because of &&, the expression is not evaluated for
		// a row that the range filter rejects.
		return  ((Boolean)gridFilterExecuter.getValue(rowDataModel))&&((Boolean)expressionExecuter.getValue(rowDataModel));
	}
	
	
	/**
	 * 计算公式
	 * 
	 * @param rowDataModel 目标单当前关联分录行上下文
	 */
	public BigDecimal calcFormula(RowDataModel rowDataModel)
	{
		// Lets formula variables bound to link-entry control fields read the control field's value
		// instead of their own.
		ReplaceVerValue replaceVerValue = getReplaceVerValue();
		try{
			Object calcValue = formulaExecuter.getValue(rowDataModel, replaceVerValue);
			// A null or blank formula result counts as zero.
			if (StringUtils.isBlank(calcValue)) {
				return BigDecimal.ZERO;
			}
			// Goes through String.valueOf, so an Integer 5 becomes "5" and then BigDecimal 5. Text
			// that is not numeric raises NumberFormatException, which becomes a KDBizException
			// naming the rule id and, for a GetFormulaValue, the formula text.
			return new BigDecimal(String.valueOf(calcValue));
		} catch (NumberFormatException e) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("反写规则标识[%1s]，反写公式[%2s]配置不正确，无法解析到有效数据。",
							"WRuleItemCompiler_3", "bos-mservice-botp", new Object[0]), ruleCompiler.getRule().getId(),
							(formulaExecuter instanceof GetFormulaValue) ? ((GetFormulaValue) formulaExecuter).getFormula() : ""));
		}
	}

	public ReplaceVerValue getReplaceVerValue() {
		ReplaceVerValue replaceVerValue = new ReplaceVerValue() {
			@Override
			public Object replace(RowDataModel rowDataModel,String var, Object oldValue) {
				Object value = oldValue;
				// targetCtrlFldKeys is read each time replace runs, not copied, so it reflects the
				// mapping built by the latest compileFormula.
				String ctrlFldKey = targetCtrlFldKeys.get(var);
				DynamicObject activeRow = (DynamicObject)rowDataModel.getActiveRow();
				// The control field is used only if the active row's entity actually has that
				// property. Otherwise the variable keeps its original value.
				if (ctrlFldKey != null && activeRow.getDataEntityType().getProperties().containsKey(ctrlFldKey)) {
					value = rowDataModel.getValue(targetCtrlFldKeys.get(var));
				}
				return value;
			}
		};
		return replaceVerValue;
	}
	/**
	 * 计算单据反写覆盖内容
	 * 
	 * @param rowDataModel 目标单当前关联分录行上下文
	 */
	public Object calcCoverVal(RowDataModel rowDataModel)
	{
		// Yields null for non-cover items, because compileFormula sets a constant null there.
		return coverValExecuter.getValue(rowDataModel);
	}

	/**
	 * 计算数值的精度
	 * 
	 * @param rowDataModel 目标单当前关联分录行上下文
	 */
	public int calcScale(RowDataModel rowDataModel)
	{
		Object scale = scaleGetHandler.getValue(rowDataModel);
		// A precision read through a control property may be null; it then falls back to the
		// field's own scale. For cover items and non-decimal fields scaleGetHandler is a constant
		// 10, so the fallback is not reached.
		if( scale!=null ) {
			return (Integer) scale;
		}else {
			return (Integer) defScaleGetHandler.getValue(rowDataModel);
		}
	}
	
	/**
	 * 执行反写，保存结果到上下文中
	 * 
	 * @param rowDataModel 目标单当前关联分录行上下文
	 * @param wsRow 反写行
	 */
	@Deprecated
	public synchronized void doWriteBack(RowDataModel rowDataModel,WSRow wsRow)
	{
		int scale = calcScale( rowDataModel );
		// Older overload that passes the raw value, the cover value and the source field key
		// instead of this compiler and the row.
		writeBackExecuter.doWriteBack( rowDataModel
				                     , item.getSourceCommitFieldKey()
				                     , wsRow.getVal()
				                     , wsRow.getCVal()
				                     , scale);

	}
	
	/**
	 * 执行反写，保存结果到上下文中
	 * 
	 * @param writebackContext 回写操作上下文
	 */
	public synchronized void doWriteBack(WriteBackContext writebackContext,RowDataModel rowDataModel,WSRow wsRow)
	{
		int scale = calcScale( rowDataModel );
		// Hands the whole compiler and row to the executor; synchronized on this instance, so
		// calls on one item do not overlap.
		writeBackExecuter.doWriteBack(writebackContext,this, rowDataModel,wsRow, scale);

	}

	/**
	 * 根据反写规则项实体 (WriteBackFormula) 进行编译
	 * 
	 */
	@SuppressWarnings("unchecked")
	private void compile()
	{
		// 反写条件编译
		compileCondition();
		
		// 反写公式编译
		compileFormula();

		//反写源单字段编译
		compileSrcCommitField();

		// 确定目标单中关联分录实体
		EntityType e1 = trackerContext.getTargetMainType();
		// Picks the deepest entity among the referenced target fields, starting from the main type
		// (level 1). Example: one field on the header and one on an entry gives the entry (level
		// 2). With no fields the key is the main type's name.
		for (IDataEntityProperty property: targetFields.values())
		{
			EntityType e2 = (EntityType) property.getParent();
			e1 = compareEntity(e1, e2);
		}
		// Becomes the entity key that WRuleItemFunBatchPreCall matches against the link context's
		// target entity keys.
		targetEntityKey = e1.getName();
	}
	
	@SuppressWarnings("unchecked")
	private void afterPreparePropertyCompile() {
		// 反写条件编译
		compileCondition();

		// 反写公式编译
		compileFormula();

		// 确定目标单中关联分录实体
		EntityType e1 = trackerContext.getTargetMainType();
		for (IDataEntityProperty property : targetFields.values()) {
			EntityType e2 = (EntityType) property.getParent();
			e1 = compareEntity(e1, e2);
		}
		targetEntityKey = e1.getName();
	}

	private void compileCondition()
	{
		// With no condition at all, every row passes.
		if( item.getCondition()==null )
		{
			gridFilterExecuter = new GetConstValue(Boolean.TRUE);
			expressionExecuter = new GetConstValue(Boolean.TRUE);
		}
		else
		{
			BillEntityType mainType = trackerContext.getTargetMainType();
			String gridFilterString = "";
			String expression =  item.getCondition().getExpression();
			FilterCondition filterCondition = item.getCondition().getFilterCondition();
			// A filter is built only when the condition has filter rows, and only the first script
			// from FilterBuilder is used. A blank script means no filtering.
			if( filterCondition != null && filterCondition.getFilterRow().size()!=0 )
			{
				// 生成过滤条件[gridFilterString]
				FilterBuilder filterBuilder = new FilterBuilder( mainType
						                                       , item.getCondition().getFilterCondition());
				String [] filterScripts = filterBuilder.buildFilterScript();
				gridFilterString = filterScripts[0];
				if (StringUtils.isBlank(gridFilterString)) {
					gridFilterExecuter = new GetConstValue(Boolean.TRUE);
				} else {
					gridFilterExecuter = new GetFormulaValue(mainType, gridFilterString, trackerContext.getFuncLib());
				}
			} else {
				gridFilterExecuter = new GetConstValue(Boolean.TRUE);
			}
			if (StringUtils.isBlank(expression)) {
				expressionExecuter = new GetConstValue(Boolean.TRUE);
			} else {
				expressionExecuter = new GetFormulaValue(mainType, expression, trackerContext.getFuncLib());
				
			}

		}
		// Registers the fields the conditions reference, so they take part in choosing
		// targetEntityKey.
		addTargetField(gridFilterExecuter.getVars());
		addTargetField(expressionExecuter.getVars());
	}

	private void compileFormula()
	{
		// A value formula is mandatory for every item, cover items included.
		if (item.getFormula() == null || StringUtils.isBlank(item.getFormula().getExpression())) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("反写规则[%s]没有配置反写值计算公式",
							"WRuleItemCompiler_0", "bos-mservice-botp", new Object[0]),
							ruleCompiler.getRule().getName().toString()));
		}
		BillEntityType mainType = trackerContext.getTargetMainType();
		String formula = null;
		Map<String, DynamicProperty> allCtrlFldKeys = new HashMap<>();
		// Gathers, from every link entry type of the target bill, the map from a controlled field
		// key to its control property.
		for (EntityType entityType : mainType.getAllEntities().values()) {
			if (entityType instanceof LinkEntryType) {
				LinkEntryType linkEntryType = (LinkEntryType) entityType;
				allCtrlFldKeys.putAll(linkEntryType.getCtrlFieldProps());
			}
		}
		IGetValueMode valueModel = null;
		// Rebuilt on each compile so that stale variable mappings do not survive.
		targetCtrlFldKeys.clear();
		formula = getItem().getFormula().getExpression().trim();
		// When the whole formula text is one field key, the field is read directly, and it is
		// swapped for its control field if a link entry controls it.
		IDataEntityProperty formulaProp = mainType.findProperty(formula);
		if (formulaProp != null) {//说明直接使用了实体中对应的字段key的值
			String fldKey = formula;
			if (allCtrlFldKeys.containsKey(formulaProp.getName())) {
				fldKey = allCtrlFldKeys.get(fldKey).getName();
			}
			valueModel = new GetFieldValue(mainType, fldKey);
		} else {
			valueModel = new GetFormulaValue(trackerContext.getTargetMainType(), formula, trackerContext.getFuncLib());
			// Otherwise each formula variable whose field is controlled is mapped to the control
			// property's name. The first mapping for a variable wins.
			for (FieldVariable var : valueModel.getVars()) {
				String varString = var.getVar();
				String fldKey = var.getFieldProp().getName();
				DynamicProperty dynamicProperty = allCtrlFldKeys.get(fldKey);
				if(dynamicProperty != null && !targetCtrlFldKeys.containsKey(varString)){
					targetCtrlFldKeys.put(varString, dynamicProperty.getName());
				}
			}
		}
		addTargetField(valueModel.getVars());
		// For cover items the numeric formula is a constant zero and the expression's result
		// becomes the cover value. For other types the expression is the number and the cover
		// value is null.
		if (item.getWriteBackType() == WriteBackType.Cover){
			formulaExecuter = new GetConstValue(BigDecimal.ZERO);
			coverValExecuter = valueModel;
		}else{
			formulaExecuter = valueModel;
			coverValExecuter = new GetConstValue(null);
		}
	}

	/**
	 * 反写源单字段编译
	 *
	 */
	private void compileSrcCommitField()
	{
		BillEntityType mainType = ruleCompiler.getSourceMainType();
		// The field is looked up on the source bill's main type, and a missing field aborts
		// compilation.
		sourceField = (DynamicProperty) mainType.findProperty(item.getSourceCommitFieldKey());
		if (sourceField == null)
		{
			throw new KDBizException(
					                String.format(ResManager.loadKDString("反写规则[%1$s]配置错误：在源单[%2$s]上，找不到反写字段[%3$s]",
					                		         		              "WRuleItemCompiler_2", "bos-mservice-botp", new Object[0]),
									ruleCompiler.getRule().getName().toString(),
									ruleCompiler.getSourceMainType().getDisplayName().toString(),
									item.getSourceCommitFieldKey()));
		}
		sourceEntityKey = sourceField.getParent().getName();

		if (item.getWriteBackType() == WriteBackType.Cover)
		{
			// Scale choice: cover items and non-decimal fields use 10, and a decimal field without
			// a control property uses its own scale. A price, amount or quantity field with
			// control property X reads X.priceprecision, X.amtprecision or X.precision
			// respectively, and any other decimal uses its own scale.
			scaleGetHandler = new GetConstValue(DEFAULTSCALE);
		}
		else
		{
			// 检查反写字段是否是数值
			if (sourceField instanceof DecimalProp == false)
			{	// 此处整型数值字段也是
				scaleGetHandler = new GetConstValue(DEFAULTSCALE);
			}
			else
			{
				DecimalProp decimalProp = (DecimalProp) sourceField;
				// Fallback for calcScale when the control property's precision comes back null.
				defScaleGetHandler = new GetConstValue(decimalProp.getScale());
				
				if (StringUtils.isBlank(decimalProp.getControlPropName()))
				{
					scaleGetHandler = new GetConstValue(decimalProp.getScale());
				}
				else 
				{
					if (sourceField instanceof PriceProp)
					{
						String scalePropName = decimalProp.getControlPropName() + "." + "priceprecision";
						scaleGetHandler = new GetFieldValue(mainType, scalePropName);
					}
					else if (sourceField instanceof AmountProp)
					{
						String scalePropName = decimalProp.getControlPropName() + "." + "amtprecision";
						scaleGetHandler = new GetFieldValue(mainType, scalePropName);
					}
					else if (sourceField instanceof QtyProp)
					{
						String scalePropName = decimalProp.getControlPropName() + "." + "precision";
						scaleGetHandler = new GetFieldValue(mainType, scalePropName);
					}
					else
					{
						scaleGetHandler = new GetConstValue(decimalProp.getScale());
					}
				}
			}
		}

		// The executor is chosen by write-back type and receives the source field's value class
		// plus the converter built next.
		writeBackExecuter = IWriteBack.create(item.getWriteBackType());
		/**获取值类型*/
		Class<?> fldValType = sourceField.getPropertyType();
		createSrcFldTypeConvert();
		writeBackExecuter.setFieldValueType(fldValType);
		writeBackExecuter.setFieldValueTypeConvert(valueTypeConvert);
	}

	/**
	 * 创建写回源单转换函数
	 */
	private void createSrcFldTypeConvert(){
		Class<?> fieldValueType = sourceField.getPropertyType();
		// Cover values keep the interface's default conversion because they are not necessarily
		// numbers.
		if (item.getWriteBackType() == WriteBackType.Cover){
			valueTypeConvert = new FieldValueTypeConvert(){
				@Override
				public Object convert(Object value,Class<?> fldValType){
					return FieldValueTypeConvert.super.convert(value, fldValType);
				}
			};
		} else if (fieldValueType.isAssignableFrom(Long.class)){
			valueTypeConvert = new FieldValueTypeConvert(){
				@Override
				public Object convert(Object value,Class<?> fldValType){
					// Assumes a BigDecimal, which calcFormula always returns, and drops the
					// fraction: 3.7 becomes 3.
					return ((BigDecimal) value).longValue();
				}
			};
		} else if (fieldValueType.isAssignableFrom(Integer.class)){
			valueTypeConvert = new FieldValueTypeConvert(){
				@Override
				public Object convert(Object value,Class<?> fldValType){
					// Same cast as the Long branch, with the fraction dropped: 3.7 becomes 3.
					return ((BigDecimal) value).intValue();
				}
			};
		} else if (fieldValueType.isAssignableFrom(BigDecimal.class)){
			valueTypeConvert = new FieldValueTypeConvert(){
				@Override
				public Object convert(Object value,Class<?> fldValType){
					return value;
				}
			};
		} else {
			valueTypeConvert = new FieldValueTypeConvert(){
				@Override
				public Object convert(Object value,Class<?> fldValType){
					return FieldValueTypeConvert.super.convert(value, fldValType);
				}
			};
		}
	}
	

	/**
	 * 在两个实体字段中，选出一个级别较高的返回
	 * 
	 * @param e1 实体字段1
	 * @param e2 实体字段2
	 * @return e1和e2中级别较高的那一个
	 */
	private EntityType compareEntity(EntityType e1, EntityType e2)
	{
		// 如果一个为null，返回另一个
		if (e1 == null)
			return e2;
		// A null on one side returns the other; when both are null the result is null.
		if (e2 == null)
			return e1;

		// 都不为null
		int l1 = getEntityLevel(e1);
		int l2 = getEntityLevel(e2);

		// 如果有区别的话，返回级别较高的
		if (l1 > l2) return e1;
		// On a tie e1 is kept, so the entity found first stays.
		if (l2 > l1) return e2;
		
		// 如果相同，返回哪个都可以
		return e1;
	}

	/**
	 * 获取实体字段的级别，用数字表示，数字越大，级别越高
	 * 
	 * @param e1 实体
	 * @return 代表实体字段级别的数字
	 */
	private int getEntityLevel(EntityType e1)
	{
		// null的级别为-1，最低
		if (e1 == null)
			return -1;

		// 关联分录的级别比其父实体高一级
		if (e1 instanceof LinkEntryType)
		{
			// A link entry ranks one above its parent: under an entry it is 3, and under the
			// header it is 2.
			int parentLevel = getEntityLevel((EntityType) e1.getParent());
			return parentLevel + 1;
		}
		// 子单据体的级别为3
		if (e1 instanceof SubEntryType)
			return 3;
		// 分录的级别居中
		if (e1 instanceof EntryType)
			return 2;
		// 单据头的级别较低
		if (e1 instanceof MainEntityType)
			return 1;
		// 其它类型的级别为99
		return 99;
	}
	
	/**
	 * 提取一组反写公式引用变量的字段，添加到目标单字段列表 <code>targetFields</code> 中
	 * @param vars 反写公式中包含的变量，引用到的动态字段
	 */
	private void addTargetField(List<FieldVariable> vars)
	{
		for (FieldVariable var : vars)
		{
			// Keyed by property name; the first property seen for a name is kept.
			if (!targetFields.containsKey(var.getFieldProp().getName())){
				targetFields.put(var.getFieldProp().getName(), var.getFieldProp());
			}
		}
	}
	
}
