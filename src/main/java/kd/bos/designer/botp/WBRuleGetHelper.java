/*
 * Copies the write-back rule designer's form data into a WriteBackRuleElement. getRule runs five
 * readers in a fixed order: base fields, write-back formula rows, business rule rows, close
 * settings and excess check settings. It then hands the filled rule to the extension control
 * domain. Each reader pulls values from the shared IDataModel and turns JSON text into
 * CRCondition, CRFormula or CRBizRuleElement objects. The static helpers read the same model to
 * resolve source and target bill types, collect the entities that own commit fields, and supply
 * field type filters.
 */
package kd.bos.designer.botp;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.common.WBRuleFormConst;
import kd.bos.designer.botp.extcontrol.domain.WBExtControlDomain;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.BillCloseType;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.ExcessCheckType;
import kd.bos.entity.botp.WriteBackBizRule;
import kd.bos.entity.botp.WriteBackFormula;
import kd.bos.entity.botp.WriteBackOpType;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.WriteBackType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 获取回写规则
 * 
 *
 */
class WBRuleGetHelper implements WBRuleFormConst {

    /**
     * Resource project name passed to ResManager when loading the localized tip text in
     * checkWritebackType.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-botp-formplugin";
	private IFormView view;
	private IDataModel model;
	private AbstractFormPlugin plugin;
	/**
	 * Extension control domain; getRule calls it last, so it sees the rule after every standard
	 * section has been filled.
	 */
	private WBExtControlDomain extControlDomain;

	private IFormView getView() {
		return view;
	}

	private IDataModel getModel() {
		return model;
	}

	private AbstractFormPlugin getPlugin() {
		return plugin;
	}

	/**
	 * The model is taken from the view once here, and every later read goes through this cached
	 * reference.
	 */
	public WBRuleGetHelper(IFormView view, AbstractFormPlugin plugin, WBExtControlDomain extControlDomain) {
		this.view = view;
		this.model = view.getModel();
		this.plugin = plugin;
		this.extControlDomain=extControlDomain;
	}

	/**
	 * Fills the given rule in place. The formula and business rule lists are cleared and rebuilt,
	 * so repeated calls do not duplicate entries. Localized name and message items are set per
	 * language key, which overwrites matching keys but keeps languages that are absent from the
	 * form.
	 */
	public void getRule(WriteBackRuleElement rule) {
		this.getBase(rule);
		this.getFormulas(rule);
		this.getBizRules(rule);
		this.getCloseBill(rule);
		this.getExcessCheck(rule);
		//扩展控制
		this.extControlDomain.setExtControlDataToConvertRule(plugin, rule);
	}

	/**
	 * A missing source or target becomes an empty string, not null. Custom status moves to "1"
	 * when the rule is enabled and is not already "1", and to "2" when a rule at "1" is disabled.
	 * Any other combination is left as is; for example, "0" with enable false stays "0".
	 */
	private void getBase(WriteBackRuleElement rule) {
		ILocaleString name = (ILocaleString) this.model.getValue("name");

		DynamicObject target = (DynamicObject) this.model.getValue("targetentitynumber");
		DynamicObject source = (DynamicObject) this.model.getValue("sourceentitynumber");

		if (name != null) {
			Iterator<Map.Entry<String, String>> entries = name.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, String> entry = entries.next();
				rule.getName().setItem(entry.getKey(), entry.getValue());

			}
		}
		if (target == null) 
			rule.setTargetEntityNumber("");
		else
			rule.setTargetEntityNumber((String) target.getPkValue());
		
		if (source == null) 
			rule.setSourceEntityNumber("");
		else 
			rule.setSourceEntityNumber((String) source.getPkValue());
		
		// Unboxed directly, so the model must hold a non-null Boolean for "enable".
		boolean enable = ((Boolean) this.model.getValue("enable")).booleanValue();
		if ((!("1".equals(rule.getCustStatus()))) && enable) {
			rule.setCustStatus("1");
		} else if (("1".equals(rule.getCustStatus())) && !enable) {
			rule.setCustStatus("2");
		}
	}

	private void getFormulas(WriteBackRuleElement rule) {

		// The operation type is stored as a numeric string; Integer.parseInt throws on blank or
		// non-numeric text.
		String opType = (String) this.model.getValue("optype");
		rule.setOpType(WriteBackOpType.valueOf(Integer.parseInt(opType)));
		rule.getFormulas().clear();

		String entityKey = "entryentity_wb";
		// Each row of the write-back grid becomes one formula, kept in grid order.
		int rowCount = this.model.getEntryRowCount(entityKey);

		for (int row = 0; row < rowCount; ++row) {
			WriteBackFormula formula = getFormula(row);
			if (formula == null)
				continue;
			rule.getFormulas().add(formula);
		}
	   
	}

	/**
	 * An id of 0 marks a row that has never had an id. A new global id is generated and written
	 * back into the row, so the next save reuses the same id instead of creating another. Blank
	 * condition or formula text yields null; otherwise the JSON is deserialized.
	 */
	private WriteBackFormula getFormula(int row) {
		WriteBackFormula formula = new WriteBackFormula();

		long id = ((Long) this.model.getValue("wb_id", row)).longValue();
		boolean enabled = ((Boolean) this.model.getValue("wb_enabled", row)).booleanValue();
		String condition = (String) this.model.getValue("wb_condition", row);
		String expression = (String) this.model.getValue("wb_formula", row);
		String srcField = (String) this.model.getValue("wb_commitfieldkey", row);
		String wbType = (String) this.model.getValue("wb_writebacktype", row);

		if (id == 0L) {
			id = DBServiceHelper.genGlobalLongId();
			this.model.setValue("wb_id", Long.valueOf(id), row);
		}
		formula.setId(id);
		// The grid stores an "enabled" checkbox, while the formula stores the inverse flag.
		formula.setDisabled(!enabled);
		if (StringUtils.isBlank(condition))
			formula.setCondition(null);
		else {
			CRCondition crCondition = SerializationUtils.fromJsonString(condition, CRCondition.class);
			formula.setCondition(crCondition);
		}
		if (StringUtils.isBlank(expression))
			formula.setFormula(null);
		else {
			CRFormula crFormula = SerializationUtils.fromJsonString(expression, CRFormula.class);
			formula.setFormula(crFormula);
		}

		formula.setSourceCommitFieldKey(srcField);
		// The write-back type must parse as an integer; checkWritebackType is the check that
		// reports a blank value to the user.
		formula.setWriteBackType(WriteBackType.valueOf(Integer.parseInt(wbType)));
		return formula;
	}

	/**
	 * Rows where both the true and false business rules are blank are skipped. Seq still uses the
	 * grid position, so if rows 0 and 2 are filled and row 1 is empty, the rules get seq 1 and 3.
	 */
	private void getBizRules(WriteBackRuleElement rule) {

		String entityKey = "entryentity_br";
		int rowCount = this.getModel().getEntryRowCount(entityKey);
		rule.getBizRules().clear();

		for (int row = 0; row < rowCount; ++row) {
			CRBizRuleElement bizRuleTrue = null;
			String brTrueStr = (String) this.getModel().getValue("br_bizruletrueitem", row);
			if (StringUtils.isNotBlank(brTrueStr))
				bizRuleTrue = SerializationUtils.fromJsonString(brTrueStr, CRBizRuleElement.class);

			CRBizRuleElement bizRuleFalse = null;
			String brFalseStr = (String) this.getModel().getValue("br_bizrulefalseitem", row);
			if (StringUtils.isNotBlank(brFalseStr)) {
				bizRuleFalse = SerializationUtils.fromJsonString(brFalseStr, CRBizRuleElement.class);
			}

			if ((bizRuleTrue == null) && (bizRuleFalse == null)) {
				continue;
			}

			String preConditionStr = (String) this.getModel().getValue("br_precondition", row);
			CRCondition preCondition = null;
			if (StringUtils.isNotBlank(preConditionStr)) {
				preCondition = SerializationUtils.fromJsonString(preConditionStr, CRCondition.class);
			}

			WriteBackBizRule bizRule = new WriteBackBizRule();
			// A blank id leaves the id that a new WriteBackBizRule starts with.
			String id = (String) this.getModel().getValue("br_id", row);
			if (StringUtils.isNotBlank(id)) {
				bizRule.setId(id);
			}

			bizRule.setSeq(row + 1);
			bizRule.setEnabled(((Boolean) this.getModel().getValue("br_enabled", row)).booleanValue());
			bizRule.setPreCondition(preCondition);
			bizRule.setBizRuleTrue(bizRuleTrue);
			bizRule.setBizRuleFalse(bizRuleFalse);
			rule.getBizRules().add(bizRule);
		}
	}

	/**
	 * Field keys and status values are copied unchanged. Only the close check condition is parsed
	 * from JSON, and billclosetype must be a numeric string.
	 */
	private void getCloseBill(WriteBackRuleElement rule) {
		String entryCloseField = (String) this.model.getValue("entryclosefieldkey");
		String entryCloseCondition = (String) this.model.getValue("closecheckcondition");
		String entryCloseSuccess = (String) this.model.getValue("entryclosesuccess");
		String entryCloseFail = (String) this.model.getValue("entryclosefail");
		String billCloseType = (String) this.model.getValue("billclosetype");
		String billCloseField = (String) this.model.getValue("billclosefieldkey");
		String billCloseSuccess = (String) this.model.getValue("billclosesuccess");
		String billCloseFail = (String) this.model.getValue("billclosefail");

		rule.setEntryCloseFieldKey(entryCloseField);
		if (StringUtils.isBlank(entryCloseCondition))
			rule.setCloseCheckCondition(null);
		else {
			CRCondition condition = SerializationUtils.fromJsonString(entryCloseCondition,
					CRCondition.class);
			rule.setCloseCheckCondition(condition);
		}

		rule.setEntryCloseFieldSuccesStatus(entryCloseSuccess);
		rule.setEntryCloseFieldFailStatus(entryCloseFail);

		rule.setBillCloseType(BillCloseType.valueOf(Integer.parseInt(billCloseType)));

		rule.setBillCloseFieldKey(billCloseField);
		rule.setBillCloseFieldSuccesStatus(billCloseSuccess);
		rule.setBillCloseFieldFailStatus(billCloseFail);
	}

	/**
	 * Reads three ExcessCheckType codes, all of which must be numeric strings: the main type and
	 * the types used when the selection condition is true or false. The two JSON conditions are
	 * separate; one selects between the true and false types, and the other is the check condition
	 * itself.
	 */
	private void getExcessCheck(WriteBackRuleElement rule) {
		String excessCheckType = (String) this.model.getValue("excesschecktype");
		String excessTypeCondition = (String) this.model.getValue("excesstypecondition");
		String excessSelectTrue = (String) this.model.getValue("excessselecttrue");
		String excessSelectFalse = (String) this.model.getValue("excessselectfalse");
		String excessCheckCondition = (String) this.model.getValue("excesscheckconditon");
		ILocaleString excessCheckMessage = (ILocaleString) this.model.getValue("excesscheckmessage");

		rule.setExcessCheckType(ExcessCheckType.valueOf(Integer.parseInt(excessCheckType)));
		if (StringUtils.isBlank(excessTypeCondition))
			rule.setExcessTypeSelectCondition(null);
		else {
			CRCondition condition = SerializationUtils.fromJsonString(excessTypeCondition,
					CRCondition.class);
			rule.setExcessTypeSelectCondition(condition);
		}

		rule.setExcessSelectTrue(ExcessCheckType.valueOf(Integer.parseInt(excessSelectTrue)));
		rule.setExcessSelectFalse(ExcessCheckType.valueOf(Integer.parseInt(excessSelectFalse)));

		if (StringUtils.isBlank(excessCheckCondition))
			rule.setExcessCheckConditon(null);
		else {
			CRCondition condition = SerializationUtils.fromJsonString(excessCheckCondition,
					CRCondition.class);
			rule.setExcessCheckConditon(condition);
		}

		// Merged per language key, the same way getBase merges the rule name.
		if (excessCheckMessage != null) {
			Iterator<Map.Entry<String, String>> entries = excessCheckMessage.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, String> entry = entries.next();
				rule.getExcessCheckMessage().setItem(entry.getKey(), entry.getValue());

			}
		}
	}

	/**
	 * Returns the primary key of the selected target entity, which getBase stores as the target
	 * entity number. When nothing is selected it returns null, whereas getBase stores "".
	 */
	public static String getTargetEntityNumber(IDataModel model) {
		DynamicObject target = (DynamicObject) model.getValue("targetentitynumber");
		if (target == null)
			return null;

		return (String) target.getPkValue();
	}

	/**
	 * Looks up the selected target bill's metadata in EntityMetadataCache by its primary key; the
	 * cast requires a bill entity type.
	 */
	public static BillEntityType getTargetMainType(IDataModel model) {
		DynamicObject target = (DynamicObject) model.getValue("targetentitynumber");
		if (target == null)
			return null;

		String entityNumber = (String) target.getPkValue();
		return (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
	}

	public static String getSourceEntityNumber(IDataModel model) {
		DynamicObject source = (DynamicObject) model.getValue("sourceentitynumber");
		if (source == null)
			return null;

		return (String) source.getPkValue();
	}

	/**
	 * Same lookup as getTargetMainType, but for the source entity.
	 */
	public static BillEntityType getSourceMainType(IDataModel model) {
		DynamicObject source = (DynamicObject) model.getValue("sourceentitynumber");
		if (source == null)
			return null;

		String entityNumber = (String) source.getPkValue();
		return (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
	}

	/**
	 * Gathers the names of the entities that own the commit fields of every write-back row except
	 * row expRowIndex. An index matching no row, such as -1, includes all rows. Keys that
	 * srcMainType cannot find are ignored. With includeParent, the walk continues up through each
	 * owner's ancestors; for example, a field on a subentry adds the subentry, its entry and the
	 * bill header.
	 */
	public static HashSet<String> getSrcCommitEntity(IDataModel model, BillEntityType srcMainType, boolean includeParent,
			int expRowIndex) {
		HashSet<String> entityKeys = new HashSet();
		int rowCount = model.getEntryRowCount("entryentity_wb");
		for (int row = 0; row < rowCount; ++row) {
			if (expRowIndex != row) {
				String commitFldKey = (String) model.getValue("wb_commitfieldkey", row);
				if (!(StringUtils.isBlank(commitFldKey))) {

					IDataEntityProperty property = srcMainType.findProperty(commitFldKey);
					if (property == null) {
						continue;
					}
					if (!(entityKeys.contains(property.getParent().getName())))
						entityKeys.add(property.getParent().getName());

					if (includeParent) {
						IDataEntityType parent = property.getParent().getParent();
						while (parent != null) {
							if (!(entityKeys.contains(parent.getName())))
								entityKeys.add(parent.getName());

							parent = parent.getParent();
						}
					}
				}
			}
		}
		return entityKeys;
	}

	/**
	 * Uses the current row of the write-back grid. It returns null when the type is Cover and
	 * DecimalProp.class for every other write-back type. The type text must parse as an integer.
	 */
	public static Class<?> getCommitFieldType(IDataModel model) {
		Class fldType;
		int row = model.getEntryCurrentRowIndex("entryentity_wb");
		String wbType = (String) model.getValue("wb_writebacktype", row);
		WriteBackType type = WriteBackType.valueOf(Integer.parseInt(wbType));

		if (type == WriteBackType.Cover) {
			fldType = null;
		} else {
			fldType = DecimalProp.class;
		}
		return fldType;
	}

	/**
	 * Builds a new set on each call holding the attachment and picture property types, whatever
	 * the model contains.
	 */
	public static Set<Class<?>> getForbidFieldTypes(IDataModel model) {
		Set types = new HashSet();
		types.add(AttachmentProp.class);
		types.add(PictureProp.class);
		return types;
	}

	/**
	 * Parsing a blank write-back type in getCommitFieldType or getFormula would throw, so this
	 * check shows a localized tip and returns false instead.
	 */
	public static boolean checkWritebackType(IFormView view,IDataModel model) {
		int row = model.getEntryCurrentRowIndex("entryentity_wb");
		String wbType = (String) model.getValue("wb_writebacktype", row);
		if (StringUtils.isBlank(wbType)) {
			view.showTipNotification(ResManager.loadKDString("请先选择反写方式","WriteBackRuleEdit_9",BOS_DESIGNER_PLUGIN));
			return false;
		}
		return true;
	}
}
