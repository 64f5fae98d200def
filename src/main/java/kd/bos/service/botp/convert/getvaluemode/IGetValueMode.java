/*
 * Defines how a target field obtains its value during bill conversion: from a source row as a
 * DynamicObject, from a Row produced by a query, or through a batch pre-call that queues function
 * parameters before evaluation. The static create method selects the implementation from the field
 * mapping's convert type. Whenever the needed configuration is missing or blank, and for any
 * unhandled type, it falls back to a constant holding the target field's default value, so the
 * target field still receives a value.
 */
package kd.bos.service.botp.convert.getvaluemode;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.var.IVariableMode;

/**
 * 取值模式
 */
public interface IGetValueMode {

	/**
	 * 根据传入的字段属性和源单行获取字段值
	 * @param fldProperties 传入的字段属性和名称映射
	 * @param sourceRow 源单行
	 * @return 字段值
	 */
	Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);

	/**
	 * 根据传入的字段属性和源单行批量预执行函数参数
	 *
	 * @param fldProperties
	 * @param sourceRow
	 * @return
	 */
	boolean batchPreCall(Map<String, DynamicProperty> fldProperties,DynamicObject sourceRow);

	/**
	 * 在单据转换时使用
	 * @param fldAlias <目标字段，源单字段或别名>
	 * @param row
	 * @return
	 */
	Object getValue(Map<String, String> fldAlias, Row row);

	/**
	 * 获取使用的变量
	 * @return
	 */
	List<IVariableMode> getVars();

	/**
	 * 根据传入的参数构建对应的取值模式
	 * @param ruleContext 规则上下文
	 * @param fieldMapItem 字段映射配置
	 * @param fieldProp 目标单字段属性
	 * @return 
	 */
	static IGetValueMode create(SingleRuleContext ruleContext, FieldMapItem fieldMapItem, DynamicProperty fieldProp) {
		IGetValueMode valueMode = null;

		switch (fieldMapItem.getFieldConvertType()) {
		case SourceField:
			// With no source field key configured, the target field's default value is used
			// instead of reading from the source.
			if (StringUtils.isBlank(fieldMapItem.getSourceFieldKey())) {
				// 找不到源字段，为保证目标单字段值不会空带，取字段默认值
				valueMode = new GetConstValue(IFieldHandle.getFieldDefaultValue(null, fieldProp));
				break;
			}
			valueMode = new GetSourceFieldValue(ruleContext, fieldMapItem.getSourceFieldKey());
			break;
		case Formula:
			if (fieldMapItem.getFormula() == null || StringUtils.isBlank(fieldMapItem.getFormula().getExpression())) {
				// 没有填写公式，为保证目标单字段值不会空带，取字段默认值
				valueMode = new GetConstValue(IFieldHandle.getFieldDefaultValue(null, fieldProp));
				break;
			}
			valueMode = new GetFormulaValue(ruleContext, fieldMapItem.getFormula().getExpression());
			break;
		case ByCondition:
			// An empty condition list gives the default value directly, which is the same result
			// GetValueByCondition would produce through its fallback pair.
			if (fieldMapItem.getValByConditions() == null || fieldMapItem.getValByConditions().getItems().isEmpty()) {
				valueMode = new GetConstValue(IFieldHandle.getFieldDefaultValue(null, fieldProp));
				break;
			}
			// The field default is also what GetValueByCondition returns for items without a
			// formula and for rows that match no condition.
			valueMode = new GetValueByCondition(ruleContext, fieldMapItem.getValByConditions(), IFieldHandle.getFieldDefaultValue(null, fieldProp));
			break;
		case CONSTANT:
			if (fieldMapItem.getConstant() == null || StringUtils.isBlank(fieldMapItem.getConstant().getExpression())) {
				valueMode = new GetConstValue(IFieldHandle.getFieldDefaultValue(null, fieldProp));
				break;
			}
			// The constant expression text itself is passed to GetConstValue; it is not compiled
			// as a formula the way the Formula branch is.
			valueMode = new GetConstValue(fieldMapItem.getConstant().getExpression());
			break;
		default:
			valueMode = new GetConstValue(IFieldHandle.getFieldDefaultValue(null, fieldProp));
			break;
		}

		return valueMode;
	}
}
