/*
 * Maps one target field of a conversion rule from source bill data. It picks an effective
 * aggregation mode from the configured sum type and the target property's type, then gives that
 * union mode a value mode whose variables name the source fields. initialize must run before
 * compile, because compile walks the variables that initialize copies from the value mode. compile
 * checks that those variables come from one source entry path and records it as keys and a
 * pipe-joined path, the same shape setTargetFieldProp builds for the target. At run time the union
 * mode computes the value, and calcAndMappingValue writes it into the active target row.
 */
package kd.bos.service.botp.convert.mapping;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.unionmode.IUnionMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;
import kd.bos.service.botp.convert.var.UnknowVariable;

public class MappingField implements IMappingField {

	protected FieldMapItem fieldMapItem;
	protected DynamicProperty targetFieldProp;
	protected String joinTargetEntityKeys;
	protected IUnionMode unionMode;
	protected String sourceEntryKey;
	protected String sourceSubEntryKey;
	protected String sourceEntityKey;
	protected String joinSourceEntityKeys;
	/**
	 * vars is filled by initialize from the value mode, and srcFieldVars is rebuilt by compile
	 * from vars, so srcFieldVars is empty until compile has run.
	 */
	protected List<IVariableMode> vars = new ArrayList<>();
	protected List<SourceFieldVariable> srcFieldVars = new ArrayList<>(10);

	@Override
	public FieldMapItem getFieldMap() {
		return this.fieldMapItem;
	}

	@Override
	public void setFieldMap(FieldMapItem fieldMap) {
		this.fieldMapItem = fieldMap;

	}

	@Override
	public DynamicProperty getTargetFieldProp() {
		return this.targetFieldProp;
	}

	@Override
	public void setTargetFieldProp(DynamicProperty fieldProp) {
		this.targetFieldProp = fieldProp;
		// The parent is cast to EntityType and gives the path: a field on subentry "sub" under
		// entry "ent" yields "billhead|ent|sub|", a field on entry "ent" yields "billhead|ent|",
		// and a header field yields "billhead|".
		EntityType entityType = (EntityType) fieldProp.getParent();
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("billhead").append('|');
		if (entityType instanceof SubEntryType) {
			sBuilder.append(((SubEntryType) entityType).getParent().getName()).append('|');
			sBuilder.append(entityType.getName()).append('|');
		} else if (entityType instanceof EntryType) {
			sBuilder.append(entityType.getName()).append('|');
		}
		this.joinTargetEntityKeys = sBuilder.toString();
	}

	@Override
	public String getJoinTargetEntityKeys() {
		return this.joinTargetEntityKeys;
	}

	@Override
	public FieldSumType getFieldSumType() {
		// Turns the configured type into one the target can hold. Sum on a TextProp becomes Join,
		// Join on a DecimalProp becomes Sum, and Max on a DateTimeProp with a blank related range
		// becomes Date_Max. Both fieldMapItem and targetFieldProp must be set before this is
		// called.
		FieldSumType sumType = fieldMapItem.getFieldSumType();
		switch (fieldMapItem.getFieldSumType()) {
		case Sum:
			if (this.getTargetFieldProp() instanceof TextProp) {
				sumType = FieldSumType.Join;
			} else if (!(this.getTargetFieldProp() instanceof DecimalProp)) {
				// non-numeric targets cannot be summed, take the first value
				sumType = FieldSumType.First;
			}
			break;
		case Max:
		case Min:
			// A DateTimeProp whose related range is not blank skips the date branch and falls to
			// the numeric check below.
			if (this.getTargetFieldProp() instanceof DateTimeProp && !validateTimeRange()) {
				sumType = fieldMapItem.getFieldSumType() == FieldSumType.Max ? FieldSumType.Date_Max
						: FieldSumType.Date_Min;
			} else if (!(this.getTargetFieldProp() instanceof DecimalProp)) {
				// non-numeric targets cannot be compared, take the first value
				sumType = FieldSumType.First;
			}
			break;
		case Average:
		case Count:
			if (!(this.getTargetFieldProp() instanceof DecimalProp)) {
				// only numeric targets can hold an average or count
				sumType = FieldSumType.First;
			}
			break;
		case Join:
			if (this.getTargetFieldProp() instanceof DecimalProp) {
				sumType = FieldSumType.Sum;
			}
			break;
		default:
			break;
		}
		return sumType;
	}

	/**
	 * True only when the target is a DateTimeProp with a non-blank related range.
	 */
	private boolean validateTimeRange() {
		IDataEntityProperty prop = this.getTargetFieldProp();
		if (prop instanceof DateTimeProp) {
			DateTimeProp timeProp = (DateTimeProp) prop;
			return StringUtils.isNotBlank(timeProp.getRelateDateTimeRange());
		}
		return false;
	}

	@Override
	public IUnionMode getUnionMode() {
		return this.unionMode;
	}

	@Override
	public void setUnionMode(IUnionMode unionMode) {
		this.unionMode = unionMode;
	}

	@Override
	public String getSourceEntryKey() {
		return this.sourceEntryKey;
	}

	@Override
	public String getSourceSubEntryKey() {
		return this.sourceSubEntryKey;
	}

	@Override
	public String getSourceEntityKey() {
		return this.sourceEntityKey;
	}

	@Override
	public String getJoinSourceEntityKeys() {
		return this.joinSourceEntityKeys;
	}

	@Override
	public List<IVariableMode> getVars() {
		return this.vars;
	}

	@Override
	public List<SourceFieldVariable> getSrcFieldVars() {
		return this.srcFieldVars;
	}

	@Override
	public void initialize(SingleRuleContext ruleContext, FieldMapItem fieldMapItem,
			DynamicProperty fieldProp) {
		this.fieldMapItem = fieldMapItem;
		// fieldMapItem is assigned first because getFieldSumType on the next line reads both it
		// and the target property.
		this.setTargetFieldProp(fieldProp);
		this.unionMode = IUnionMode.create(this.getFieldSumType());
		IGetValueMode valueMode = IGetValueMode.create(ruleContext, fieldMapItem, fieldProp);
		this.unionMode.setValueMode(valueMode);
		// vars is replaced with a fresh list rather than cleared, so a list handed out earlier by
		// getVars keeps its old contents.
		vars = new ArrayList<>();
		vars.addAll(this.unionMode.getValueMode().getVars());
	}

	@Override
	public void compile(SingleRuleContext ruleContext) {
		// Both lists start fresh, so calling compile again does not add the same variables twice.
		srcFieldVars = new ArrayList<>(10);
		Set<EntryType> srcEntryTypes = new HashSet<>(1);
		Set<SubEntryType> srcSubEntryTypes = new HashSet<>(1);
		for (IVariableMode var : this.vars) {
			// An unknown variable means a source field named in the formula no longer exists on
			// the source bill. The error names the rule, the target field and the variable text.
			if (var instanceof UnknowVariable) {
				String errMessage = String.format(ResManager.loadKDString("转换规则[%1$s]配置有误：字段%2$s的来源字段%3$s,在源单上已不存在，请修改转换规则",
						"MappingField_0", "bos-mservice-botp", new Object[0]),
						ruleContext.getRule().getName(), this.targetFieldProp.getDisplayName(), var.getVar());
				throw new KDBizException(errMessage);
			}
			// Every variable that is not unknown is cast to SourceFieldVariable. The null check
			// only skips null entries in the list.
			SourceFieldVariable srcFieldVar = (SourceFieldVariable) var;
			if (srcFieldVar == null) {
				continue;
			}
			srcFieldVars.add(srcFieldVar);
			EntityType entityType = (EntityType) srcFieldVar.getSourceField().getParent();
			if (entityType instanceof SubEntryType) {
				srcSubEntryTypes.add((SubEntryType) entityType);
			} else if (entityType instanceof EntryType) {
				srcEntryTypes.add((EntryType) entityType);
			}
		}
		// Source fields may span at most one entry and one subentry. If both appear, the subentry
		// must belong to that entry. Fields from subentry "sub" under "ent" plus entry "ent" pass,
		// while fields from two different entries fail.
		if (srcEntryTypes.size() > 1) {
			throwCompileException(ruleContext);
		} else if (srcSubEntryTypes.size() > 1) {
			throwCompileException(ruleContext);
		} else if (srcEntryTypes.size() == 1 && srcSubEntryTypes.size() == 1) {
			EntryType srcEntryType = srcEntryTypes.iterator().next();
			SubEntryType srcSubEntryType = srcSubEntryTypes.iterator().next();
			if (!srcSubEntryType.getParent().getName().equals(srcEntryType.getName())) {
				throwCompileException(ruleContext);
			}
			this.sourceEntryKey = srcSubEntryType.getParent().getName();
			this.sourceSubEntryKey = srcSubEntryType.getName();
			this.sourceEntityKey = this.sourceSubEntryKey;
		} else if (srcSubEntryTypes.size() == 1) {
			SubEntryType srcSubEntryType = srcSubEntryTypes.iterator().next();
			this.sourceEntryKey = srcSubEntryType.getParent().getName();
			this.sourceSubEntryKey = srcSubEntryType.getName();
			this.sourceEntityKey = this.sourceSubEntryKey;
		} else if (srcEntryTypes.size() == 1) {
			EntryType srcEntryType = srcEntryTypes.iterator().next();
			this.sourceEntryKey = srcEntryType.getName();
			this.sourceEntityKey = this.sourceEntryKey;
		} else if(!srcFieldVars.isEmpty()){
			// only header fields are used: the source entity is the source main type
			this.sourceEntityKey = ruleContext.getContext().getSourceMainType().getName();
		}
		// For example, sourceEntryKey "ent" with no subentry key gives "billhead|ent|". With
		// neither key set, the result is "billhead|".
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("billhead").append('|');
		if (StringUtils.isNotBlank(sourceSubEntryKey)) {
			sBuilder.append(this.sourceEntryKey).append('|');
			sBuilder.append(this.sourceSubEntryKey).append('|');
		} else if (StringUtils.isNotBlank(sourceEntryKey)) {
			sBuilder.append(this.sourceEntryKey).append('|');
		}
		this.joinSourceEntityKeys = sBuilder.toString();
	}

	/**
	 * Uses each field's display name, or the raw variable text when there is none. The set drops
	 * duplicates, so the order in the message is not fixed.
	 */
	private void throwCompileException(SingleRuleContext ruleContext) {
		Set<String> srcFldNames = new HashSet<>(2);
		for (SourceFieldVariable var : this.srcFieldVars) {
			if (var.getSourceField() != null && var.getSourceField().getDisplayName() != null) {
				srcFldNames.add(var.getSourceField().getDisplayName().toString());
			} else {
				srcFldNames.add(var.getVar());
			}
		}
		String errMessage = MessageFormat.format(
				ResManager.loadKDString("转换规则[{0}]配置有误：[{1}]取值公式用到了多个单据体下字段[{2}]，系统无法同时从多个单据体交叉取值运算，请修改为从单一单据体取数，或改用转换插件给字段赋值",
						"MappingField_2", "bos-mservice-botp", new Object[0]),
				ruleContext.getRule().getName(), this.targetFieldProp.getDisplayName(),
				StringUtils.join(srcFldNames.toArray(), ","));
		throw new KDBizException(errMessage);
	}

	@Override
	public synchronized Object calcMapValue(Map<String, DynamicProperty> fldProperties,
			List<DynamicObject> sourceRows) {
		return this.unionMode.getValue(fldProperties, sourceRows);
	}

	@Override
	public synchronized void calcAndMappingValue(Map<String, DynamicProperty> fldProperties,
			List<DynamicObject> sourceRows, DynamicObject activeRow, BatchRequestManager batchRequestManager) {
		// The value comes from all the given source rows, and setValueFast writes it into
		// activeRow through the target property.
		Object mapValue = this.calcMapValue(fldProperties, sourceRows);
		this.targetFieldProp.setValueFast(activeRow, mapValue);
	}

	@Override
	public synchronized boolean batchPreCall(Map<String, DynamicProperty> fldProperties,
			List<DynamicObject> sourceRows, DynamicObject activeRow, BatchRequestManager batchRequestManager) {
		return this.unionMode.batchPreCall(fldProperties, sourceRows);
	}

	@Override
	public String toString(){
		// Prefers the target property name, then the configured target key, so a half-initialized
		// instance still prints something readable.
		if(this.targetFieldProp != null){
			return this.targetFieldProp.getName();
		}else if(this.fieldMapItem != null) {
			return this.fieldMapItem.getTargetFieldKey();
		}else{
			return super.toString();
		}
	}
}
