/*
 * Compiles one write-back rule into executable pieces for tracking source rows. A full compile
 * resolves the source main table id, builds the close-condition and excess-check executors, and
 * compiles each formula into an item compiler keyed by formula id. It then compiles the enabled
 * business rules in sequence order. Each step adds the source properties it reads to the shared
 * sourceFields map. The formula-only constructor builds just the item compilers. checkCloseRow and
 * checkExcess later evaluate the compiled conditions against a row's data.
 */
package kd.bos.service.botp.track.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ExcessCheckType;
import kd.bos.entity.botp.WriteBackBizRule;
import kd.bos.entity.botp.WriteBackFormula;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.getvaluemode.FieldVariable;
import kd.bos.service.botp.track.getvaluemode.GetConstValue;
import kd.bos.service.botp.track.getvaluemode.GetFormulaValue;
import kd.bos.service.botp.track.getvaluemode.IGetValueMode;
import kd.bos.service.botp.track.getvaluemode.ReplaceVerValue;

public class WRuleCompiler {
    private Long verId;
    private WriteBackRuleElement rule;
    private BFTrackerContext trackerContext;
    private BillEntityType sourceMainType;
    private BillEntityType targetMainType;
    private Long srcMainTableId;

    public void setSourceMainType(BillEntityType sourceMainType) {
        this.sourceMainType = sourceMainType;
    }

    /**
     * Keyed by WriteBackFormula id, so two formulas with the same id leave only the later
     * compiler.
     */
    private Map<Long, WRuleItemCompiler> items = new HashMap<>();
    private List<WBizRuleCompiler> bizRules = new ArrayList<>();

    private boolean closeSrcRow;
    private boolean closeSrcBill;
    private IGetValueMode closeConditionExecuter;
    private IDataEntityProperty entryCloseStatusProp;

    private IGetValueMode excessSelectExecuter;
    private IGetValueMode excessSelectTrueExecuter;
    private IGetValueMode excessSelectFalseExecuter;

    /**
     * Keyed by property name; addSourceField keeps the first property registered for a name, while
     * the formula loop and business-rule merge overwrite it.
     */
    private Map<String,IDataEntityProperty> sourceFields = new HashMap<>();

    private boolean isOnlyFormulas;

    public WRuleCompiler(BFTrackerContext trackerContext, Long verId, WriteBackRuleElement rule){
        this(trackerContext,verId,rule,null);
    }

    public WRuleCompiler(BFTrackerContext trackerContext, Long verId, WriteBackRuleElement rule,
                               BillEntityType sourceMainType){
        this.verId = verId;
        this.rule = rule;
        this.trackerContext = trackerContext;
        this.targetMainType = this.trackerContext.getTargetMainType();
        this.sourceMainType = sourceMainType;

        // A null source type is resolved from the metadata cache by the rule's source entity
        // number and cast to BillEntityType.
        if(sourceMainType == null){
            this.sourceMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(rule.getSourceEntityNumber());
        }
        isOnlyFormulas = false;
        this.compile();
    }

    /**
     * Formula-only mode: sourceMainType is not looked up when null, isAfterPrepareProperty is not
     * read, and compile is not run, so srcMainTableId and the close and excess executors stay
     * unset.
     */
    public WRuleCompiler(BFTrackerContext trackerContext, Long verId, WriteBackRuleElement rule,
                               BillEntityType sourceMainType,boolean isAfterPrepareProperty){
        this.verId = verId;
        this.rule = rule;
        this.trackerContext = trackerContext;
        this.targetMainType = this.trackerContext.getTargetMainType();
        this.sourceMainType = sourceMainType;
        isOnlyFormulas = true;
        this.afterPreparePropertysCompile();
    }

    public Long getVerId() {
        return verId;
    }

    public WriteBackRuleElement getRule() {
        return rule;
    }

    public Map<Long, WRuleItemCompiler> getItems() {
        return items;
    }

    public List<WBizRuleCompiler> getBizRules() {
        return bizRules;
    }

    public String getSourceEntityNumber(){
        return rule.getSourceEntityNumber();
    }

    public BillEntityType getSourceMainType() {
        return sourceMainType;
    }

    public Long getSrcMainTableId() {
        return srcMainTableId;
    }

    public BillEntityType getTargetMainType() {
        return targetMainType;
    }

    public Map<String, IDataEntityProperty> getSourceFields() {
        return sourceFields;
    }

    public IDataEntityProperty getEntryCloseStatusProp() {
        return entryCloseStatusProp;
    }

    public boolean isCloseSrcRow() {
        return closeSrcRow;
    }

    public boolean isCloseSrcBill() {
        return closeSrcBill;
    }

    public boolean checkCloseRow(RowDataModel rowDataModel){
        // The executor's value is unboxed as a Boolean; a blank close condition compiles to
        // constant true.
        return (Boolean) closeConditionExecuter.getValue(rowDataModel);
    }

    public boolean isOnlyFormulas() {
        return isOnlyFormulas;
    }

    public void setOnlyFormulas(boolean onlyFormulas) {
        isOnlyFormulas = onlyFormulas;
    }

    /**
     * Returns the boolean produced by whichever excess condition the selector picks for this row.
     * For one-time-excess checks, the amounts about to be written are subtracted from the matching
     * field values before the condition is evaluated.
     */
    public boolean checkExcess(RowDataModel rowDataModel, Map<String, BigDecimal> writeValues){

        Map<String,BigDecimal> varValues = new HashMap<>();
        // Maps each condition variable name to the pending write amount of its field. Fields with
        // no entry in writeValues are left out, so their values pass through unchanged.
        if(writeValues != null && writeValues.size() > 0) {
            for (FieldVariable var : excessSelectTrueExecuter.getVars()) {
                String fldKey = var.getFieldProp().getName();
                String varString = var.getVar();
                BigDecimal decimal = writeValues.get(fldKey);
                if (decimal != null) {
                    varValues.put(varString, decimal);
                }
            }

            for (FieldVariable var : excessSelectFalseExecuter.getVars()) {
                String fldKey = var.getFieldProp().getName();
                String varString = var.getVar();
                BigDecimal bigDecimal = writeValues.get(fldKey);
                if (bigDecimal != null) {
                    varValues.put(varString, bigDecimal);
                }
            }
        }

        // Example: the current field value is 100 and 30 is being written, so the condition sees
        // 70. A null current value counts as zero, so it would see -30.
        ReplaceVerValue replaceVerValue = new ReplaceVerValue() {
            @Override
            public Object replace(RowDataModel rowDataModel, String var, Object oldValue) {
                BigDecimal decimal = varValues.get(var);
                if(decimal != null){
                    BigDecimal value = oldValue == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(oldValue));
                    value = value.subtract(decimal);
                    return value;
                }
                return oldValue;
            }
        };

        // For every type except SelectByFormula, the selector is constant true, so the false
        // branch below is only reached under SelectByFormula.
        boolean select = (boolean)excessSelectExecuter.getValue(rowDataModel);
        boolean pass = false;
        if(select) {
            // The pending-write subtraction applies when the whole rule is CanExcessOneTime, or
            // when the formula picked the true branch and that branch is CanExcessOneTime.
            if(rule.getExcessCheckType() == ExcessCheckType.CanExcessOneTime
                    || (rule.getExcessCheckType() == ExcessCheckType.SelectByFormula
                     && rule.getExcessSelectTrue() == ExcessCheckType.CanExcessOneTime)){
                pass = (boolean)excessSelectTrueExecuter.getValue(rowDataModel,replaceVerValue);
            }else {
                pass = (boolean) excessSelectTrueExecuter.getValue(rowDataModel);
            }
        }else{
            if(rule.getExcessSelectFalse() == ExcessCheckType.CanExcessOneTime) {
                pass = (boolean) excessSelectFalseExecuter.getValue(rowDataModel,replaceVerValue);
            }else{
                pass = (boolean) excessSelectFalseExecuter.getValue(rowDataModel);
            }
        }
        return pass;
    }

    /**
     * The close and excess conditions are compiled before the formulas, so their variables
     * register source fields first. Business rules run last and may overwrite entries with putAll.
     */
    public void compile(){
        ConvertDataService reader = new ConvertDataService();
        // The source main type's name is passed as both arguments to load its table definition.
        TableDefine tableDefine = reader.loadTableDefine(sourceMainType.getName(),sourceMainType.getName());
        srcMainTableId = tableDefine.getTableId();

        this.compileClose();
        this.compileExcess();

        items.clear();
        for(WriteBackFormula item : rule.getFormulas()){
            WRuleItemCompiler itemCompiler = new WRuleItemCompiler(trackerContext,this,item);
            items.put(item.getId(), itemCompiler);
            sourceFields.put(itemCompiler.getSourceField().getName(),itemCompiler.getSourceField());
            // Also registers the fields read by the item's scale formula, so precision can be
            // computed from them.
            addSourceField(itemCompiler.getScaleGetHandler().getVars()); //保留精度
        }

        this.compileBizRules();
    }

    /**
     * Item compilers are built with their formula-only flag. Source fields and business rules are
     * not collected here.
     */
    public void afterPreparePropertysCompile(){
        items.clear();
        for(WriteBackFormula item : rule.getFormulas()){
            WRuleItemCompiler itemCompiler = new WRuleItemCompiler(trackerContext,this,item,true);
            items.put(item.getId(), itemCompiler);
        }
    }

    /**
     * Both flags are reset first, so a recompile without close fields clears them.
     */
    private void compileClose(){
        closeSrcRow = false;
        closeSrcBill = false;

        closeConditionExecuter = createConditinExecuter(rule.getCloseCheckCondition(),true);
        addSourceField(closeConditionExecuter.getVars());

        String entryCloseFldKey = rule.getEntryCloseFieldKey();
        // Row closing is enabled only when the entry close key is non-blank and resolves to a
        // property on the source type.
        if(StringUtils.isNotBlank(entryCloseFldKey)){
            entryCloseStatusProp = sourceMainType.findProperty(entryCloseFldKey);
            if(entryCloseStatusProp != null){
                closeSrcRow = true;
                if(!sourceFields.containsKey(entryCloseFldKey)){
                    sourceFields.put(entryCloseFldKey,entryCloseStatusProp);
                }
            }
        }

        String billCloseFldKey = rule.getBillCloseFieldKey();
        // Bill closing requires row closing, and the property's parent must be the MainEntityType,
        // meaning a header field. A key that resolves to an entry field is ignored.
        if(closeSrcRow && StringUtils.isNotBlank(billCloseFldKey)){
            IDataEntityProperty billStatusProp = sourceMainType.findProperty(billCloseFldKey);
            if(billStatusProp != null && billStatusProp.getParent() instanceof MainEntityType){
                closeSrcBill = true;
                if(!sourceFields.containsKey(billCloseFldKey)){
                    sourceFields.put(billCloseFldKey,billStatusProp);
                }
            }
        }
    }

    /**
     * Sets three executors: a selector choosing the branch, and the true- and false-branch
     * conditions. An excess-check condition that compiles blank defaults to false, while a blank
     * selector condition defaults to true.
     */
    private void compileExcess(){
        switch (rule.getExcessCheckType()){
            // Strict control and one-time excess always take the true branch with the rule's
            // excess check condition. The false branch is a constant false that is never selected.
            case StrictControl:
            case CanExcessOneTime:
                excessSelectExecuter = new GetConstValue(Boolean.TRUE);
                excessSelectTrueExecuter = createConditinExecuter(getRule().getExcessCheckConditon(), false);
                excessSelectFalseExecuter = new GetConstValue(Boolean.FALSE);
                break;
            case SelectByFormula:
                excessSelectExecuter = createConditinExecuter(getRule().getExcessTypeSelectCondition(), true);
                // A branch set to CanExcellAlways never evaluates a formula and is constant false.
                // Any other branch setting uses the shared excess check condition.
                if (getRule().getExcessSelectTrue() == ExcessCheckType.CanExcellAlways) {
                    excessSelectTrueExecuter = new GetConstValue(Boolean.FALSE);
                } else {
                    excessSelectTrueExecuter = createConditinExecuter(rule.getExcessCheckConditon(), false);
                }

                if (getRule().getExcessSelectFalse() == ExcessCheckType.CanExcellAlways) {
                    excessSelectFalseExecuter = new GetConstValue(Boolean.FALSE);
                } else {
                    excessSelectFalseExecuter = createConditinExecuter(rule.getExcessCheckConditon(), false);
                }
                break;
            // CanExcellAlways and any unlisted type make both branches constant false.
            case CanExcellAlways:
                default:
                    excessSelectExecuter = new GetConstValue(Boolean.TRUE);
                    excessSelectTrueExecuter = new GetConstValue(Boolean.FALSE);
                    excessSelectFalseExecuter = new GetConstValue(Boolean.FALSE);
                    break;
        }

        // Constant executors are added here as well; their variable lists contribute whatever
        // getVars returns.
        addSourceField(excessSelectExecuter.getVars());
        addSourceField(excessSelectTrueExecuter.getVars());
        addSourceField(excessSelectFalseExecuter.getVars());
    }

    private void compileBizRules( ){
        // The rules are copied before sorting, so the rule element's own list order is left
        // untouched.
        List<WriteBackBizRule> bizRuleElements = new ArrayList<>(rule.getBizRules());
        // Sorts by ascending seq. List.sort is stable, so rules with equal seq keep their original
        // relative order.
        bizRuleElements.sort(new Comparator<WriteBackBizRule>() {
            @Override
            public int compare(WriteBackBizRule o1, WriteBackBizRule o2) {
                if (o1.getSeq() < o2.getSeq()) return -1;
                if (o1.getSeq() > o2.getSeq()) return 1;
                return 0;
            }
        });

        bizRules.clear();
        for(WriteBackBizRule bizRuleElement: bizRuleElements){
            // Disabled rules are skipped entirely, so their source fields are not collected
            // either.
            if (!bizRuleElement.isEnabled()){
                continue;
            }
            WBizRuleCompiler bizRuleCompiler = new WBizRuleCompiler(trackerContext,this,bizRuleElement);
            bizRules.add(bizRuleCompiler);
            sourceFields.putAll(bizRuleCompiler.getSourceFields());
        }
    }

    /**
     * A null condition, or one whose built formula is blank, yields a constant defValue. Otherwise
     * the full formula is compiled against the source type using the tracker's function library.
     */
    private IGetValueMode createConditinExecuter(CRCondition condition,boolean defValue){
        IGetValueMode valueMode = null;
        String formula = "";
        if (condition != null) {
            formula = condition.buildFullFormula(sourceMainType);
        }
        if (StringUtils.isBlank(formula)) {
            valueMode = new GetConstValue(defValue);
        } else {
            valueMode = new GetFormulaValue(sourceMainType, formula, trackerContext.getFuncLib());
        }

        return valueMode;
    }

    /**
     * Adds only names not already present, so an earlier registration of a field name is kept.
     */
    private void addSourceField(List<FieldVariable> vars) {
        for (FieldVariable var : vars) {
            if (!sourceFields.containsKey(var.getFieldProp().getName())) {
                sourceFields.put(var.getFieldProp().getName(), var.getFieldProp());
            }
        }
    }
}
