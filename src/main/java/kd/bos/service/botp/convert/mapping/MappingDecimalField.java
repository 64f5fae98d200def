/*
 * Maps a value onto a decimal target field, writing source-field values directly and handing every
 * other value to the batch manager's decimal-scale requests.
 */
package kd.bos.service.botp.convert.mapping;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.batchrequest.DecimalFieldSetValueRequest;

public class MappingDecimalField extends MappingField {

	@Override
	public synchronized void calcAndMappingValue(Map<String, DynamicProperty> srcFieldPropMap,
			List<DynamicObject> rows, DynamicObject targetMainObj, BatchRequestManager batchRequestManager) {
		Object mapValue = calcMapValue(srcFieldPropMap, rows);
		if (fieldMapItem.getFieldConvertType() == FieldConvertType.SourceField) {		
			targetFieldProp.setValueFast(targetMainObj, mapValue);
		}else {
			// A null value leaves the target field untouched and queues no request.
			if (mapValue == null) {
				return;
			}
			// The value goes through its text, so a Double 2.5 becomes 2.5, while text that is not
			// a number makes this constructor throw NumberFormatException.
			BigDecimal fieldValue = new BigDecimal(mapValue.toString());	
			DecimalFieldSetValueRequest newRequest = new DecimalFieldSetValueRequest();
			newRequest.setTargetFieldProp(targetFieldProp);
			newRequest.setActiveRow(targetMainObj);
			newRequest.setOldValue(fieldValue);
			batchRequestManager.getBatchSetDecimalScale().getRequests().add(newRequest);
		}
	}
	

}
