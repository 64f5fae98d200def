/*
 * Defines the contract for one field mapping of a conversion rule, plus a factory that picks the
 * implementation from the target property's type. create looks the target field up on the target
 * main type, builds the matching implementation, calls initialize and then compile with the rule
 * context, and may let the base-data version manager replace the result. At conversion time
 * calcMapValue derives a value from the source rows. calcAndMappingValue either writes that value
 * to the target object or, in some implementations, queues a request on the BatchRequestManager
 * for later batch processing.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.baseversion.BasedataVersionManager;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.unionmode.IUnionMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

public interface IMappingField {

	FieldMapItem getFieldMap();

	void setFieldMap(FieldMapItem value);

	DynamicProperty getTargetFieldProp();

	void setTargetFieldProp(DynamicProperty value);

	String getJoinTargetEntityKeys();

	FieldSumType getFieldSumType();

	IUnionMode getUnionMode();

	void setUnionMode(IUnionMode value);

	String getSourceEntryKey();

	String getSourceSubEntryKey();

	String getSourceEntityKey();

	String getJoinSourceEntityKeys();

	List<IVariableMode> getVars();

	List<SourceFieldVariable> getSrcFieldVars();

	/**
	 * create calls this before compile and passes the target property it resolved from the map
	 * item.
	 */
	void initialize(SingleRuleContext ruleContext, FieldMapItem fieldMapItem, DynamicProperty fieldProp);

	void compile(SingleRuleContext ruleContext);

	/**
	 * 计算单据单个字段的映射值
	 */
	Object calcMapValue(Map<String, DynamicProperty> srcFieldPropMap, List<DynamicObject> rows);

	/**
	 * 计算单据单个字段由并单产生的映射值，并赋值到目标单据
	 */
	void calcAndMappingValue(Map<String, DynamicProperty> srcFieldPropMap, List<DynamicObject> rows,
			DynamicObject targetMainObj, BatchRequestManager batchRequestManager);

	/**
	 * 批量预调用
	 */
	boolean batchPreCall(Map<String, DynamicProperty> srcFieldPropMap, List<DynamicObject> rows,
			DynamicObject targetMainObj, BatchRequestManager batchRequestManager);

	/**
	 * Returns null when the map item is missing or invalid, or when its target field key is not
	 * found on the target main type, so callers must allow for a null result.
	 */
	public static IMappingField create(SingleRuleContext ruleContext, FieldMapItem fieldMapItem) {

		if (fieldMapItem == null || !fieldMapItem.isValid()) {
			return null;
		}
		IMappingField mappingField = null;
		BillEntityType mainType = ruleContext.getContext().getTargetMainType();
		DynamicProperty fieldProp = (DynamicProperty) mainType.findProperty(fieldMapItem.getTargetFieldKey());
		if (fieldProp == null) {
			return mappingField;
		}
		// The first matching instanceof branch wins, so a property class that would also match a
		// later branch never reaches that branch.
		if (fieldProp instanceof FlexProp) {
			mappingField = new MappingFlexField();
		} else if (fieldProp instanceof AssistantProp) {
			mappingField = new MappingAssistantField();
		} else if (fieldProp instanceof BasedataProp) {
			mappingField = new MappingBaseDataField();
		} else if (fieldProp instanceof RefBillProp) {
			mappingField = new MappingRefBillField();
		} else if (fieldProp instanceof LargeTextProp) {
			// Large text gets its own implementation only for source-field mappings; every other
			// convert type falls back to MappingField.
			if (fieldMapItem.getFieldConvertType() == FieldConvertType.SourceField) {
				mappingField = new MappingLargeTextField();
			} else {
				mappingField = new MappingField();
			}
		} else if (fieldProp instanceof BooleanProp) {
			mappingField = new MappingCheckBoxField();
		} else if (fieldProp instanceof DecimalProp) {
			// Integer properties that reach this branch use MappingField; other decimals use
			// MappingDecimalField, except source-field mappings, which also use MappingField.
			if (fieldProp instanceof IntegerProp) {
				mappingField = new MappingField();
			} else {
				if (fieldMapItem.getFieldConvertType() == FieldConvertType.SourceField) {
					mappingField = new MappingField();
				} else {
					mappingField = new MappingDecimalField();
				}
			}
		} else if (fieldProp instanceof MuliLangTextProp) {
			mappingField = new MappingMultiLangTextField();
		} else if (fieldProp instanceof MulBasedataProp) {
			mappingField = new MappingMulBasedataField();
		} else if (fieldProp instanceof PictureProp) {
			mappingField = new MappingPictureField();
		} else {
			mappingField = new MappingField();
		}

		mappingField.initialize(ruleContext, fieldMapItem, fieldProp);
		mappingField.compile(ruleContext);
		// The version manager only runs after initialize and compile, so it receives an
		// initialized and compiled instance.
		BasedataVersionManager basedataVersion = ruleContext.getBasedataVersionManager();
		if (basedataVersion != null) {
			// The returned object replaces the one built above, so the caller gets whatever the
			// version manager hands back.
			mappingField = basedataVersion.mappingFieldRecreate(ruleContext, fieldMapItem, fieldProp, mappingField);
		}
		return mappingField;
	}

}
