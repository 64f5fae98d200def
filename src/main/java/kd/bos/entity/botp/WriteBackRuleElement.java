/*
 * Holds one write-back rule between a source entity and a target entity: operation type,
 * distribution type, write-back formulas, source close settings, excess-control settings, business
 * rules and extension elements, with getters exposed to scripts and marked with property
 * attributes. Each enum setting has a paired string accessor that converts by enum name, and only
 * the string form carries the property attribute. check validates the rule: it resolves both
 * entity types from EntityMetadataCache, checks required fields and formulas, and only when all
 * passing formulas commit to a single source entity does it run the close, business-rule and
 * excess checks keyed by that entity. Every check records messages into the shared CheckResult
 * under nested CheckPoints instead of throwing.
 */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.formula.FormulaEngine;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public class WriteBackRuleElement {
    /**
     * Passed as the third argument of each ResManager.loadKDString call in the checks below.
     */
    private static final String BOS_ENTITY_CORE = "bos-botp-core";
    private String id;

    private LocaleString name;
    private long oriVersion;
    private long extVersion;
    private String sourceEntityNumber;
    private String targetEntityNumber;

    /**
     * sysStatus and custStatus are only meaningful together: isNormual requires sysStatus to equal
     * SYSSTATUS_NORMUAL and custStatus to equal CUSTSTATUS_NORMUAL, and the constructor starts the
     * rule in that state.
     */
    private String sysStatus;
    private String custStatus;
    private static final String SYSSTATUS_NORMUAL = "0";
    private static final String CUSTSTATUS_NORMUAL = "1";

    /**
     * opType, distributeType, billCloseType, excessCheckType, excessSelectTrue and
     * excessSelectFalse are read and written both as enums and, through the string accessors, by
     * their enum names.
     */
    private WriteBackOpType opType;
    private DistributeType distributeType;
    /**
     * There is no setter, so callers change the formulas in place through getFormulas; check needs
     * at least one enabled formula.
     */
    private List<WriteBackFormula> formulas = new ArrayList<>();

    /**
     * Entry-close settings: when entryCloseFieldKey is set, checkCloseBill requires this condition
     * plus distinct non-blank success and fail status values.
     */
    private CRCondition closeCheckCondition;
    private String entryCloseFieldKey;
    private String entryCloseFieldSuccesStatus;
    private String entryCloseFieldFailStatus;
    /**
     * Defaults to AllRowsClosed; checkCloseBill does not inspect this value, only
     * billCloseFieldKey.
     */
    private BillCloseType billCloseType;
    private String billCloseFieldKey;
    private String billCloseFieldSuccesStatus;
    private String billCloseFieldFailStatus;

    /**
     * With SelectByFormula, excessTypeSelectCondition chooses between excessSelectTrue and
     * excessSelectFalse; any type other than CanExcellAlways requires excessCheckConditon.
     */
    private ExcessCheckType excessCheckType;
    private CRCondition excessTypeSelectCondition;
    private ExcessCheckType excessSelectTrue;
    private ExcessCheckType excessSelectFalse;
    private CRCondition excessCheckConditon;
    private LocaleString excessCheckMessage;

    /**
     * Each business rule is checked only when the formulas resolve to exactly one source entity
     * key.
     */
    private List<WriteBackBizRule> bizRules = new ArrayList<>();
    /**
     * Can be replaced wholesale by setExtElements; check does not validate these elements.
     */
    private List<ExtControlElement> extElements = new ArrayList<>(10);


    /**
     * name and excessCheckMessage start as empty LocaleStrings rather than null, so the null-name
     * fallback in check applies only after setName(null). The enum defaults mean a new rule passes
     * checkExcessControl without any excess settings.
     */
    public WriteBackRuleElement() {
        this.name = new LocaleString();

        this.oriVersion = 0;
        this.extVersion = 0;
        //默认正常
        this.sysStatus = SYSSTATUS_NORMUAL;
        this.custStatus = CUSTSTATUS_NORMUAL;

        this.opType = WriteBackOpType.Save;
        this.distributeType = DistributeType.TopDown;

        this.billCloseType = BillCloseType.AllRowsClosed;

        this.excessCheckType = ExcessCheckType.CanExcellAlways;
        this.excessSelectTrue = ExcessCheckType.CanExcellAlways;
        this.excessSelectFalse = ExcessCheckType.CanExcellAlways;
        this.excessCheckMessage = new LocaleString();
    }

    /**
     * Marked as the primary key; checkMustInput reports an error when it is blank.
     */
    @SimplePropertyAttribute(isPrimaryKey = true)
    @KSMethod
    public String getId() {
        return this.id;
    }

    public void setId(String value) {
        this.id = value;
    }


    @SimplePropertyAttribute
    @KSMethod
    public long getOriVersion() {
        return this.oriVersion;
    }

    public void setOriVersion(long value) {
        this.oriVersion = value;
    }

    @SimplePropertyAttribute
    @KSMethod
    public long getExtVersion() {
        return this.extVersion;
    }

    public void setExtVersion(long value) {
        this.extVersion = value;
    }


    @SimplePropertyAttribute
    @KSMethod
    public LocaleString getName() {
        return this.name;
    }

    public void setName(LocaleString value) {
        this.name = value;
    }

    @SimplePropertyAttribute
    @KSMethod
    public String getSourceEntityNumber() {
        return this.sourceEntityNumber;
    }

    public void setSourceEntityNumber(String value) {
        this.sourceEntityNumber = value;
    }

    @SimplePropertyAttribute
    @KSMethod
    public String getTargetEntityNumber() {
        return this.targetEntityNumber;
    }

    public void setTargetEntityNumber(String value) {
        this.targetEntityNumber = value;
    }

    @SimplePropertyAttribute
    @KSMethod
    public String getSysStatus() {
        return this.sysStatus;
    }

    public void setSysStatus(String value) {
        this.sysStatus = value;
    }

    @SimplePropertyAttribute
    @KSMethod
    public String getCustStatus() {
        return this.custStatus;
    }

    public void setCustStatus(String value) {
        this.custStatus = value;
    }

    //判断是否正常
    @KSMethod
    public boolean isNormual() {
        // The constants are the receivers of equals, so a null status gives false instead of
        // throwing.
        if ((SYSSTATUS_NORMUAL.equals(this.sysStatus) == true) && (CUSTSTATUS_NORMUAL.equals(this.custStatus) == true)) {
            return true;
        }

        return false;
    }


    @KSMethod
    public WriteBackOpType getOpType() {
        return this.opType;
    }

    public void setOpType(WriteBackOpType value) {
        this.opType = value;
    }

    @SimplePropertyAttribute
    public String getOp() {
        // Calls name() on opType, so opType must not be null when this string form is read.
        return this.opType.name();
    }

    public void setOp(String value) {
        // Enum.valueOf throws IllegalArgumentException for a name that is not a WriteBackOpType
        // constant and NullPointerException for null.
        this.opType = WriteBackOpType.valueOf(value);
    }

    @KSMethod
    public DistributeType getDistributeType() {
        return this.distributeType;
    }

    public void setDistributeType(DistributeType value) {
        this.distributeType = value;
    }

    @SimplePropertyAttribute
    public String getDistribute() {
        return this.distributeType.name();
    }

    public void setDistribute(String value) {
        this.distributeType = DistributeType.valueOf(value);
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = WriteBackFormula.class)
    @KSMethod
    public List<WriteBackFormula> getFormulas() {
        // Returns the live list, not a copy; checkFormula iterates this same list.
        return this.formulas;
    }

    @ComplexPropertyAttribute
    @KSMethod
    public CRCondition getCloseCheckCondition() {
        return this.closeCheckCondition;
    }

    public void setCloseCheckCondition(CRCondition value) {
        this.closeCheckCondition = value;
    }

    @SimplePropertyAttribute
    @KSMethod
    public String getEntryCloseFieldKey() {
        return this.entryCloseFieldKey;
    }

    public void setEntryCloseFieldKey(String value) {
        this.entryCloseFieldKey = value;
    }

    @SimplePropertyAttribute
    @KSMethod
    public String getEntryCloseFieldSuccesStatus() {
        return this.entryCloseFieldSuccesStatus;
    }

    public void setEntryCloseFieldSuccesStatus(String value) {
        this.entryCloseFieldSuccesStatus = value;
    }

    @SimplePropertyAttribute
    @KSMethod
    public String getEntryCloseFieldFailStatus() {
        return this.entryCloseFieldFailStatus;
    }

    public void setEntryCloseFieldFailStatus(String value) {
        this.entryCloseFieldFailStatus = value;
    }

    @KSMethod
    public BillCloseType getBillCloseType() {
        return this.billCloseType;
    }

    public void setBillCloseType(BillCloseType value) {
        this.billCloseType = value;
    }

    @SimplePropertyAttribute
    public String getCloseType() {
        // Same enum-name conversion as getOp, applied to billCloseType.
        return this.billCloseType.name();
    }

    public void setCloseType(String value) {
        this.billCloseType = BillCloseType.valueOf(value);
    }

    @SimplePropertyAttribute
    @KSMethod
    public String getBillCloseFieldKey() {
        return this.billCloseFieldKey;
    }

    public void setBillCloseFieldKey(String value) {
        this.billCloseFieldKey = value;
    }


    @SimplePropertyAttribute
    @KSMethod
    public String getBillCloseFieldSuccesStatus() {
        return this.billCloseFieldSuccesStatus;
    }

    public void setBillCloseFieldSuccesStatus(String value) {
        this.billCloseFieldSuccesStatus = value;
    }

    @SimplePropertyAttribute
    @KSMethod
    public String getBillCloseFieldFailStatus() {
        return this.billCloseFieldFailStatus;
    }

    public void setBillCloseFieldFailStatus(String value) {
        this.billCloseFieldFailStatus = value;
    }

    @KSMethod
    public ExcessCheckType getExcessCheckType() {
        return this.excessCheckType;
    }

    public void setExcessCheckType(ExcessCheckType value) {
        this.excessCheckType = value;
    }

    @SimplePropertyAttribute
    public String getExcessCheck() {
        // Same enum-name conversion as getOp; setExcessCheck below has the same valueOf failure
        // cases as setOp.
        return this.excessCheckType.name();
    }

    public void setExcessCheck(String value) {
        this.excessCheckType = ExcessCheckType.valueOf(value);
    }

    @ComplexPropertyAttribute
    @KSMethod
    public CRCondition getExcessTypeSelectCondition() {
        return this.excessTypeSelectCondition;
    }

    public void setExcessTypeSelectCondition(CRCondition value) {
        this.excessTypeSelectCondition = value;
    }

    @KSMethod
    public ExcessCheckType getExcessSelectTrue() {
        return this.excessSelectTrue;
    }

    public void setExcessSelectTrue(ExcessCheckType value) {
        this.excessSelectTrue = value;
    }

    @SimplePropertyAttribute
    public String getExcessTrue() {
        // excessTrue and excessFalse are the string forms of excessSelectTrue and
        // excessSelectFalse.
        return this.excessSelectTrue.name();
    }

    public void setExcessTrue(String value) {
        this.excessSelectTrue = ExcessCheckType.valueOf(value);
    }

    @KSMethod
    public ExcessCheckType getExcessSelectFalse() {
        return this.excessSelectFalse;
    }

    public void setExcessSelectFalse(ExcessCheckType value) {
        this.excessSelectFalse = value;
    }

    @SimplePropertyAttribute
    public String getExcessFalse() {
        return this.excessSelectFalse.name();
    }

    public void setExcessFalse(String value) {
        this.excessSelectFalse = ExcessCheckType.valueOf(value);
    }

    @ComplexPropertyAttribute
    @KSMethod
    public CRCondition getExcessCheckConditon() {
        return this.excessCheckConditon;
    }

    public void setExcessCheckConditon(CRCondition value) {
        this.excessCheckConditon = value;
    }

    @SimplePropertyAttribute
    @KSMethod
    public LocaleString getExcessCheckMessage() {
        return this.excessCheckMessage;
    }

    public void setExcessCheckMessage(LocaleString value) {
        this.excessCheckMessage = value;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = WriteBackBizRule.class)
    @KSMethod
    public List<WriteBackBizRule> getBizRules() {
        return this.bizRules;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = ExtControlElement.class, displayName = "扩展元素")
    public List<ExtControlElement> getExtElements() {
        return this.extElements;
    }

    public void setExtElements(List<ExtControlElement> extElements) {
        this.extElements = extElements;
    }


    /**
     * Only set and read through its accessors in this class.
     */
    private String cacheVersion;

    public String getCacheVersion() {
        return this.cacheVersion;
    }

    public void setCacheVersion(String value) {
        this.cacheVersion = value;
    }


    /**
     * Declared transient, so Java serialization skips it and it returns to 0 after
     * deserialization.
     */
    private transient long checkVersionTimeMillis;

    public long getCheckVersionTimeMillis() {
        return this.checkVersionTimeMillis;
    }

    public void setCheckVersionTimeMillis(long value) {
        this.checkVersionTimeMillis = value;
    }

    //检查反写规则
    public boolean check(CheckPoint parentPoint, CheckResult checkResult) {
        // Labels the rule's CheckPoint; uses the localized default label only when name is null.
        String ruleName = getName() == null ? ResManager.loadKDString("反写规则", "WriteBackRuleElement_0", BOS_ENTITY_CORE) : getName().toString();
        CheckPoint checkPoint = new CheckPoint(parentPoint, ruleName);

        MainEntityType srcMainType = null;
        MainEntityType tgtMainType = null;
        // Source and target are checked independently so that both errors can be reported before
        // returning.
        if (StringUtils.isBlank(this.getSourceEntityNumber()) == true) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("反写源单不能为空", "WriteBackRuleElement_1", BOS_ENTITY_CORE));
        } else {
            srcMainType = EntityMetadataCache.getDataEntityType(this.getSourceEntityNumber());
            if (srcMainType == null) {
                checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("反写源单已经不存在了", "WriteBackRuleElement_2", BOS_ENTITY_CORE));
            }
        }

        if (StringUtils.isBlank(this.getTargetEntityNumber()) == true) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("反写目标单不能为空", "WriteBackRuleElement_3", BOS_ENTITY_CORE));
        } else {
            tgtMainType = EntityMetadataCache.getDataEntityType(this.getTargetEntityNumber());
            if (tgtMainType == null) {
                checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("反写目标单已经不存在了", "WriteBackRuleElement_4", BOS_ENTITY_CORE));
            }
        }
        // Every later check needs both entity types, so validation stops here when either one
        // could not be resolved.
        if ((srcMainType == null) || (tgtMainType == null)) {
            return false;
        }


        this.checkMustInput(srcMainType, tgtMainType, checkPoint, checkResult);

        // The returned set holds the parent entity names of the source commit fields of all
        // passing formulas.
        HashSet<String> srcEntityKeys = this.checkFormula(srcMainType, tgtMainType, checkPoint, checkResult);
        // The close, business-rule and excess checks all need one source entity key; an empty set
        // (no usable formula) or a set of two or more (already reported by checkFormula) skips
        // them.
        if (srcEntityKeys.size() == 1) {
            //反写公式都定义在同一个源单实体上
            String srcEntityKey = srcEntityKeys.iterator().next();
            this.checkCloseBill(srcMainType, tgtMainType, srcEntityKey, checkPoint, checkResult);
            this.checkBizRule(srcMainType, tgtMainType, srcEntityKey, checkPoint, checkResult);
            this.checkExcessControl(srcMainType, tgtMainType, srcEntityKey, checkPoint, checkResult);
        }

        // The result comes from checkResult rather than a local flag, so every message added by
        // the sub-checks decides it.
        return checkResult.isPass();
    }

    //检查必填项是否都输入
    private void checkMustInput(MainEntityType srcMainType, MainEntityType tgtMainType, CheckPoint parentPoint, CheckResult checkResult) {
        // Errors go straight under the rule's CheckPoint without a nested point.
        if (StringUtils.isBlank(this.getId())) {
            checkResult.addErrorMessage(parentPoint, ResManager.loadKDString("规则标识(id)不能为空", "WriteBackRuleElement_5", BOS_ENTITY_CORE));
        }

        // Treats a null name and a name whose toString is blank the same way.
        if ((this.getName() == null) || (StringUtils.isBlank(this.getName().toString()))) {
            checkResult.addErrorMessage(parentPoint, ResManager.loadKDString("规则名称(name)不能为空", "WriteBackRuleElement_6", BOS_ENTITY_CORE));
        }
    }

    //检查配置的公式：公式引用的字段，须属于同一个关联主实体的行上；反写到同一个源单实体上
    private HashSet<String> checkFormula(MainEntityType srcMainType, MainEntityType tgtMainType, CheckPoint parentPoint, CheckResult checkResult) {
        CheckPoint checkPoint = new CheckPoint(parentPoint, ResManager.loadKDString("反写公式", "WriteBackRuleElement_7", BOS_ENTITY_CORE));
        HashSet<String> srcEntityKeys = new HashSet<>();

        // Returns the empty set at once, so the caller skips all entity-keyed checks.
        if (this.formulas.isEmpty()) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("必须设置反写公式", "WriteBackRuleElement_8", BOS_ENTITY_CORE));
            return srcEntityKeys;
        }

        //剔除禁用的公式
        List<WriteBackFormula> passFormulas = new ArrayList<>();
        int enabledCount = 0;
        // Example: three formulas, one disabled and one failing its own check, give enabledCount 2
        // and one entry in passFormulas.
        for (WriteBackFormula formula : this.formulas) {
            if (formula.isDisabled() == true) {
                continue;
            }

            enabledCount++;

            // Each formula's own check adds its messages under the formula CheckPoint; only
            // passing formulas go on to the entity analysis.
            if (formula.check(srcMainType, tgtMainType, checkPoint, checkResult) == true) {
                passFormulas.add(formula);
            }
        }

        // Reached only when every formula is disabled, because the list was already known to be
        // non-empty.
        if (enabledCount == 0) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("必须启用反写公式", "WriteBackRuleElement_9", BOS_ENTITY_CORE));
            return srcEntityKeys;
        }


        // Enabled formulas exist but all failed; their errors are already recorded, so no extra
        // message is added.
        if (passFormulas.isEmpty()) {
            return srcEntityKeys;
        }


        // Collects the parent entity keys of the target's link-set items; without a link set the
        // set stays empty, and any formula that references a field is then reported.
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(tgtMainType.getName());
        HashSet<String> linkEntityKeys = new HashSet<>();
        if ((linkSet != null) && (!linkSet.getItems().isEmpty())) {
            for (LinkSetItemElement linkSetItem : linkSet.getItems()) {
                linkEntityKeys.add(linkSetItem.getParentEntityKey());
            }
        }

        //用于判断公式是否在同一个行主键上
        HashSet<String> formulaEntityKeys = new HashSet<>();
        for (WriteBackFormula formula : passFormulas) {
            String exp = formula.getFormula().getExpression();
            // Variables of the formula expression are taken as target field keys and resolved
            // against the target entity type.
            String[] fldKeys = FormulaEngine.extractVariables(exp);
            if (fldKeys.length > 0) {
                EntityType entityType = null;
                Map<EntityType, List<String>> fldNames = new HashMap<>();
                for (String fldKey : fldKeys) {
                    DynamicProperty prop = RowDataModel.findProperty(tgtMainType, fldKey);
                    EntityType entityType2 = (EntityType) prop.getParent();

                    //记录字段名称，供错误提示使用
                    if (!fldNames.containsKey(entityType2)) {
                        fldNames.put(entityType2, new ArrayList<>());
                    }
                    String caption = (prop.getDisplayName() == null) ? prop.getName() : prop.getDisplayName().toString();
                    fldNames.get(entityType2).add(caption);

                    // Keeps the parent entity that compareEntityLevel ranks highest among all
                    // variables, starting from null, so a formula mixing header and entry fields
                    // is judged by the ranked-higher entity.
                    if (RowDataModel.compareEntityLevel(entityType, (EntityType) prop.getParent()) < 0) {
                        entityType = (EntityType) prop.getParent();
                    }
                }

                if (entityType != null) {
                    // The chosen entity must be one of the link-set parent entities; otherwise the
                    // error names that entity and its referenced fields joined by commas.
                    if (!linkEntityKeys.contains(entityType.getName())) {
                        checkResult.addErrorMessage(checkPoint,
                                String.format(
                                        ResManager.loadKDString("[%1$s]不是关联主实体，不能取其中[%2$s]字段值到源单", "WriteBackRuleElement_27", BOS_ENTITY_CORE),
                                        entityType.getDisplayName().toString(),
                                        StringUtils.join(fldNames.get(entityType).toArray(), ",")
                                )
                        );
                    } else {
                        formulaEntityKeys.add(entityType.getName());
                    }
                }
            }


            // Every passing formula contributes the parent entity of its source commit field,
            // whether or not its expression has variables.
            DynamicProperty srcProp = RowDataModel.findProperty(srcMainType, formula.getSourceCommitFieldKey());
            if (!srcEntityKeys.contains(srcProp.getParent().getName())) {
                srcEntityKeys.add(srcProp.getParent().getName());
            }
        }

        // All formulas of one rule must draw from the same target link entity.
        if (formulaEntityKeys.size() > 1) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("不能在同一个反写规则中，配置多条反写公式，反写不同实体上的字段值到源单",
                    "WriteBackRuleElement_11", BOS_ENTITY_CORE));
        }

        // All formulas must also write back into the same source entity; this size is what check
        // tests for exactly one.
        if (srcEntityKeys.size() > 1) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("不能在同一个反写规则中，配置多条反写公式，反写到不同的源单实体上",
                    "WriteBackRuleElement_12", BOS_ENTITY_CORE));
        }
        return srcEntityKeys;
    }


    //检查业务规则配置
    private void checkBizRule(MainEntityType srcMainType, MainEntityType tgtMainType, String srcEntityKey, CheckPoint parentPoint, CheckResult checkResult) {
        CheckPoint checkPoint = new CheckPoint(parentPoint, ResManager.loadKDString("业务规则", "WriteBackRuleElement_13", BOS_ENTITY_CORE));

        // Each business rule checks itself against the source entity and the single source entity
        // key chosen by check.
        for (WriteBackBizRule bizRule : this.bizRules) {
            bizRule.check(srcMainType, srcEntityKey, checkPoint, checkResult);
        }

    }

    //检查关单选项：须先设置行关闭才能设置整单关闭；行关闭状态字段须在源单关联主实体上
    private void checkCloseBill(MainEntityType srcMainType, MainEntityType tgtMainType, String srcEntityKey, CheckPoint parentPoint, CheckResult checkResult) {
        CheckPoint checkPoint = new CheckPoint(parentPoint, ResManager.loadKDString("关闭源单", "WriteBackRuleElement_14", BOS_ENTITY_CORE));

        //行关闭
        if (StringUtils.isBlank(this.entryCloseFieldKey)) {
            if (StringUtils.isNotBlank(this.billCloseFieldKey)) {
                checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("必须先设置源单行关闭，然后才能设置整单关闭",
                        "WriteBackRuleElement_15", BOS_ENTITY_CORE));
            }

            //未设置行关闭，不再检查行关闭的配置
            return;
        }
        // Looked up on the source type; a missing field ends the check, since the later steps read
        // its parent and display name.
        DynamicProperty entryCloseProp = (DynamicProperty) srcMainType.findProperty(this.entryCloseFieldKey);
        if (entryCloseProp == null) {
            checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString("源单行关闭状态字段[%s]已不存在",
                    "WriteBackRuleElement_16", BOS_ENTITY_CORE), this.entryCloseFieldKey));
            return;
        }

        // The close status field must belong to the same source entity the formulas write to,
        // compared ignoring case.
        if (!StringUtils.equalsIgnoreCase(srcEntityKey, entryCloseProp.getParent().getName())) {
            checkResult.addErrorMessage(checkPoint, String.format(
                    ResManager.loadKDString("行关闭状态字段[%s]，只能选择关联主实体上的字段",
                            "WriteBackRuleElement_17", BOS_ENTITY_CORE), entryCloseProp.getDisplayName().toString()));
        }

        // A condition whose built formula is blank counts as unset; only a non-blank condition is
        // passed on to its own check.
        if ((closeCheckCondition == null) || (StringUtils.isBlank(closeCheckCondition.buildFullFormula(srcMainType)))) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("必须设置源单行关闭条件", "WriteBackRuleElement_18", BOS_ENTITY_CORE));
        } else {
            closeCheckCondition.check(srcMainType, checkPoint, checkResult);
        }

        if (StringUtils.isBlank(this.entryCloseFieldSuccesStatus)) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("必须设置源单行关闭状态",
                    "WriteBackRuleElement_19", BOS_ENTITY_CORE));
        }

        if (StringUtils.isBlank(this.entryCloseFieldFailStatus)) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("必须设置源单行未关闭状态",
                    "WriteBackRuleElement_20", BOS_ENTITY_CORE));
        }

        // Success and fail status values must differ, and the entry-close field must differ from
        // the bill-close field.
        if (StringUtils.equals(this.entryCloseFieldSuccesStatus, this.entryCloseFieldFailStatus)) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("源单行关闭、未关闭状态，不能设置一样的状态值",
                    "WriteBackRuleElement_21", BOS_ENTITY_CORE));
        }

        if (StringUtils.equals(this.entryCloseFieldKey, this.billCloseFieldKey)) {
            checkResult.addErrorMessage(checkPoint,
                    ResManager.loadKDString("源单行关闭、整单关闭字段，不能设置为相同的字段", "WriteBackRuleElement_22", BOS_ENTITY_CORE));
        }

    }


    //检查超额控制
    private void checkExcessControl(MainEntityType srcMainType, MainEntityType tgtMainType, String srcEntityKey, CheckPoint parentPoint, CheckResult checkResult) {
        CheckPoint checkPoint = new CheckPoint(parentPoint, ResManager.loadKDString("超额检查", "WriteBackRuleElement_23", BOS_ENTITY_CORE));

        // CanExcellAlways is the constructor default and needs no further settings.
        if (this.excessCheckType == ExcessCheckType.CanExcellAlways) {
            return;
        }

        if (this.excessCheckType == ExcessCheckType.SelectByFormula) {
            // SelectByFormula needs a non-blank selection condition; without one the check stops
            // before the excess condition is examined.
            if ((this.excessTypeSelectCondition == null) || (StringUtils.isBlank(this.excessTypeSelectCondition.buildFullFormula(srcMainType)))) {
                checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("按条件选择超额控制模式，必须设置模式选择条件", "WriteBackRuleElement_24", BOS_ENTITY_CORE));
                return;
            } else {
                this.excessTypeSelectCondition.check(srcMainType, checkPoint, checkResult);
            }

            // Example: excessSelectTrue and excessSelectFalse both set to the same mode make the
            // selection pointless, so this is reported and the check returns early.
            if (this.excessSelectTrue == this.excessSelectFalse) {
                checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("条件成立模式，与条件失败模式不能一样", "WriteBackRuleElement_25", BOS_ENTITY_CORE));
                return;
            }
        }

        // Any mode that reaches here, whether set directly or chosen by the selection condition,
        // needs a non-blank excess check condition, which is then checked against the source type.
        if ((this.excessCheckConditon == null) || (StringUtils.isBlank(this.excessCheckConditon.buildFullFormula(srcMainType)))) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("控制超额，必须设置超额检查条件", "WriteBackRuleElement_26", BOS_ENTITY_CORE));
        } else {
            this.excessCheckConditon.check(srcMainType, checkPoint, checkResult);
        }


    }


}
