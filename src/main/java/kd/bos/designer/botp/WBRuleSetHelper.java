/*
 * Copies a write-back rule definition into the designer form's data model and keeps dependent
 * fields consistent when the source or target bill changes. setRule is the entry point: it writes
 * the base fields, the formula rows, the business-rule rows, the close settings and the
 * excess-check settings, then passes the rule to the extension-control domain. The source and
 * target bill types are fetched lazily from the model through WBRuleGetHelper and cached in
 * fields; changeSourceBill and changeTargetBill clear those caches. The close-field and
 * close-status drop-down lists are rebuilt from BillStatusProp fields of the source type and set
 * directly on the view's combo controls.
 */
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.common.WBRuleFormConst;
import kd.bos.designer.botp.extcontrol.domain.WBExtControlDomain;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.ExcessCheckType;
import kd.bos.entity.botp.WriteBackBizRule;
import kd.bos.entity.botp.WriteBackFormula;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/* 回写
 * @描述 : 回写规则设置辅助类
 */
class WBRuleSetHelper implements WBRuleFormConst {

    /**
     * 表单
     */
    private IFormView view;
    /**
     * 模型
     */
    private IDataModel model;
    /**
     * 插件
     */
    private AbstractFormPlugin plugin;
    /**
     * 引用扩展控制
     */
    private WBExtControlDomain extControlDomain;

    /**
     * 源单单据类型
     */
    private BillEntityType srcMainType;

    /**
     * 目标单单据类型
     */
    private BillEntityType tgtMainType;

    /**
     * 构造
     *
     * @param view            表单
     * @param plugin          插件
     * @param extControlDomain 引用扩展控制
     */
    public WBRuleSetHelper(IFormView view, AbstractFormPlugin plugin, WBExtControlDomain extControlDomain) {
        this.view = view;
        // The model is taken from the view once here, and every later read and write in this
        // helper goes through this same instance.
        this.model = view.getModel();
        this.plugin = plugin;
        this.extControlDomain = extControlDomain;
    }

    /**
     * 获取表单
     *
     * @return 表单
     */
    private IFormView getView() {
        return this.view;
    }

    /**
     * 获取模型
     *
     * @return 模型
     */
    private IDataModel getModel() {
        return this.model;
    }

    /**
     * 获取插件
     *
     * @return 插件
     */
    private AbstractFormPlugin getPlugin() {
        return this.plugin;
    }

    /**
     * 获取源单单据类型
     *
     * @return 单据类型
     */
    private BillEntityType getSourceMainType() {
        // The cache counts as filled only when non-null, so if the lookup returns null it is
        // repeated on every call until a type is found.
        if (srcMainType == null) {
            srcMainType = WBRuleGetHelper.getSourceMainType(model);
        }
        return srcMainType;
    }

    /**
     * 获取目标单单据类型
     *
     * @return 单据类型
     */
    private BillEntityType getTargetMainType() {
        // Same lazy caching as the source type: a null result is not remembered and triggers a new
        // lookup next time.
        if (tgtMainType == null) {
            tgtMainType = WBRuleGetHelper.getTargetMainType(model);
        }
        return tgtMainType;
    }

    /**
     * 给模型注入值
     *
     * @param rule 回写规则定义
     */
    public void setRule(WriteBackRuleElement rule) {
        // setBase runs first, so the entity numbers are already in the model before later steps
        // resolve the source type; setRule itself does not clear srcMainType, so a type cached
        // earlier is reused.
        setBase(rule);
        setFormulas(rule);
        setBizRules(rule);
        setCloseBill(rule);
        setExcessCheck(rule);
        // Extension control data is updated last, after every model field above has been written
        // from the rule.
        this.extControlDomain.updateExtControlDataFromConvertRule(getView(), rule);
    }

    /**
     * 给模型注入基础信息
     *
     * @param rule 回写规则定义
     */
    private void setBase(WriteBackRuleElement rule) {
        model.setValue("id", rule.getId());
        // The model's existing locale string is updated in place, so it must be non-null; locales
        // missing from the rule keep their previous text.
        ILocaleString name = (ILocaleString) model.getValue("name");
        if (rule.getName() != null) {
            for (Map.Entry<String, String> entry : rule.getName().entrySet()) {
                name.setItem(entry.getKey(), entry.getValue());
            }
        }
        model.setValue("name", name);
        String sourceEntityNumber = rule.getSourceEntityNumber();
        String targetEntityNumber = rule.getTargetEntityNumber();
        model.setValue("sourceentitynumber", sourceEntityNumber);
        model.setValue("targetentitynumber", targetEntityNumber);
        model.setValue("sysstatus", rule.getSysStatus());
        model.setValue("custstatus", rule.getCustStatus());
        // Only a custom status of exactly "1" turns enable on; any other value sets it to false.
        if (StringUtils.equals("1", rule.getCustStatus())) {
            model.setValue("enable", true);
        } else {
            model.setValue("enable", false);
        }
    }

    /**
     * 给模型注入回写关系信息
     *
     * @param rule 回写规则定义
     */
    private void setFormulas(WriteBackRuleElement rule) {
        // Enums are stored as ordinal strings, e.g. the third constant becomes "2", so the combo
        // values depend on the enum's constant order.
        model.setValue("optype", String.valueOf(rule.getOpType().ordinal()));
        int rowCount = model.getEntryRowCount("entryentity_wb");
        // Rows are only added, never removed: with 2 existing rows and 5 formulas, 3 rows are
        // created, but with 5 rows and 3 formulas, rows 3 and 4 keep their old values.
        if (rowCount < rule.getFormulas().size()) {
            model.batchCreateNewEntryRow(
                    "entryentity_wb", rule.getFormulas().size() - rowCount);
        }
        for (int row = 0; row < rule.getFormulas().size(); row++) {
            WriteBackFormula formula = rule.getFormulas().get(row);
            // The formula's index in the rule list is used directly as its entry row index.
            setFormula(rule, formula, row);
        }
    }

    /**
     * 给模型注入回写关系信息
     *
     * @param rule 回写规则定义
     * @param formula 回写关系实体
     * @param row 行号
     */
    private void setFormula(
            WriteBackRuleElement rule, WriteBackFormula formula, int row) {

        // 公式ID
        model.setValue("wb_id", formula.getId(), row);

        // 启用状态
        model.setValue("wb_enabled", !formula.isDisabled(), row);

        // 回写条件、公式
        if (formula.getCondition() == null) {
            // A missing condition is written as empty strings so that JSON left in the row from
            // earlier content does not survive.
            model.setValue("wb_condition", "", row);
            model.setValue("wb_conditiondesc", "", row);
        } else {
            // The condition is stored twice: as serialized JSON for round-tripping and as its
            // readable description for display.
            String json = SerializationUtils.toJsonString(formula.getCondition());
            model.setValue("wb_condition", json, row);
            model.setValue("wb_conditiondesc", formula.getCondition().getExprDesc(), row);
        }
        if (formula.getFormula() == null) {
            model.setValue("wb_formula", "", row);
            model.setValue("wb_formuladesc", "", row);
        } else {
            String json = SerializationUtils.toJsonString(formula.getFormula());
            model.setValue("wb_formula", json, row);
            model.setValue("wb_formuladesc", formula.getFormula().getExprDesc(), row);
        }

        // 递交字段
        String commitFldKey = formula.getSourceCommitFieldKey();
        model.setValue("wb_commitfieldkey", commitFldKey, row);
        // The full caption is built only when both the source entity number and the commit key are
        // non-blank; if the source type then resolves to null, the caption field is left as it
        // was.
        if (!StringUtils.isBlank(rule.getSourceEntityNumber())
                && !StringUtils.isBlank(commitFldKey)) {
            BillEntityType mainType = getSourceMainType();
            if (mainType != null) {
                String fieldCaption =
                        EntityParseHelper.buildPropFullCaption(mainType, formula.getSourceCommitFieldKey());
                model.setValue("wb_commitfieldname", fieldCaption, row);
            }
        } else {
            // When either value is blank, the raw key (possibly blank) is shown as the caption.
            model.setValue("wb_commitfieldname", commitFldKey, row);
        }

        // 回写类型
        model.setValue("wb_writebacktype", String.valueOf(formula.getWriteBackType().ordinal()), row);

    }

    /**
     * 给模型注入业务规则信息
     *
     * @param rule 回写规则定义
     */
    private void setBizRules(WriteBackRuleElement rule) {
        String entityKey = "entryentity_br";
        int rowCount = getModel().getEntryRowCount(entityKey);
        // Resizes the entry to exactly the rule count: no rules clears the entry, more rules adds
        // rows, fewer rules deletes the surplus.
        if (rule.getBizRules().size() == 0) {
            getModel().deleteEntryData(entityKey);
        } else if (rule.getBizRules().size() > rowCount) {
            getModel().batchCreateNewEntryRow(entityKey, rule.getBizRules().size() - rowCount);
        } else {
            // Deletion runs from the last row backwards so the remaining indices don't shift; with
            // 5 rows and 2 rules, rows 4, 3 and 2 are removed in that order.
            for (int i = rowCount; i > rule.getBizRules().size(); i--) {
                getModel().deleteEntryRow(entityKey, i - 1);
            }
        }
        // Sorting a separate list leaves the rule's own list order untouched; List.sort is stable,
        // so rules with equal seq keep their original relative order.
        List<WriteBackBizRule> bizRules = new ArrayList<>();
        bizRules.addAll(rule.getBizRules());
        bizRules.sort(new Comparator<WriteBackBizRule>() {
            @Override
            public int compare(WriteBackBizRule o1, WriteBackBizRule o2) {
                if (o1.getSeq() < o2.getSeq()) {
                    return -1;
                } else if (o1.getSeq() > o2.getSeq()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        // The row index follows sorted order, so the rule with the lowest seq lands in row 0.
        int i = 0;
        for (WriteBackBizRule bizRule : bizRules) {
            getModel().setValue("br_id", bizRule.getId(), i);
            getModel().setValue("br_enabled", bizRule.isEnabled(), i);
            if (bizRule.getPreCondition() == null) {
                getModel().setValue("br_precondition", "", i);
                getModel().setValue("br_preconditiondesc", "", i);
            } else {
                getModel().setValue("br_precondition", SerializationUtils.toJsonString(bizRule.getPreCondition()),
                        i);
                getModel().setValue("br_preconditiondesc", bizRule.getPreCondition().getExprDesc(), i);
            }
            if (bizRule.getBizRuleTrue() == null) {
                getModel().setValue("br_bizruletrueitem", "", i);
                getModel().setValue("br_bizruletruedesc", "", i);
            } else {
                getModel().setValue("br_bizruletrueitem", SerializationUtils.toJsonString(bizRule.getBizRuleTrue()),
                        i);
                // Branch items show getDescription().toString() as their text, while conditions
                // use getExprDesc().
                getModel().setValue("br_bizruletruedesc", bizRule.getBizRuleTrue().getDescription().toString(),
                        i);
            }
            if (bizRule.getBizRuleFalse() == null) {
                getModel().setValue("br_bizrulefalseitem", "", i);
                getModel().setValue("br_bizrulefalsedesc", "", i);
            } else {
                getModel().setValue("br_bizrulefalseitem", SerializationUtils.toJsonString(bizRule.getBizRuleFalse()),
                        i);
                getModel().setValue("br_bizrulefalsedesc",
                        bizRule.getBizRuleFalse().getDescription().toString(), i);
            }
            i++;
        }
    }

    /**
     * 给模型注入关闭信息
     *
     * @param rule 回写规则定义
     */
    private void setCloseBill(WriteBackRuleElement rule) {

        // 行关闭
        model.setValue("entryclosefieldkey", rule.getEntryCloseFieldKey());
        model.setValue("entryclosesuccess", rule.getEntryCloseFieldSuccesStatus());
        model.setValue("entryclosefail", rule.getEntryCloseFieldFailStatus());
        // A missing close check condition is written as empty strings, mirroring how formula
        // conditions are handled.
        if (rule.getCloseCheckCondition() == null) {
            model.setValue("closecheckcondition", "");
            model.setValue("closecheckconditiondesc", "");
        } else {
            String json = SerializationUtils.toJsonString(rule.getCloseCheckCondition());
            model.setValue("closecheckcondition", json);
            model.setValue("closecheckconditiondesc", rule.getCloseCheckCondition().getExprDesc());
        }

        // 整单关闭
        model.setValue("billclosetype", String.valueOf(rule.getBillCloseType().ordinal()));
        model.setValue("billclosefieldkey", rule.getBillCloseFieldKey());
        model.setValue("billclosesuccess", rule.getBillCloseFieldSuccesStatus());
        model.setValue("billclosefail", rule.getBillCloseFieldFailStatus());

        // 关闭字段及关闭状态下拉项
        fillCloseFields();
        fillCloseStatusComboItems(
                rule.getEntryCloseFieldKey(), "entryclosesuccess", "entryclosefail");
        fillCloseStatusComboItems(
                rule.getBillCloseFieldKey(), "billclosesuccess", "billclosefail");
    }

    /**
     * 给模型注入超额检查信息
     *
     * @param rule 回写规则定义
     */
    private void setExcessCheck(WriteBackRuleElement rule) {
        // All three excess enums are written as ordinal strings.
        model.setValue("excesschecktype", String.valueOf(rule.getExcessCheckType().ordinal()));
        model.setValue("excessselecttrue", String.valueOf(rule.getExcessSelectTrue().ordinal()));
        model.setValue("excessselectfalse", String.valueOf(rule.getExcessSelectFalse().ordinal()));
        if (rule.getExcessTypeSelectCondition() == null) {
            model.setValue("excesstypecondition", "");
            model.setValue("excesstypeconditiondesc", "");
        } else {
            String json = SerializationUtils.toJsonString(rule.getExcessTypeSelectCondition());
            model.setValue("excesstypecondition", json);
            model.setValue("excesstypeconditiondesc", rule.getExcessTypeSelectCondition().getExprDesc());
        }
        if (rule.getExcessCheckConditon() == null) {
            model.setValue("excesscheckconditon", "");
            model.setValue("excesscheckconditondesc", "");
        } else {
            String json = SerializationUtils.toJsonString(rule.getExcessCheckConditon());
            model.setValue("excesscheckconditon", json);
            model.setValue("excesscheckconditondesc", rule.getExcessCheckConditon().getExprDesc());
        }
        // Merged locale by locale like the rule name, so the model's current value must be
        // non-null.
        ILocaleString excessCheckMessage = (ILocaleString) model.getValue("excesscheckmessage");
        if (rule.getExcessCheckMessage() != null) {
            for (Map.Entry<String, String> entry : rule.getExcessCheckMessage().entrySet()) {
                excessCheckMessage.setItem(entry.getKey(), entry.getValue());
            }
        }
        model.setValue("excesscheckmessage", excessCheckMessage);
        // Visibility follows the check type just loaded, so the selection fields show only when
        // the rule uses SelectByFormula.
        setExcessVisiable(rule.getExcessCheckType());
    }

    /**
     * 源单变更
     */
    public void changeSourceBill() {
        // Clearing the cache forces getSourceMainType to look the type up again for the new source
        // bill.
        this.srcMainType = null;
        BillEntityType mainType = getSourceMainType();
        int rowCount = model.getEntryRowCount("entryentity_wb");
        for (int row = 0; row < rowCount; row++) {
            String commitField = (String) model.getValue("wb_commitfieldkey", row);
            // Rows with a blank commit key are skipped. Otherwise the key is kept only if the new
            // source type has that property: a key found there gets a rebuilt caption, and a
            // missing key or missing type clears both key and caption.
            if (!StringUtils.isBlank(commitField)) {
                if (mainType == null) {
                    model.setValue("wb_commitfieldkey", "", row);
                    model.setValue("wb_commitfieldname", "", row);
                } else {
                    IDataEntityProperty property = mainType.findProperty(commitField);
                    if (property == null) {
                        model.setValue("wb_commitfieldkey", "", row);
                        model.setValue("wb_commitfieldname", "", row);
                    } else {
                        // This overload builds the caption from the property object already found,
                        // not from the type and key.
                        model.setValue(
                                "wb_commitfieldname", EntityParseHelper.buildPropFullCaption(property), row);
                    }
                }
            }
        }
        // Close settings and excess conditions all refer to source bill fields, so every one is
        // blanked; business-rule rows are not touched here.
        model.setValue("closecheckcondition", "");
        model.setValue("closecheckconditiondesc", "");
        model.setValue("entryclosefieldkey", "");
        model.setValue("entryclosesuccess", "");
        model.setValue("entryclosefail", "");
        model.setValue("billclosefieldkey", "");
        model.setValue("billclosesuccess", "");
        model.setValue("billclosefail", "");
        fillCloseFields();
        // A null status field key leaves only the blank option, so all four status combos are
        // reduced to one empty item.
        fillCloseStatusComboItems(
                null, "entryclosesuccess", "entryclosefail", "billclosesuccess", "billclosefail");
        model.setValue("excesstypecondition", "");
        model.setValue("excesstypeconditiondesc", "");
        model.setValue("excesscheckconditon", "");
        model.setValue("excesscheckconditondesc", "");
    }

    /**
     * 目标单变更
     */
    public void changeTargetBill() {
        // Only the per-row conditions and formulas are cleared; commit fields refer to the source
        // bill and are kept.
        this.tgtMainType = null;
        int rowCount = model.getEntryRowCount("entryentity_wb");
        for (int row = 0; row < rowCount; row++) {
            model.setValue("wb_condition", "", row);
            model.setValue("wb_conditiondesc", "", row);
            model.setValue("wb_formula", "", row);
            model.setValue("wb_formuladesc", "", row);
        }
    }

    /**
     * 填充关闭字段下拉项
     */
    public void fillCloseFields() {
        BillEntityType mainType = getSourceMainType();

        // 行关闭
        List<ComboItem> entryCloseitems = new ArrayList<>();
        // A blank option is placed first so the close field can be left unset.
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString(""));
        entryCloseitems.add(blankItem);
        if (mainType != null) {
            // Each entity key returned here is looked up in getAllEntities() and must be present
            // there. Every BillStatusProp in that entity becomes an option whose value is the
            // property name; because a HashSet is iterated, the order of entities in the list is
            // not fixed.
            HashSet<String> selectEntitys = WBRuleGetHelper.getSrcCommitEntity(model, mainType, false, -1);
            for (String entityKey : selectEntitys) {
                EntityType entityType = mainType.getAllEntities().get(entityKey);
                for (IDataEntityProperty property : entityType.getProperties()) {
                    if (property instanceof BillStatusProp) {
                        ComboItem item = new ComboItem();
                        item.setValue(property.getName());
                        item.setCaption(((BillStatusProp) property).getDisplayName());
                        entryCloseitems.add(item);
                    }
                }
            }
        }
        ComboEdit entryCloseEdit = view.getControl("entryclosefieldkey");
        entryCloseEdit.setComboItems(entryCloseitems);

        // 整单关闭
        List<ComboItem> billCloseItems = new ArrayList<>();
        // The same blank item instance is reused as the first option of the bill-level list.
        billCloseItems.add(blankItem);
        if (mainType != null) {
            // The bill-level list uses only the properties returned by getProperties() on the main
            // type, while the entry list draws on the entities selected above.
            for (IDataEntityProperty property : mainType.getProperties()) {
                if (property instanceof BillStatusProp) {
                    ComboItem item = new ComboItem();
                    item.setValue(property.getName());
                    item.setCaption(((BillStatusProp) property).getDisplayName());
                    billCloseItems.add(item);
                }
            }
        }
        ComboEdit billCloseEdit = view.getControl("billclosefieldkey");
        billCloseEdit.setComboItems(billCloseItems);
    }

    /**
     * 填充关闭状态下拉项
     *
     * @param statusFldKey 单据状态字段
     * @param comboFldKeys 需要填充状态下拉项的字段
     */
    public void fillCloseStatusComboItems(String statusFldKey, String... comboFldKeys) {
        // Builds one option list and sets that same instance on every listed combo control, with a
        // blank option always first.
        List<ComboItem> items = new ArrayList<ComboItem>();
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString(""));
        items.add(blankItem);
        BillStatusProp prop = null;
        BillEntityType srcMainType = getSourceMainType();
        // When the source type is null, or the key is blank or not found, the list keeps only the
        // blank item; a key that names a non-status property would fail the cast.
        if (srcMainType != null && StringUtils.isNotBlank(statusFldKey)) {
            prop = (BillStatusProp) srcMainType.findProperty(statusFldKey);
        }
        if (prop != null) {
            // Each status value/name pair of the property becomes one option, e.g. a property with
            // three statuses gives four options in total, counting the blank one.
            for (ValueMapItem statusItem : prop.getComboItems()) {
                ComboItem item = new ComboItem();
                item.setValue(statusItem.getValue());
                item.setCaption(statusItem.getName());
                items.add(item);
            }
        }
        for (String comboFldKey : comboFldKeys) {
            ComboEdit comboEdit = view.getControl(comboFldKey);
            comboEdit.setComboItems(items);
        }
    }

    /**
     * 按超额检查类型刷新相关字段的可见性
     */
    public void setExcessVisiable(ExcessCheckType excessCheckType) {
        // Only SelectByFormula shows the selection condition and the true/false choices; every
        // other check type, including null, hides them.
        if (excessCheckType == ExcessCheckType.SelectByFormula) {
            view.setVisible(
                    true,
                    "excesstypeconditiondesc", "excessselecttrue", "excessselectfalse");
        } else {
            view.setVisible(
                    false,
                    "excesstypeconditiondesc", "excessselecttrue", "excessselectfalse");
        }
    }
}
