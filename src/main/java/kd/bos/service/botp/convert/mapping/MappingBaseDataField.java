/*
 * Maps a value onto a base-data reference field of the target bill. The computed value is
 * converted to the primary-key type of the referenced entity. Then one of three things happens:
 * only the reference id is stored, an organization field is set at once through SetOrgManager, or
 * an OrgSeprFieldSetValueRequest is queued so the batch manager resolves it later together with
 * the source rows. For source-field mappings, initialize also passes the source field's
 * organization property to the inherited initializeOrgReference.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.batchrequest.OrgSeprFieldSetValueRequest;
import kd.bos.service.botp.convert.org.SetOrgManager;

public class MappingBaseDataField extends AbstractMappingOrgSplitField {

	/**
	 * When built by IMappingField.create, the target property is always a BasedataProp, so this
	 * cast holds.
	 */
	public BasedataProp getTargetFieldProp() {
		return (BasedataProp) super.getTargetFieldProp();
	}

	@Override
	public void initialize(SingleRuleContext ruleContext, FieldMapItem fieldMapItem, DynamicProperty fieldProp) {
		super.initialize(ruleContext, fieldMapItem, fieldProp);
		if (fieldMapItem.getFieldConvertType() == FieldConvertType.SourceField) {
			IDataEntityProperty srcProp = ruleContext.getContext().getSourceMainType()
					.findProperty(fieldMapItem.getSourceFieldKey());
			if (srcProp instanceof BasedataProp) {
				String srcOrgFld = ((BasedataProp) srcProp).getOrgProp();
				initializeOrgReference(ruleContext, srcOrgFld);
			}

		}
	}

	/**
	 * Both mapping methods lock this instance, and calcAndMappingValue re-enters this method under
	 * the same lock.
	 */
	public synchronized Object calcMapValue(Map<String, DynamicProperty> srcFieldPropMap, List<DynamicObject> rows) {
		Object value = super.calcMapValue(srcFieldPropMap, rows);
		DynamicObjectType refType = (DynamicObjectType) getTargetFieldProp().getComplexType();
		// Without a referenced type, the value is returned unconverted.
		if (refType == null) {
			return value;
		}
		return getTargetFieldProp().convertPKValueType(refType, value);
	}

	public synchronized void calcAndMappingValue(Map<String, DynamicProperty> srcFieldPropMap,
			List<DynamicObject> rows, DynamicObject targetMainObj, BatchRequestManager batchRequestManager) {
		Object id = calcMapValue(srcFieldPropMap, rows);
		// The referenced type is looked up again for this target object and the id is converted
		// once more against it; a null id is left as it is.
		DynamicObjectType refType = (DynamicObjectType) getTargetFieldProp().getComplexType(targetMainObj);
		if (refType != null && id != null) {
			id = getTargetFieldProp().convertPKValueType(refType, id);
		}
		// When the value comparator returns true for the id, only the reference id property is
		// written and the referenced object is set to null.
		if (getTargetFieldProp().getValueComparator().compareValue(id)) {
			getTargetFieldProp().getRefIdProp().setValueFast(targetMainObj, id);
			getTargetFieldProp().setValueFast(targetMainObj, null);
		} else {
			if (getTargetFieldProp() instanceof OrgProp) {
				SetOrgManager setOrgManager=new SetOrgManager();
				setOrgManager.setOrgForDataEntity((OrgProp) getTargetFieldProp(), targetMainObj, id);
			} else {
				// Non-organization fields are deferred: the request carries the map item, the
				// source-org handler, the target row, the id and all source rows for the batch
				// step.
				OrgSeprFieldSetValueRequest setValueRequest = new OrgSeprFieldSetValueRequest();
				setValueRequest.setFieldMapItem(getFieldMap());
				setValueRequest.setSrcOrg_GetHandler(srcOrgFld_GetHandler);
				setValueRequest.setTargetFieldProp(getTargetFieldProp());
				setValueRequest.setActiveRow(targetMainObj);
				setValueRequest.setSourceRefId(id);
				setValueRequest.getSourceRows().addAll(rows);
				batchRequestManager.getBatchOrgSepr().getRequests().add(setValueRequest);
			}
		}

	}

}
