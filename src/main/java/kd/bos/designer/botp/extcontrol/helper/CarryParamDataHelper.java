/*
 * Reads and writes the conversion-path parameter record, one row keyed by a source bill number and
 * a target bill number. loadData fetches that row from cache using both filters. The query methods
 * return false when no row exists. updateData loads or creates the row, overwrites its three
 * settings and saves it.
 */
package kd.bos.designer.botp.extcontrol.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CarryParamDataHelper {

	/*
	 * 转换路径参数实体编码
	 */
	private static final String BILLNUMBER_FOR_CONVERTPATH_PARAM = "botp_convertpath_param";

	/*
	 * 源单编码字段
	 */
	public static final String DATANUMBER_FOR_SOURCEBILL_NUMBER = "sourcebill_number";

	/*
	 * 目标单编码字段
	 */
	public static final String DATANUMBER_FOR_TARGETBILL_NUMBER = "targetbill_number";
	
	/*
	 * 禁用生成规则字段
	 */
	public static final String DATANUMBER_FOR_DISABLE_CREATE_RULE = "disable_create_rule";
	
	/*
	 * 启用沿用生成规则字段
	 */
	public static final String DATANUMBER_FOR_ENABLE_CARRY_CREATE_RULE = "enable_carry_create_rule";

	/*
	 * 必填项控制json字段
	 */
	public static final String MUST_INPUT_CONTROL_CREATE_RULE = "mustinput_tag";
	
	public DynamicObject loadData(String sourceBill, String targetBill) {
		// Both filters apply together, so a row is returned only when it matches both the source
		// and the target number.
		QFilter sourceBillFilter = new QFilter(DATANUMBER_FOR_SOURCEBILL_NUMBER, "=", sourceBill);
        QFilter targetBillFilter = new QFilter(DATANUMBER_FOR_TARGETBILL_NUMBER, "=", targetBill);
		return BusinessDataServiceHelper.loadSingleFromCache(BILLNUMBER_FOR_CONVERTPATH_PARAM,
				new QFilter[] {sourceBillFilter, targetBillFilter});
	}

	public Boolean isDisableCreateRule(String sourceBill, String targetBill) {
		DynamicObject data = loadData(sourceBill, targetBill);
		// A missing row counts as not disabled rather than as an error.
		if (data == null) {
			return false;
		} else {
			return isDisableCreateRule(data);
		}
	}

	/**
	 * Expects a loaded, non-null row; unlike the string overload, it has no fallback to false.
	 */
	public Boolean isDisableCreateRule(DynamicObject data) {
		return data.getBoolean(DATANUMBER_FOR_DISABLE_CREATE_RULE);
	}

	public Boolean isEnableCarryCreateRule(String sourceBill, String targetBill) {
		DynamicObject data = loadData(sourceBill, targetBill);
		if(data == null) {
			return false;
		}else {
			return isEnableCarryCreateRule(data);
		}
	}
	
	public Boolean isEnableCarryCreateRule(DynamicObject data) {
		return data.getBoolean(DATANUMBER_FOR_ENABLE_CARRY_CREATE_RULE);
	}

	public String getMustInputJson(DynamicObject data) {
		return data.getString(MUST_INPUT_CONTROL_CREATE_RULE);
	}
	
	/*修改或者新增*/
	public boolean updateData(String sourceBill, String targetBill, Boolean disableCreateRule, Boolean enableCarryCreateRule, String mustInputJson) {
		// Reusing the stored row makes the save update it instead of adding a second row for the
		// same pair.
		DynamicObject data = loadData(sourceBill, targetBill);
		if(data == null) {
			// Only a new row needs its key fields set, because an existing row already carries
			// them.
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(BILLNUMBER_FOR_CONVERTPATH_PARAM);
			data = new DynamicObject(entityType);
			data.set(DATANUMBER_FOR_SOURCEBILL_NUMBER, sourceBill);
			data.set(DATANUMBER_FOR_TARGETBILL_NUMBER, targetBill);
		}
		data.set(DATANUMBER_FOR_DISABLE_CREATE_RULE, disableCreateRule);
		data.set(DATANUMBER_FOR_ENABLE_CARRY_CREATE_RULE, enableCarryCreateRule);
		data.set(MUST_INPUT_CONTROL_CREATE_RULE, mustInputJson);
		Object[] result = SaveServiceHelper.save(new DynamicObject[] {data});
		// Success means the save returned exactly one result, matching the single row passed in;
		// null or any other length reports false.
		if(result != null && result.length == 1) {
			return true;
		}else {
			return false;
		}
	}
}
